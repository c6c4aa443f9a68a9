/*
 * Tests HttpImpl against LocalHttpServer, or a raw socket where the connection itself must be
 * observed. SendRequest only starts a transfer, so finish() polls IsEnd before any status, length
 * or data is read. The tests cover how GET and POST are formed, error statuses, a 200000-byte
 * body, cancelling mid-transfer, and that Close drops the connection after an error.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.obririx.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpImplTest {
	static byte[] bytes(int size) {
		byte[] data = new byte[size];
		// Random is seeded with the size, so equal sizes always give equal bytes.
		new Random(size).nextBytes(data);
		return data;
	}

	static void finish(HttpImpl http) {
		Await.until(http::IsEnd);
	}

	@Test
	public void getSendsDataAsQueryWithCookieAndUserAgent() throws Exception {
		final byte[] body = bytes(1000);
		try (LocalHttpServer server = new LocalHttpServer(exchange -> {
			// Only the header says gzip; the body is sent as is. The test expects the received
			// bytes to equal it unchanged and GetContentEncoding to report the header value.
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			LocalHttpServer.send(exchange, 200, body);
		})) {
			HttpImpl http = new HttpImpl(true);
			http.SetUserAgent("TestAgent/1");
			// On GET the data goes into the query string unchanged, and 0 is the value the test
			// expects from SendRequest.
			assertEquals(0, http.SendRequest(server.url("/get"), false, "sid=42", "a=1&b=2".getBytes(), false));
			finish(http);
			assertFalse(http.IsError());
			assertEquals(200, http.GetStatusCode());
			assertEquals(1000, http.GetContentLength());
			assertEquals("gzip", http.GetContentEncoding());
			assertEquals(1000, http.GetReceivedDataLength());
			// The received buffer may be longer than the data, so only the first
			// GetReceivedDataLength bytes are compared.
			assertArrayEquals(body, Arrays.copyOf(http.GetReceivedData(), 1000));
			http.Close();

			LocalHttpServer.Request request = server.requests.get(0);
			assertEquals("GET", request.method);
			assertEquals("a=1&b=2", request.query);
			assertEquals("sid=42", request.cookie);
			assertEquals("TestAgent/1", request.userAgent);
			assertEquals("gzip", request.acceptEncoding);
		}
	}

	@Test
	public void postSendsTheBodyWithTheGzipFlag() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.send(exchange, 200, "ok".getBytes()))) {
			HttpImpl http = new HttpImpl(false);
			// The POST body arrives as the plain "payload" while Content-Encoding says gzip. With
			// no SetUserAgent call, the user agent is "PESAM".
			http.SendRequest(server.url("/post"), true, "sid=1", "payload".getBytes(), true);
			finish(http);
			assertFalse(http.IsError());
			LocalHttpServer.Request request = server.requests.get(0);
			assertEquals("POST", request.method);
			assertEquals("payload", new String(request.body));
			assertEquals("gzip", request.contentEncoding);
			assertEquals("sid=1", request.cookie);
			assertEquals("PESAM", request.userAgent);
		}
	}

	@Test
	public void clientAndServerErrorsAreErrors() throws Exception {
		// Both a 4xx and a 5xx status end as errors, and each status code is still reported.
		for (final int status : new int[] {404, 500}) {
			try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.send(exchange, status, "no".getBytes()))) {
				HttpImpl http = new HttpImpl(false);
				http.SendRequest(server.url("/error"), false, null, null, false);
				finish(http);
				assertTrue(http.IsError());
				assertEquals(status, http.GetStatusCode());
			}
		}
	}

	@Test
	public void closeAfterAnErrorReleasesTheConnection() throws Exception {
		// A raw socket lets the test see whether the client closes the connection, which the
		// HttpServer would hide.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			HttpImpl http = new HttpImpl(false);
			http.SendRequest("http://127.0.0.1:" + listener.getLocalPort() + "/error", false, null, null, false);
			try (Socket socket = listener.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads header lines up to the blank line that ends them; this GET has no body to
				// drain.
				while (!request.readLine().isEmpty()) { }
				socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 2\r\n\r\nno".getBytes());
				finish(http);
				assertTrue(http.IsError());
				http.Close();
				socket.setSoTimeout(5000);
				// After Close, the read must return end of stream. The 5-second timeout makes a
				// connection left open fail the test with SocketTimeoutException instead of
				// hanging.
				assertEquals(-1, socket.getInputStream().read());
			}
		}
	}

	@Test
	public void bodyLargerThanTheFirstBufferIsReadWhole() throws Exception {
		// 200000 bytes arrive over many reads, and all of them must be gathered in order.
		final byte[] body = bytes(200000);
		try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.send(exchange, 200, body))) {
			HttpImpl http = new HttpImpl(false);
			http.SendRequest(server.url("/large"), false, null, null, false);
			finish(http);
			assertFalse(http.IsError());
			assertEquals(body.length, http.GetReceivedDataLength());
			assertArrayEquals(body, Arrays.copyOf(http.GetReceivedData(), body.length));
		}
	}

	@Test
	public void cancelEndsTheTransferAsAnError() throws Exception {
		// The latches order the steps: the server sends 100 bytes and signals, the test cancels,
		// and only then does the server send more. The sleep keeps the connection open, so the
		// transfer ends through the cancel and not through the server closing it.
		final CountDownLatch firstSent = new CountDownLatch(1);
		final CountDownLatch canceled = new CountDownLatch(1);
		try (LocalHttpServer server = new LocalHttpServer(exchange -> {
			// A length of 0 makes HttpServer use chunked encoding, so the client can't know when
			// the body ends.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes(100));
			out.flush();
			firstSent.countDown();
			canceled.await(10, TimeUnit.SECONDS);
			out.write(bytes(100));
			out.flush();
			Thread.sleep(2000);
		})) {
			HttpImpl http = new HttpImpl(false);
			http.SendRequest(server.url("/slow"), false, null, null, false);
			assertTrue(firstSent.await(10, TimeUnit.SECONDS));
			http.Cancel();
			canceled.countDown();
			finish(http);
			assertTrue(http.IsError());
		}
	}
}
