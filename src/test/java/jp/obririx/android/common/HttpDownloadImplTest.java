/*
 * Shows that HttpDownloadImpl writes to "<tmp>/<name>.downloadtmp" and, once the data is complete,
 * moves it to "<files>/<name>.<ext>" with no tmp file left behind. server() serves a fixed
 * 100000-byte body and, when asked, honors Range with a 206. The tests cover a fresh download, a
 * resumed one, a server that ignores Range, and a tmp file that is already complete.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.obririx.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadImplTest {
	/**
	 * Seeded by its size, so the content is the same on every run and in every test.
	 */
	static final byte[] CONTENT = HttpImplTest.bytes(100000);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Serves CONTENT, from the Range's first byte with 206 when honorRange. */
	static LocalHttpServer server(final boolean honorRange) throws Exception {
		return new LocalHttpServer(exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (honorRange && range != null) {
				// The offset is parsed from "bytes=N-". For example, "bytes=40000-" gives 40000,
				// and the reply is 206 with "bytes 40000-99999/100000" and the last 60000 bytes.
				int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (CONTENT.length - 1) + "/" + CONTENT.length);
				LocalHttpServer.send(exchange, 206, Arrays.copyOfRange(CONTENT, from, CONTENT.length));
			} else {
				LocalHttpServer.send(exchange, 200, CONTENT);
			}
		});
	}

	private File download(LocalHttpServer server, byte[] partial) throws Exception {
		String dir = folder.getRoot().getPath();
		// The expected size given here is what lets a tmp file of full length count as complete.
		HttpDownloadImpl http = new HttpDownloadImpl(null, null, null, null, CONTENT.length, false);
		http.SetFilePath(dir + "/files/");
		http.SetTmpFilePath(dir + "/tmp/");
		http.SetFileName("data", "bin");
		// Seeds the tmp file as an interrupted download would leave it.
		if (partial != null) Files.write(new File(dir + "/tmp/data.downloadtmp").toPath(), partial);
		// SendRequest returns before the transfer ends, so completion is awaited through IsEnd.
		assertEquals(0, http.SendRequest(server.url("/data"), false, "sid=7", null, false));
		Await.until(http::IsEnd);
		assertFalse(http.IsError());
		assertFalse(new File(dir + "/tmp/data.downloadtmp").exists());
		return new File(dir + "/files/data.bin");
	}

	@Test
	public void downloadIsRenamedToPathNameAndExtension() throws Exception {
		try (LocalHttpServer server = server(true)) {
			File file = download(server, null);
			assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
			assertEquals("sid=7", server.requests.get(0).cookie);
			assertEquals(null, server.requests.get(0).range);
		}
	}

	@Test
	public void resumedDownloadAppendsTheRestToTheTmpFile() throws Exception {
		try (LocalHttpServer server = server(true)) {
			File file = download(server, Arrays.copyOf(CONTENT, 40000));
			assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
			// The Range starts at the tmp file's length, 40000.
			assertTrue(server.requests.get(0).range.startsWith("bytes=40000-"));
		}
	}

	@Test
	public void serverIgnoringRangeRestartsFromZero() throws Exception {
		// Here the server answers 200 with all 100000 bytes. The file still equals CONTENT, not
		// 140000 bytes, so the tmp file is restarted instead of appended to.
		try (LocalHttpServer server = server(false)) {
			File file = download(server, Arrays.copyOf(CONTENT, 40000));
			assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void completeTmpFileIsRenamedWithoutARequest() throws Exception {
		try (LocalHttpServer server = server(true)) {
			File file = download(server, CONTENT);
			assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
			// The tmp file already holds all 100000 expected bytes, so it is renamed without any
			// request reaching the server.
			assertTrue(server.requests.isEmpty());
		}
	}
}
