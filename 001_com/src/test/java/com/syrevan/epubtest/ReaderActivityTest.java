/*
 * Robolectric tests that start ReaderActivity with an Intent naming a base folder and a file name,
 * wait for the reader view, and check its type and the first book page a web view was given.
 * firstPage fetches that page's URL from the library's local HTTP server, and the tests compare
 * the answer with the file on disk. The UrlLog shadow records every loadUrl; @Before clears it and
 * swaps the AsyncTask executor, and @After takes the Activity down so each test starts fresh. The
 * last test checks that a missing book, and one reached through a symbolic link out of the base
 * folder, load nothing while the Activity stays open.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrevan.epub.FixedControl;
import com.syrevan.epub.ReflowableControl;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** The example's reader Activity on books named by its Intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderActivityTest.UrlLog.class)
public class ReaderActivityTest {
	/** Keeps every URL and javascript: call given to any web view. */
	@Implements(WebView.class)
	public static class UrlLog extends ShadowWebView {
		/**
		 * Static, so it collects from every web view; it is cleared before each test and before
		 * each book in the loop test.
		 */
		static final List<String> urls = new ArrayList<>();
		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling through keeps ShadowWebView's own record, which getLastLoadedUrl reads.
			super.loadUrl(url);
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<ReaderActivity> controller;

	@Before
	public void noStatistics() {
		UrlLog.urls.clear();
		// BookInformation's parse runs on the reader's thread, which starts it; the views' usage
		// statistics, started on the UI thread, are not sent
		ShadowPausedAsyncTask.overrideExecutor(r -> { if (Looper.myLooper() == null) r.run(); });
	}

	@After
	public void close() {
		// The controller is null when a test failed before open or the loop already closed it.
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
	}

	/** Starts the Activity on base/fileName and returns its reader view once shown and loaded. */
	View open(File base, String fileName) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
			.putExtra(ReaderActivity.BASE_DIRECTORY, base.getPath()).putExtra(ReaderActivity.FILE_NAME, fileName);
		// setup takes the Activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// Polls up to 500 times at 10 ms for the content view to get a child, running the main
		// looper each time so posted work happens; the extra simulated second then runs delayed
		// posts too.
		for (int i = 0; i < 500 && content.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return content.getChildAt(0);
	}

	/** The first book page that a web view was given, as the library's local server serves it. */
	static String[] firstPage() throws Exception {
		for (String url : UrlLog.urls) {
			// Finds the first localhost URL ending in .xhtml, or .xhtml-normal for a fixed layout,
			// even inside a javascript: call, stopping at a single quote.
			Matcher m = Pattern.compile("http://localhost:\\d+/[^']*\\.xhtml(-normal)?").matcher(url);
			if (!m.find()) continue;
			HttpURLConnection c = (HttpURLConnection) new URL(m.group()).openConnection();
			// Five-second limits, so a server that never answers fails the test instead of hanging
			// it.
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			try (InputStream in = c.getInputStream()) {
				return new String[] { m.group(), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
			}
		}
		// null when no loaded URL named a book page; ReaderStart prints that case.
		return null;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void opensReflowableBook() throws Exception {
		// The test resources hold sample.epub unpacked as the folder books/sample.
		File books = new File(getClass().getResource("/books").toURI());
		View reader = open(books, "sample.epub");
		assertTrue(reader instanceof ReflowableControl);
		String[] page = firstPage();
		assertTrue(page[0], page[0].endsWith("/sample/OEBPS/c1.xhtml"));
		assertEquals(read(new File(books, "sample/OEBPS/c1.xhtml")), page[1]);
		// the page's script gets the style with the font
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) reader).getChildAt(2)).getChildAt(0);
		// onPageFinished is called by hand so the client's style injection runs under the shadow
		// web view; its javascript: URL must carry the serif font.
		shadowOf(web).getWebViewClient().onPageFinished(web, page[0]);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("font-family:\"serif\""));
	}

	@Test
	public void opensFixedLayoutBook() throws Exception {
		File book = new File(tmp.getRoot(), "fixed");
		BookInformationTest.write(book, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
		// A pre-paginated package makes the Activity choose FixedControl, whose page URL carries
		// the -normal suffix.
		BookInformationTest.write(book, "content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata><meta property=\"rendition:layout\">pre-paginated</meta>"
			+ "</metadata><manifest><item id=\"p\" href=\"p.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"p\"/></spine></package>");
		BookInformationTest.write(book, "p.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta name=\"viewport\" content=\"width=60, height=80\"/></head><body>P</body></html>");
		assertTrue(open(tmp.getRoot(), "fixed.epub") instanceof FixedControl);
		String[] page = firstPage();
		assertTrue(page[0], page[0].endsWith("/fixed/p.xhtml-normal"));
		assertEquals(read(new File(book, "p.xhtml")), page[1]);
	}

	/** A missing book, and one reached through a link out of the base folder: no content, the Activity stays. */
	@Test
	public void refusesMissingAndOutsideBooks() throws Exception {
		File base = tmp.newFolder("base");
		// The link lies inside base and resolves, as the exists check shows, so when nothing loads
		// for link.epub the cause is that the link leaves base, not a missing file.
		Files.createSymbolicLink(new File(base, "link").toPath(), new File(getClass().getResource("/books/sample").toURI()).toPath());
		assertTrue(new File(base, "link/OEBPS/c1.xhtml").exists());
		for (String name : new String[] { "missing.epub", "link.epub" }) {
			UrlLog.urls.clear();
			// Either book still yields a ReflowableControl, but no URL at all reaches a web view
			// and the Activity does not finish.
			assertTrue(open(base, name) instanceof ReflowableControl);
			assertEquals(List.of(), UrlLog.urls);
			assertFalse(controller.get().isFinishing());
			// Closed inside the loop so the next name gets a new Activity.
			close();
		}
	}
}
