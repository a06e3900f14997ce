/*
 * Starts an EpubHttpServer on a random port over a temporary root and speaks raw HTTP/1.1 to it
 * through sockets. The Files listener serves disk files by base plus path, and a
 * ConnectionListener records each requested URI and answers with one built-in page. The tests
 * cover plain, ranged and conditional GETs, built-in content, 404 for missing files, 403 for paths
 * that escape the root, 416 for bad ranges, and many concurrent requests.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubHttpServerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private EpubHttpServer server;
	private int port;
	private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

	/** Files under the server root, as a host would hand them. */
	static class Files implements ContentListener {
		/**
		 * base and path are joined as plain strings, with no separator added between them.
		 */
		public long getLength(String base, String path) { return new File(base + path).length(); }
		public boolean isExists(String base, String path) { return new File(base + path).exists(); }
		public long getLastModified(String base, String path) { return new File(base + path).lastModified(); }
		public InputStream getInputStream(String base, String path) {
			try {
				return new FileInputStream(base + path);
			} catch (IOException e) {
				// An unopenable file gives null instead of an exception.
				return null;
			}
		}
	}

	@Before public void start() throws Exception {
		File root = tmp.newFolder("root");
		BookTest.write(root, "b/OEBPS/style.css", "body{}");
		// secret.txt lies beside the root, not inside it, as the target of the traversal test.
		BookTest.write(tmp.getRoot(), "secret.txt", "secret");
		port = Setting.getRandomPort();
		server = new EpubHttpServer(port, null, root.getPath(), new Files(), new ConnectionListener() {
			public void connectionRequested(String uri) { requested.add(uri); }
			// One fixed page with Gujarati text is returned whatever the uri, so its
			// Content-Length must count UTF-8 bytes rather than chars.
			public String getBuiltInContent(String uri) { return "<html>built in: ગુજરાતી</html>"; }
		});
		server.start();
	}

	@After public void stop() {
		server.stop();
	}

	private String get(String path, String... headers) throws IOException {
		// Each call opens a new connection and reads until the server closes it; the 10 s read
		// timeout stops a stalled answer from hanging the test.
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(10000);
			StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n");
			for (String h : headers) request.append(h).append("\r\n");
			// The empty line after the headers ends the request.
			s.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.UTF_8));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String body(String response) {
		// Everything after the first blank line is the body; for a 304 that is the empty string.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test public void servesFilesRangesCacheHitsAndBuiltIns() throws Exception {
		String ok = get("/b/OEBPS/style.css");
		// The server answers HTTP/1.0 even to a 1.1 request.
		assertTrue(ok, ok.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(ok, ok.contains("Content-Type: text/css\r\n"));
		assertEquals("body{}", body(ok));

		// bytes=1-3 is inclusive: offsets 1 to 3 of the 6-byte body{} give ody.
		String part = get("/b/OEBPS/style.css", "Range: bytes=1-3");
		assertTrue(part, part.startsWith("HTTP/1.0 206 Partial Content\r\n"));
		assertTrue(part, part.contains("Content-Range: bytes 1-3/6\r\n"));
		assertEquals("ody", body(part));
		// The suffix range -2 means the last two bytes, offsets 4 to 5 of 6.
		String tail = get("/b/OEBPS/style.css", "Range: bytes=-2");
		assertTrue(tail, tail.contains("Content-Range: bytes 4-5/6\r\n"));
		assertEquals("{}", body(tail));

		// The ETag from the first answer is sent back in If-None-Match and must give a 304 with no
		// body.
		Matcher etag = Pattern.compile("ETag: (\\S+)\r\n").matcher(ok);
		assertTrue(etag.find());
		String cached = get("/b/OEBPS/style.css", "If-None-Match: " + etag.group(1));
		assertTrue(cached, cached.startsWith("HTTP/1.0 304 Not Modified\r\n"));
		assertEquals("", body(cached));

		String builtIn = get("/b/blank.html");
		assertTrue(builtIn, builtIn.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(builtIn, builtIn.contains("Content-Type: text/html\r\n"));
		// The length counts UTF-8 bytes, three for each Gujarati letter.
		assertTrue(builtIn, builtIn.contains("Content-Length: " + "<html>built in: ગુજરાતી</html>".getBytes(StandardCharsets.UTF_8).length + "\r\n"));
		assertEquals("<html>built in: ગુજરાતી</html>", body(builtIn));
		assertEquals("/b/blank.html", requested.get(requested.size() - 1));
	}

	@Test public void refusesMissingFilesPathsOutsideRootAndBadRanges() throws Exception {
		assertTrue(get("/b/OEBPS/none.css").startsWith("HTTP/1.0 404 Not Found\r\n"));
		// %2e%2e decodes to .., in either letter case, so the path climbs from /b past the root to
		// the folder holding secret.txt; the server must answer 403, not 404.
		String outside = get("/b/%2e%2e/%2E%2E/secret.txt");
		assertTrue(outside, outside.startsWith("HTTP/1.0 403 Forbidden\r\n"));
		// Offset 6 lies past the last byte of a 6-byte file, so this range cannot be served.
		String range = get("/b/OEBPS/style.css", "Range: bytes=6-9");
		assertTrue(range, range.startsWith("HTTP/1.0 416 Requested Range Not Satisfiable\r\n"));
		assertTrue(range, range.contains("Content-Range: bytes 0-0/6\r\n"));
	}

	/** A page's parts fetched at once, some by range: each answer carries its own length and body. */
	@Test public void parallelRequestsEachGetTheirOwnLength() throws Exception {
		String[] texts = new String[3];
		// Text i grows until it has at least 60 + 400*i*i chars, about 60, 460 and 1660, so each
		// file has a different length.
		for (int i = 0; i < texts.length; i++) {
			StringBuilder text = new StringBuilder();
			while (text.length() < 60 + 400 * i * i) text.append("part ").append(i).append(' ');
			texts[i] = text.toString();
			BookTest.write(new File(server.rootPath), "b/OEBPS/p" + i + ".txt", texts[i]);
		}
		server.contentListener = new Files() {   // a store that takes a moment to open, as a zipped book does
			public InputStream getInputStream(String base, String path) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return null;
				}
				return super.getInputStream(base, path);
			}
		};
		// With sixteen threads, up to sixteen requests are in flight at once.
		ExecutorService pool = Executors.newFixedThreadPool(16);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (int i = 0; i < 200; i++) {
			final int n = i;
			// Every third request asks for bytes 5- of p0 or p1 (by n % 2); the others fetch p1 or
			// p2 whole (by n % 3). For example n=3 gives p1 from offset 5, n=4 gives p1 whole, and
			// n=5 gives p2 whole.
			answers.add(pool.submit(() -> n % 3 == 0 ? get("/b/OEBPS/p" + n % 2 + ".txt", "Range: bytes=5-") : get("/b/OEBPS/p" + n % 3 + ".txt")));
		}
		for (int i = 0; i < 200; i++) {
			String answer = answers.get(i).get();
			// The expected body follows the same choice as the request; bytes=5- runs to the last
			// byte.
			String text = i % 3 == 0 ? texts[i % 2].substring(5) : texts[i % 3];
			// Content-Length equals the char count because the texts are ASCII.
			assertTrue(answer, answer.contains("Content-Length: " + text.length() + "\r\n"));
			assertEquals(text, body(answer));
		}
		pool.shutdown();
	}
}
