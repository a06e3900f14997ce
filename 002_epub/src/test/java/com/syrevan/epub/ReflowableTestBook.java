/*
 * Writes a small unzipped EPUB 2 package to disk and builds ReflowableControls that read it. The
 * package has a container, an OPF with four spine items (the note marked linear="no"), an NCX with
 * three nav points, four XHTML pages and, optionally, a SMIL overlay. The class also records page
 * moves and chapter loads as the listener of each control. Static helpers lay a control out, tap
 * it and idle the main looper, and play the page's part by delivering load events and answering
 * script questions from a thread that waits for the control's latch to change.
 */
package com.syrevan.epub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** Test helper: a three-chapter book on disk, a ContentListener over it (EpubHttpServerTest.Files), and the page's answers. */
class ReflowableTestBook extends EpubHttpServerTest.Files implements PageMovedListener {
	/**
	 * Each PageInformation from onPageMoved, in arrival order.
	 */
	final ArrayList<PageInformation> moved = new ArrayList<>();
	/**
	 * Chapter indexes from onChapterLoaded, in arrival order.
	 */
	final ArrayList<Integer> loaded = new ArrayList<>();

	static File write(File base) throws Exception {
		return write(base, false);
	}

	/** With overlay, chapter 1 reads aloud: two parallels over one audio file. */
	static File write(File base, boolean overlay) throws Exception {
		// The package is written unzipped under base/book.
		File dir = new File(base, "book");
		BookTest.write(dir, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
			+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		String opf = "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata "
			+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>T</dc:title></metadata><manifest>"
			+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
			+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "<item id=\"n\" href=\"note.xhtml\" media-type=\"application/xhtml+xml\"/>"
			+ "<item id=\"c3\" href=\"c3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
			+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"n\" linear=\"no\"/>"
			+ "<itemref idref=\"c3\"/></spine></package>";
		// The overlay adds media-overlay s1 to c1, with par a covering c1#sec at 0 to 1 s and par
		// b covering c1#p2 at 1 to 2 s of the same a.mp3.
		if (overlay) {
			opf = opf.replace("href=\"c1.xhtml\"", "href=\"c1.xhtml\" media-overlay=\"s1\"")
				.replace("</manifest>", "<item id=\"s1\" href=\"c1.smil\" media-type=\"application/smil+xml\"/></manifest>");
			String par = "<par id=\"%s\"><text src=\"c1.xhtml#%s\"/><audio src=\"a.mp3\" clipBegin=\"%s\" clipEnd=\"%s\"/></par>";
			BookTest.write(dir, "OEBPS/c1.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\"><body>" + String.format(par, "a", "sec", "0.0", "1.0")
				+ String.format(par, "b", "p2", "1.0", "2.0") + "</body></smil>");
		}
		BookTest.write(dir, "OEBPS/content.opf", opf);
		BookTest.write(dir, "OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
			+ "<navPoint id=\"p1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
			+ "<navPoint id=\"p2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml#sec\"/></navPoint>"
			+ "<navPoint id=\"p3\"><navLabel><text>Three</text></navLabel><content src=\"c3.xhtml\"/></navPoint></navMap></ncx>");
		// Every page has one paragraph with id sec holding its name, so #sec links resolve in each
		// chapter.
		for (String name : new String[] { "c1", "c2", "c3", "note" })
			BookTest.write(dir, "OEBPS/" + name + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p id=\"sec\">" + name + "</p></body></html>");
		return base;
	}

	/** A ReflowableControl for the book, with the host's listeners, not yet laid out. */
	ReflowableControl create(android.content.Context context, File base, float start) {
		ReflowableControl rc = new ReflowableControl(context);
		rc.setBaseDirectory(base.getAbsolutePath());
		rc.setBookName("book.epub");
		rc.setContentListener(this);
		rc.setPageMovedListener(this);
		// A fraction of the whole book; 0.5, for example, opens the middle chapter of three.
		rc.setStartPositionInBook(start);
		return rc;
	}

	/** Lays rc out at 1000x1600, which opens the book and loads the first chapter. */
	static void layout(ReflowableControl rc) {
		rc.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		rc.layout(0, 0, 1000, 1600);
		idle();
	}

	static void tap(BookView view, int x, int y) {
		// A down and an up at the same point with no time between them count as a tap.
		view.dispatchTouchEvent(view.makeMotionEvent(x, y, android.view.MotionEvent.ACTION_DOWN));
		view.dispatchTouchEvent(view.makeMotionEvent(x, y, android.view.MotionEvent.ACTION_UP));
	}

	static void idle() {
		// Advances the main looper clock by 200 ms, running every task and timer due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static String lastUrl(WebView webView) {
		// The last URL passed to loadUrl, javascript: URLs included; null before any load.
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** What the chapter's page and script do once loaded: page finished, pages counted, answers given. */
	static void deliverChapter(BookView view, int pages, String... answers) {
		WebView web = view.mainWebView;
		// Replays the load finish for the last requested URL, then the page-count event, then
		// queues the answers and idles.
		web.getWebViewClient().onPageFinished(web, lastUrl(web));
		web.getWebViewClient().shouldOverrideUrlLoading(web, "systemevent:pagingEnd?pages=" + pages);
		answer(view, answers);
		idle();
	}

	/** Answers the next script questions through the GJI bridge, as the page's script would. */
	static void answer(BookView view, String... answers) {
		answer(() -> view.latch, view.jsEvaluator::setResult, answers);
	}

	static void answer(java.util.function.Supplier<Object> latch, java.util.function.Consumer<String> bridge, String... answers) {
		// The latch is read on the calling thread before the thread starts, so a question asked
		// after this method returns still counts as new.
		Object first = latch.get();
		new Thread(() -> {
			Object seen = first;
			for (String answer : answers) {
				long end = System.currentTimeMillis() + 5000;
				while (latch.get() == seen && System.currentTimeMillis() < end) Thread.yield();
				seen = latch.get();
				bridge.accept(answer);
			}
		}).start();
	}

	/** Idles the main looper until check holds, at most about 5 s, while the view's timers run. */
	static void idleUntil(java.util.function.BooleanSupplier check) throws InterruptedException {
		// At most 500 rounds of a 10 ms real sleep plus a 200 ms looper idle; the sleep lets the
		// answer thread and real timers progress. The method returns quietly if check never holds.
		for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Override public void onPageMoved(PageInformation info) { moved.add(info); }
	@Override public void onChapterLoaded(int chapterIndex) { loaded.add(chapterIndex); }
}
