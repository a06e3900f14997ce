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
	private final ArrayList<String> requested = new ArrayList<String>();

	/** Files under the server root, as a host would hand them. */
	static class Files implements ContentListener {
		public long getLength(String base, String path) { return new File(base + path).length(); }
		public boolean isExists(String base, String path) { return new File(base + path).exists(); }
		public long getLastModified(String base, String path) { return new File(base + path).lastModified(); }
		public InputStream getInputStream(String base, String path) {
			try {
				return new FileInputStream(base + path);
			} catch (IOException e) {
				return null;
			}
		}
	}

	@Before public void start() throws Exception {
		File root = tmp.newFolder("root");
		BookTest.write(root, "b/OEBPS/style.css", "body{}");
		BookTest.write(tmp.getRoot(), "secret.txt", "secret");
		port = Setting.getRandomPort();
		server = new EpubHttpServer(port, null, root.getPath(), new Files(), new ConnectionListener() {
			public void connectionRequested(String uri) { requested.add(uri); }
			public String getBuiltInContent(String uri) { return "<html>built in</html>"; }
		});
		server.start();
	}

	@After public void stop() {
		server.stop();
	}

	private String get(String path, String... headers) throws IOException {
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(10000);
			StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n");
			for (String h : headers) request.append(h).append("\r\n");
			s.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.UTF_8));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String body(String response) {
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test public void servesFilesRangesCacheHitsAndBuiltIns() throws Exception {
		String ok = get("/b/OEBPS/style.css");
		assertTrue(ok, ok.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(ok, ok.contains("Content-Type: text/css\r\n"));
		assertEquals("body{}", body(ok));

		String part = get("/b/OEBPS/style.css", "Range: bytes=1-3");
		assertTrue(part, part.startsWith("HTTP/1.0 206 Partial Content\r\n"));
		assertTrue(part, part.contains("Content-Range: bytes 1-3/6\r\n"));
		assertEquals("ody", body(part));

		Matcher etag = Pattern.compile("ETag: (\\S+)\r\n").matcher(ok);
		assertTrue(etag.find());
		String cached = get("/b/OEBPS/style.css", "If-None-Match: " + etag.group(1));
		assertTrue(cached, cached.startsWith("HTTP/1.0 304 Not Modified\r\n"));
		assertEquals("", body(cached));

		String builtIn = get("/b/blank.html");
		assertTrue(builtIn, builtIn.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(builtIn, builtIn.contains("Content-Type: text/html\r\n"));
		assertEquals("<html>built in</html>", body(builtIn));
		assertEquals("/b/blank.html", requested.get(requested.size() - 1));
	}

	@Test public void refusesMissingFilesPathsOutsideRootAndBadRanges() throws Exception {
		assertTrue(get("/b/OEBPS/none.css").startsWith("HTTP/1.0 404 Not Found\r\n"));
		String outside = get("/b/%2e%2e/%2E%2E/secret.txt");
		assertTrue(outside, outside.startsWith("HTTP/1.0 403 Forbidden\r\n"));
		String range = get("/b/OEBPS/style.css", "Range: bytes=6-9");
		assertTrue(range, range.startsWith("HTTP/1.0 416 Requested Range Not Satisfiable\r\n"));
		assertTrue(range, range.contains("Content-Range: bytes 0-0/6\r\n"));
	}
}
