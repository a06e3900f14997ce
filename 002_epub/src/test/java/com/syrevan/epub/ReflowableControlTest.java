package com.syrevan.epub;

import static com.syrevan.epub.ReflowableTestBook.deliverChapter;
import static com.syrevan.epub.ReflowableTestBook.idle;
import static com.syrevan.epub.ReflowableTestBook.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReflowableControlTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	final ReflowableTestBook host = new ReflowableTestBook();
	ReflowableControl rc;

	@After
	public void stop() {
		if (rc != null && rc.server != null) rc.server.stop();
	}

	ReflowableControl open(float start) throws Exception {
		File base = ReflowableTestBook.write(folder.newFolder());
		rc = host.open(base, start);
		return rc;
	}

	String chapterUrl(String name) {
		return "http://localhost:" + rc.port + "/book/OEBPS/" + name + ".xhtml";
	}

	/** Job 1: the book opens at a position and, once the script has counted, the page is reported. */
	@Test
	public void opensBookAtStartPosition() throws Exception {
		open(0.5f);
		assertEquals(chapterUrl("c2"), lastUrl(rc.mainWebView));
		rc.mainWebView.getWebViewClient().onPageFinished(rc.mainWebView, chapterUrl("c2"));
		assertTrue(lastUrl(rc.mainWebView).startsWith("javascript:window.pageCount="));
		assertTrue(lastUrl(rc.mainWebView).endsWith("reportPaging();"));
		rc.mainWebView.getWebViewClient().shouldOverrideUrlLoading(rc.mainWebView, "systemevent:pagingEnd?pages=4");
		ReflowableTestBook.answer(rc, "4");
		idle();
		assertEquals("javascript:gotoPage(2)", lastUrl(rc.mainWebView));
		assertEquals("[1]", host.loaded.toString());
		assertEquals(1, host.moved.size());
		PageInformation info = host.moved.get(0);
		assertEquals(1, info.chapterIndex);
		assertEquals(2, info.pageIndex);
		assertEquals(4, info.numberOfPagesInChapter);
		assertEquals(3, info.numberOfChaptersInBook);
		assertEquals("Two", info.chapterTitle);
		assertEquals(0.5, info.pagePositionInChapter, 1e-9);
		assertEquals(0.5, info.pagePositionInBook, 1e-9);
		assertEquals(-1, info.pageIndexInBook);
	}

	/** Job 2: moves inside and across chapters, by taps, TOC and position, and the page queries. */
	@Test
	public void movesThroughTheBook() throws Exception {
		open(0f);
		deliverChapter(rc, 3, "3");
		rc.gotoNextPageInChapter();
		idle();
		assertEquals(1, rc.getPageIndexInChapter());
		rc.gotoPageInChapter(2);
		idle();
		assertEquals("javascript:gotoPage(2)", lastUrl(rc.mainWebView));
		rc.gotoNextPageInChapter();
		idle();
		assertEquals(chapterUrl("c2"), lastUrl(rc.mainWebView));
		deliverChapter(rc, 5, "5");
		assertEquals(1, rc.getChapterIndex());
		assertEquals(0, rc.pageIndexInChapter());
		assertEquals(5, rc.getNumberOfPagesInChapter());
		rc.gotoPrevPageInChapter();
		idle();
		deliverChapter(rc, 3, "3");
		assertEquals(0, rc.getChapterIndex());
		assertEquals(2, rc.getPageIndexInChapter());
		// taps at the left and right edges turn pages; one in the middle does not
		tap(50);
		assertEquals(1, rc.getPageIndexInChapter());
		tap(500);
		tap(950);
		assertEquals(2, rc.getPageIndexInChapter());
		// the TOC: the second entry points at #sec in chapter 2, which the page puts on its page 3
		assertEquals(3, rc.getNavPoints().getSize());
		rc.gotoPageByNavPointIndex(1);
		idle();
		deliverChapter(rc, 5, "5", "3");
		assertEquals(1, rc.getChapterIndex());
		assertEquals(3, rc.getPageIndexInChapter());
		assertEquals("Three", rc.getChapterTitle(2));
		assertEquals(3, rc.getNumberOfChaptersInBook());
		rc.gotoPageByPagePositionInBook(0.4);
		idle();
		assertEquals(1, rc.getPageIndexInChapter());
		assertEquals(0.4, rc.getPageInformation(0.4).pagePositionInBook, 1e-9);
		assertEquals(1, rc.getPageInformation(0.4).pageIndex);
		PageInformation last = host.moved.get(host.moved.size() - 1);
		assertEquals(1, last.pageIndex);
		assertEquals(1, last.chapterIndex);
	}

	void tap(int x) {
		rc.dispatchTouchEvent(rc.makeMotionEvent(x, 800, android.view.MotionEvent.ACTION_DOWN));
		rc.dispatchTouchEvent(rc.makeMotionEvent(x, 800, android.view.MotionEvent.ACTION_UP));
		idle();
	}
}
