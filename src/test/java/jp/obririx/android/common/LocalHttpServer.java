/*
 * Wraps the JDK HttpServer on the loopback address, with port 0 so the system picks a free port.
 * One context at "/" records each request's method, raw query, selected headers and full body into
 * requests, then runs the test's handler and closes the exchange. A cached thread pool lets a
 * handler that blocks, like the cancel test's, run without stalling other requests. close stops
 * the server at once.
 */
package jp.obririx.android.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 at a free port for the tests; it keeps every request it got. */
final class LocalHttpServer implements AutoCloseable {
	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	static final class Request {
		String method, query, cookie, userAgent, acceptEncoding, contentEncoding, range;
		byte[] body;
	}

	/**
	 * Handler threads add to it while the test thread reads it, hence a copy-on-write list.
	 */
	final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final HttpServer server;

	LocalHttpServer(final Handler handler) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.query = exchange.getRequestURI().getRawQuery();
			request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
			request.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			request.acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			request.contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
			request.range = exchange.getRequestHeaders().getFirst("Range");
			// Read and recorded before the handler runs, so the request is kept even if the
			// handler fails.
			request.body = exchange.getRequestBody().readAllBytes();
			requests.add(request);
			// Handler exceptions are swallowed, and the exchange is closed in finally in every
			// case.
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				// the client went away
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		// -1 tells HttpServer there is no body, whereas 0 would mean chunked, so an empty body is
		// sent as -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops without waiting for exchanges still running.
		server.stop(0);
	}
}
