/*
 * Robolectric tests drive a ReflowableControl over a small three-chapter book written to a
 * temporary folder. They play the part of the page and its script by calling the WebView clients
 * directly and by answering script questions through ReflowableTestBook. Each test builds the
 * control with create or open, feeds chapter loads with deliverChapter, and advances the main
 * looper with idle so posted work runs before it asserts. The host collects page moves and chapter
 * loads for the assertions, the statistics list holds queued AsyncTask work without running it,
 * and stop detaches the control after every test.
 */
package com.syrevan.epub;

import static com.syrevan.epub.ReflowableTestBook.deliverChapter;
import static com.syrevan.epub.ReflowableTestBook.idle;
import static com.syrevan.epub.ReflowableTestBook.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReflowableControlTest {
	/**
	 * A fresh folder per test, so the books written by different tests never share files.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The host is the ContentListener and PageMovedListener of every control made here; its moved
	 * and loaded lists grow over the whole test.
	 */
	final ReflowableTestBook host = new ReflowableTestBook();
	ReflowableControl rc;
	/**
	 * Receives each runnable given to the overridden AsyncTask executor; opening a book is
	 * expected to add exactly one.
	 */
	final ArrayList<Runnable> statistics = new ArrayList<>();

	/**
	 * Runs before each test, so any AsyncTask the control starts ends up in statistics instead of
	 * executing.
	 */
	@Before
	public void noStatistics() {
		// PagingAsyncTask would send the statistics: it is queued, never run
		ShadowPausedAsyncTask.overrideExecutor(statistics::add);
	}

	/**
	 * rc is still null when a test fails before creating a control, hence the check.
	 */
	@After
	public void stop() {
		if (rc != null) rc.onDetachedFromWindow();
	}

	/**
	 * Stores the control in rc so stop can detach it; nothing is laid out yet, so settings made
	 * after this call come before the first chapter load.
	 */
	ReflowableControl create(float start) throws Exception {
		return rc = host.create(RuntimeEnvironment.getApplication(), ReflowableTestBook.write(folder.newFolder()), start);
	}

	/**
	 * create plus a 1000x1600 layout, after which the first chapter has been requested.
	 */
	ReflowableControl open(float start) throws Exception {
		ReflowableTestBook.layout(create(start));
		return rc;
	}

	String chapterUrl(String name) {
		return "http://localhost:" + rc.port + "/book/OEBPS/" + name + ".xhtml";
	}

	/** The book opens at a position and, once the script has counted, the page is reported. */
	@Test
	public void opensBookAtStartPosition() throws Exception {
		// Position 0.5 lies in chapter 1 of 3, which covers 1/3 to 2/3; (0.5 - 1/3) * 3 = 0.5
		// within that chapter.
		open(0.5f);
		assertEquals(1, statistics.size());
		assertEquals(chapterUrl("c2"), lastUrl(rc.mainWebView));
		// Finishing the load makes the control inject its paging script.
		rc.mainWebView.getWebViewClient().onPageFinished(rc.mainWebView, chapterUrl("c2"));
		assertTrue(lastUrl(rc.mainWebView).startsWith("javascript:window.pageCount="));
		assertTrue(lastUrl(rc.mainWebView).endsWith("reportPaging();"));
		// With 4 pages and position 0.5 in the chapter, the control goes to page 0.5 * 4 = 2.
		rc.mainWebView.getWebViewClient().shouldOverrideUrlLoading(rc.mainWebView, "systemevent:pagingEnd?pages=4");
		ReflowableTestBook.answer(rc, "4");
		idle();
		assertEquals("javascript:gotoPage(2)", lastUrl(rc.mainWebView));
		// Only chapter index 1 has reported onChapterLoaded.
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
		// -1 because global pagination is off in this test.
		assertEquals(-1, info.pageIndexInBook);
	}

	/** Moves inside and across chapters, by taps, TOC and position, and the page queries. */
	@Test
	public void movesThroughTheBook() throws Exception {
		open(0f);
		// Chapter 0 gets 3 pages, so pages 0 to 2.
		deliverChapter(rc, 3, "3");
		rc.gotoNextPageInChapter();
		idle();
		assertEquals(1, rc.getPageIndexInChapter());
		rc.gotoPageInChapter(2);
		idle();
		assertEquals("javascript:gotoPage(2)", lastUrl(rc.mainWebView));
		// Page 2 is chapter 0's last page, so a next-page request loads the next chapter instead.
		rc.gotoNextPageInChapter();
		idle();
		assertEquals(chapterUrl("c2"), lastUrl(rc.mainWebView));
		// Going forward, the new chapter starts at page 0.
		deliverChapter(rc, 5, "5");
		assertEquals(1, rc.getChapterIndex());
		assertEquals(0, rc.pageIndexInChapter());
		assertEquals(5, rc.getNumberOfPagesInChapter());
		// Going back from page 0 of chapter 1 loads chapter 0; once it is counted at 3 pages, the
		// control lands on its last page, 2.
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
		// Answers are used in order: 5 for the page count, then 3 for the page of the #sec anchor.
		deliverChapter(rc, 5, "5", "3");
		assertEquals(1, rc.getChapterIndex());
		assertEquals(3, rc.getPageIndexInChapter());
		assertEquals("Three", rc.getChapterTitle(2));
		assertEquals(3, rc.getNumberOfChaptersInBook());
		// 0.4 falls in chapter 1: (0.4 - 1/3) * 3 = 0.2 of its 5 pages gives page 1.
		rc.gotoPageByPagePositionInBook(0.4);
		idle();
		assertEquals(1, rc.getPageIndexInChapter());
		assertEquals(0.4, rc.getPageInformation(0.4).pagePositionInBook, 1e-9);
		assertEquals(1, rc.getPageInformation(0.4).pageIndex);
		PageInformation last = host.moved.get(host.moved.size() - 1);
		assertEquals(1, last.pageIndex);
		assertEquals(1, last.chapterIndex);
	}

	/** The look set before loading and changed after, which repaginates; Slide, Curl, StateListener. */
	@Test
	public void appliesTheLookAndTurnsPages() throws Exception {
		ArrayList<State> states = new ArrayList<>();
		// create rather than open, so every look setting below is in place before the first
		// chapter loads.
		create(0f);
		// The part before !!! becomes the font family and the rest a path on the local server, as
		// the CSS checks below show.
		rc.setFont("Face!!!/fonts/face.ttf", 120);
		rc.setLineSpacing(150);
		rc.setForegroundColor(0xff112233);
		rc.setBackgroundColor(0xff445566);
		// At width 1000, ratio 0.1 corresponds to the 100px side padding the script is checked
		// for.
		rc.setHorizontalGapRatio(0.1);
		rc.setStateListener(states::add);
		android.graphics.Bitmap paper = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		rc.setBackgroundForPortrait(paper, new android.graphics.Rect(0, 0, 4, 4), new android.graphics.Rect(0, 0, 4, 4));
		ReflowableTestBook.layout(rc);
		rc.mainWebView.getWebViewClient().onPageFinished(rc.mainWebView, chapterUrl("c1"));
		String script = lastUrl(rc.mainWebView);
		for (String part : new String[] { "font-family:\"Face\"", "url(\"http://localhost:" + rc.port + "/fonts/face.ttf\")",
				"font-size:120%", "line-height:150%", "color:#112233", "background:#445566", "padding:64px 100px" })
			assertTrue(part, script.contains(part));
		deliverChapter(rc, 4, "4");
		// BUSY while the chapter loads and counts, then NORMAL.
		assertEquals("[BUSY, NORMAL]", states.toString());
		rc.gotoPageInChapter(2);
		idle();
		assertEquals(paper, ((android.graphics.drawable.BitmapDrawable) rc.getBackground()).getBitmap());
		// Changing the size repaginates; at 8 pages, page 2 of 4 keeps its relative place as page
		// 4.
		rc.changeFontSize(140);
		assertTrue(lastUrl(rc.mainWebView).contains("font-size:140%"));
		rc.mainWebView.getWebViewClient().shouldOverrideUrlLoading(rc.mainWebView, "systemevent:pagingEnd?pages=8");
		ReflowableTestBook.answer(rc, "8");
		idle();
		assertEquals(4, rc.getPageIndexInChapter());
		rc.setPageTransition(PageTransition.Slide);
		// With Slide, a right-edge tap first sends slideTo from page 4, visible after 15 ms; the
		// move to page 5 completes after a full idle.
		ReflowableTestBook.tap(rc, 950, 800);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
		assertTrue(lastUrl(rc.mainWebView).startsWith("javascript:slideTo(4,"));
		idle();
		assertEquals(5, rc.getPageIndexInChapter());
		rc.setPageTransition(PageTransition.Curl);
		// With Curl, the turn completes on the tap and leaves no drag state behind.
		tap(950);
		assertEquals(6, rc.getPageIndexInChapter());
		assertFalse(rc.curlView.isDragging || rc.curlDragging);
		assertEquals(10, new CurlPageProvider(rc).getPageCount());
		int loaded = host.loaded.size();	// turned to landscape: with Curl the new layout is shown after the longer delay
		// The same chapter is repaginated at 1600x1000 to 6 pages.
		rc.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		rc.layout(0, 0, 1600, 1000);
		idle();
		rc.mainWebView.getWebViewClient().shouldOverrideUrlLoading(rc.mainWebView, "systemevent:pagingEnd?pages=6");
		ReflowableTestBook.answer(rc, "6");
		idle();
		assertEquals(loaded, host.loaded.size());
		// A 200 ms idle is not enough; after 1000 ms more, onChapterLoaded fires exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(loaded + 1, host.loaded.size());
		// Changing the face also repaginates, and the injected CSS then points at the new font
		// path.
		rc.changeFont("Other!!!/fonts/o.ttf", 140);
		idle();
		assertTrue(lastUrl(rc.mainWebView).contains("src:url(\"http://localhost:" + rc.port + "/fonts/o.ttf\")"));
	}

	/** Taps, links (ignored, external, to a chapter's #fragment, linear="no"), images, video. */
	@Test
	public void reportsTapsAndFollowsLinks() throws Exception {
		ArrayList<String> calls = new ArrayList<>();
		// The proxy implements both listeners and logs each call with its arguments. ignoreLink
		// returns true only for URLs that contain "ignore", so only that link is dropped.
		ClickListener clicks = (ClickListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { ClickListener.class, VideoListener.class }, (proxy, method, args) -> {
				calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
				return method.getName().equals("ignoreLink") ? ((String) args[2]).contains("ignore") : null;
			});
		create(0f).setClickListener(clicks);
		rc.setVideoListener((VideoListener) clicks);
		ReflowableTestBook.layout(rc);
		deliverChapter(rc, 3, "3");
		// A middle tap reports onClick at (500, 800) instead of turning a page.
		tap(500);
		WebView web = rc.mainWebView;
		// Each link is first offered to ignoreLink. The log shows that the follow-up callbacks
		// arrive only after all three checks, so they are delivered later, during the idle below.
		web.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/ignore");
		web.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/x");
		// note.xhtml is linear="no" in the spine, so it is reported through
		// onLinkForLinearNoClicked with its href relative to OEBPS.
		web.getWebViewClient().shouldOverrideUrlLoading(web, chapterUrl("note"));
		web.getWebViewClient().shouldOverrideUrlLoading(web, "systemevent:link?type=image&src=http%3A%2F%2Fh%2Fi.png");
		idle();
		// A link into the book loads c3. The answer 1 below puts #sec on page 1, and c3 is chapter
		// index 2, with the non-linear note not counted.
		web.getWebViewClient().shouldOverrideUrlLoading(web, chapterUrl("c3") + "#sec");
		idle();
		assertEquals(chapterUrl("c3"), lastUrl(web));
		deliverChapter(rc, 2, "2", "1");
		assertEquals(2, rc.getChapterIndex());
		assertEquals(1, rc.getPageIndexInChapter());
		boolean[] hidden = { false };
		View video = new View(rc.getContext());
		// Showing a custom view reports entering full screen; hiding it reports the exit and runs
		// the callback that was handed in.
		shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		shadowOf(web).getWebChromeClient().onHideCustomView();
		assertTrue(hidden[0]);
		assertEquals("[onClick[500, 800], ignoreLink[500, 800, http://example.org/ignore], ignoreLink[500, 800, http://example.org/x], "
			+ "ignoreLink[500, 800, " + chapterUrl("note") + "], onLinkClicked[500, 800, http://example.org/x], "
			+ "onLinkForLinearNoClicked[500, 800, note.xhtml], onImageClicked[500, 800, http://h/i.png], "
			+ "ignoreLink[500, 800, " + chapterUrl("c3") + "#sec], onLinkClicked[500, 800, " + chapterUrl("c3") + "#sec], "
			+ "onVideoEntersFullScreen[" + video + "], onVideoExitsFromFullScreen]", calls.toString());
	}

	/** A tap on the bookmark area reports the shown page. */
	@Test
	public void reportsBookmarkHit() throws Exception {
		ArrayList<PageInformation> hits = new ArrayList<>();
		create(0f).setBookmarkListener((info, bookmarked) -> { if (bookmarked) hits.add(info); });
		ReflowableTestBook.layout(rc);
		deliverChapter(rc, 3, "3");
		rc.gotoPageInChapter(1);
		idle();
		// The top-right corner at (990, 10) hits the bookmark area: the listener gets the shown
		// page and the page does not change.
		ReflowableTestBook.tap(rc, 990, 10);
		idle();
		assertEquals(1, hits.size());
		assertEquals(1, hits.get(0).pageIndex);
		assertEquals(1, rc.getPageIndexInChapter());
	}

	/** Rotation lock, immersive mode, scripts, the licence check (no key passes) and the version. */
	@Test
	public void locksRotationRunsScriptsAndChecksLicence() throws Exception {
		// A real activity is needed because rotation lock and immersive mode act on the activity
		// and its window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		rc = host.create(activity, ReflowableTestBook.write(folder.newFolder()), 0f);
		rc.setRotationLocked(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
		rc.setRotationLocked(false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		rc.setImmersiveMode(true);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// The answer thread waits until executeScript asks, then hands back 42 through the bridge.
		ReflowableTestBook.answer(rc, "42");
		assertEquals("42", rc.executeScript("6*7"));
		assertTrue(lastUrl(rc.mainWebView).startsWith("javascript:window.GJI.setResult("));
		// With a 50 ms timeout and no answer queued, executeScript gives null.
		rc.jsTimeout = 50;
		assertNull(rc.executeScript("1"));
		rc.setLicenseKey("0000-0000-0000-0000");
		assertFalse(rc.isLicensed());
	}

	/** Global pagination counts every chapter in pagingWebView, then gives whole-book page numbers. */
	@Test
	public void paginatesTheWholeBook() throws Exception {
		ArrayList<String> paging = new ArrayList<>();
		// Set before layout, so pagingWebView counts every chapter after the first chapter is
		// shown.
		create(0f).setGlobalPagination(true);
		rc.setBookCode(7);
		rc.setPagingListener(new PagingListener() {
			public void onPaged(PagingInformation info) { paging.add(info.chapterIndex + ":" + info.numberOfPagesInChapter); }
			public void onPagingFinished(int bookCode) { paging.add("done " + bookCode); }
		});
		ReflowableTestBook.layout(rc);
		deliverChapter(rc, 3, "3");
		WebView pagingWeb = rc.pagingWebView;
		// Per-chapter page counts for the paging pass; 3 + 5 + 2 = 10 pages in the book.
		int[] pages = { 3, 5, 2 };
		for (int i = 0; i < 3; i++) {
			String url = chapterUrl("c" + (i + 1));
			// Until the pass finishes, there is no whole-book page index.
			ReflowableTestBook.idleUntil(() -> url.equals(lastUrl(pagingWeb)));
			assertEquals(-1, rc.getPageIndexInBook());
			pagingWeb.getWebViewClient().onPageFinished(pagingWeb, url);
			assertTrue(lastUrl(pagingWeb).endsWith("reportPaging();"));
			// Here the count comes from the answer to latchForPaging, not from this event's 0.
			pagingWeb.getWebViewClient().shouldOverrideUrlLoading(pagingWeb, "systemevent:pagingEnd?pages=0");
			ReflowableTestBook.answer(() -> rc.latchForPaging, rc.jsPagingCaller::setResult, "" + pages[i]);
			idle();
		}
		// One onPaged per chapter, then onPagingFinished with the book code 7.
		ReflowableTestBook.idleUntil(() -> paging.size() == 4);
		assertEquals("[0:3, 1:5, 2:2, done 7]", paging.toString());
		assertEquals(10, rc.getNumberOfPagesInBook());
		// Page 2 is chapter 0's last page, so next goes to chapter 1 page 0, which is book page 3
		// because 3 pages come before it.
		rc.gotoPageInChapter(2);
		rc.gotoNextPageInChapter();
		idle();
		deliverChapter(rc, 5, "5");
		assertEquals(3, rc.getPageIndexInBook());
		assertEquals(3, host.moved.get(host.moved.size() - 1).pageIndexInBook);
		// Chapters 0 and 1 hold 8 pages, so book page 9 is page 9 - 8 = 1 of chapter 2.
		PageInformation info = rc.getPageInformationByPageIndex(9);
		assertEquals(2, info.chapterIndex);
		assertEquals(1, info.pageIndex);
	}

	/**
	 * One hit as the page script would return it: si, so, ei and eo become the range [3,0,3,1]
	 * painted below, sr and er become the start and end rects, and %d is the page.
	 */
	static final String HIT = "{'si':3,'so':0,'ei':3,'eo':1,'text':'c','page':%d,'sr':[10,20,30,40],'er':[50,60,70,80]}";

	/** Search through searchWebView, paused and resumed, its results shown as highlights and cleared, and stopped. */
	@Test
	public void searchesTheBook() throws Exception {
		ArrayList<SearchResult> found = new ArrayList<>();
		open(0f).setSearchListener(found::add);
		deliverChapter(rc, 3, "3");
		WebView searchWeb = rc.searchWebView;
		// The search starts and is paused at once; searchWebView still loads c1.
		rc.searchKey("c");
		rc.pauseSearch();
		// Chapter 0 has one hit on page 2, chapter 1 none, and chapter 2 one hit on page 1.
		String[] answers = { "{'pages':3,'hits':[" + String.format(HIT, 2) + "]}", "{'pages':5,'hits':[]}", "{'pages':2,'hits':[" + String.format(HIT, 1) + "]}" };
		for (int i = 0; i < 3; i++) {
			idle();
			assertEquals(chapterUrl("c" + (i + 1)), lastUrl(searchWeb));
			searchWeb.getWebViewClient().onPageFinished(searchWeb, lastUrl(searchWeb));
			assertTrue(lastUrl(searchWeb).startsWith("javascript:window.pageCount="));
			ReflowableTestBook.answer(() -> rc.latchForSearch, rc.jsSearchCaller::setResult, answers[i]);
			idle();
			if (i == 0) {
				assertTrue(lastUrl(searchWeb).startsWith("javascript:"));
				// Paused after the first chapter, the search continues only after searchMore.
				rc.searchMore();
			}
		}
		// Two hits plus a final result marked isEnd.
		assertEquals(3, found.size());
		assertEquals(0, found.get(0).chapterIndex);
		assertEquals(2, found.get(0).pageIndex);
		assertEquals(2, found.get(1).chapterIndex);
		assertEquals(2, found.get(1).numberOfSearched);
		assertTrue(found.get(2).isEnd);
		// The first call loads chapter 2 and lands on page 1; the second, with the chapter already
		// shown, paints the hit as the skyS highlight.
		rc.gotoPageBySearchResult(found.get(1));
		idle();
		deliverChapter(rc, 2, "2");
		assertEquals(2, rc.getChapterIndex());
		assertEquals(1, rc.getPageIndexInChapter());
		rc.gotoPageBySearchResult(found.get(1));
		assertTrue(lastUrl(rc.mainWebView).startsWith("javascript:paintHighlights('skyS',[[3,0,3,1,'rgba(255,128,0,"));
		assertTrue(rc.areHighlighsForSearchResultsDisplayed());
		rc.clearHighlightsForSearchResults();
		assertEquals("javascript:paintHighlights('skyS',[]);", lastUrl(rc.mainWebView));
		assertFalse(rc.areHighlighsForSearchResultsDisplayed());
		// After stopSearch the search view loads about:blank and no further results arrive.
		rc.searchKey("x");
		rc.stopSearch();
		assertEquals("about:blank", lastUrl(searchWeb));
		searchWeb.getWebViewClient().onPageFinished(searchWeb, "about:blank");
		idle();
		assertEquals(3, found.size());
	}

	/** A long press selects, markSelection makes a highlight; taps on it and its note icon, changes, rects, nodes. */
	@Test
	public void selectsAndHighlights() throws Exception {
		ArrayList<String> calls = new ArrayList<>();
		Object recorder = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { SelectionListener.class, HighlightListener.class }, (proxy, method, args) -> {
				// Highlight objects are logged as H because their default toString varies from run
				// to run.
				calls.add(method.getName() + java.util.Arrays.toString(args).replaceAll("com.syrevan.epub.Highlight@\\w+", "H"));
				return null;
			});
		open(0f).setSelectionListener((SelectionListener) recorder);
		rc.setHighlightListener((HighlightListener) recorder);
		deliverChapter(rc, 3, "3");
		// Queued before the press: the page answers the selection question with HIT on page 0.
		ReflowableTestBook.answer(rc, String.format(HIT, 0));
		// Only a down event is sent; held while the looper runs, it becomes a long press that
		// starts and ends a selection.
		rc.dispatchTouchEvent(rc.makeMotionEvent(500, 800, android.view.MotionEvent.ACTION_DOWN));
		ReflowableTestBook.idleUntil(() -> calls.size() == 2);
		// The highlight is painted in red, and the trailing true marks it as having a note.
		rc.markSelection(0xffff0000, "note");
		assertEquals("javascript:paintHighlights('skyH',[[3,0,3,1,'rgba(255,0,0,1.0)',true]]);", lastUrl(rc.mainWebView));
		idle();
		rc.gotoPageInChapter(0);
		idle();
		// After page 0 is shown again, its page information carries the stored highlight and note.
		Highlight mark = host.moved.get(host.moved.size() - 1).highlightsInPage.getHighlight(0);
		assertEquals("note", mark.note);
		// One answer per tap: the first hits the highlight body and reports onHighlightHit with
		// rects; the second hits the note icon and reports onNoteIconHit.
		ReflowableTestBook.answer(rc, "{'index':0,'icon':false,'sr':[1,2,3,4],'er':[5,6,7,8]}", "{'index':0,'icon':true,'sr':[1,2,3,4],'er':[5,6,7,8]}");
		tap(500);
		tap(500);
		rc.changeHighlightColor(mark, 0xff00ff00);
		rc.changeHighlightNote(mark, "");
		idle();
		// Used in order by getStartRect, getEndRect and getNodeText; each rect call takes its own
		// element of the array.
		ReflowableTestBook.answer(rc, "[[1,2,3,4],[5,6,7,8]]", "[[1,2,3,4],[5,6,7,8]]", "abc");
		assertEquals(new android.graphics.Rect(1, 2, 3, 4), rc.getStartRect(mark));
		assertEquals(new android.graphics.Rect(5, 6, 7, 8), rc.getEndRect(mark));
		assertEquals("abc", rc.getNodeText(10, 10));
		assertTrue(lastUrl(rc.mainWebView).contains("nodeAt(10,10).textContent"));
		// Deleting repaints skyH empty and reports onHighlightDeleted.
		rc.deleteHighlight(mark);
		idle();
		assertEquals("javascript:paintHighlights('skyH',[]);", lastUrl(rc.mainWebView));
		assertEquals("[selectionStarted[H, Rect(10, 20 - 30, 40), Rect(50, 60 - 70, 80)], selectionEnded[H, Rect(10, 20 - 30, 40), Rect(50, 60 - 70, 80)], "
			+ "selectionChanged[null, null, null], onHighlightInserted[H], onHighlightHit[H, 500, 800, Rect(1, 2 - 3, 4), Rect(5, 6 - 7, 8)], "
			+ "onNoteIconHit[H], onHighlightUpdated[H], onHighlightUpdated[H], onHighlightDeleted[H]]", calls.toString());
	}

	/** The chapter's media overlay, its parallels put on pages, played through MediaOverlayPlayer. */
	@Test
	public void readsAloud() throws Exception {
		ArrayList<String> heard = new ArrayList<>();
		// The overlay variant gives chapter c1 two parallels over a.mp3.
		rc = host.create(RuntimeEnvironment.getApplication(), ReflowableTestBook.write(folder.newFolder(), true), 0f);
		rc.setMediaOverlayListener(new MediaOverlayListener() {
			public void onParallelStarted(Parallel p) { heard.add("start " + p.hash); }
			public void onParallelEnded(Parallel p) { heard.add("end " + p.hash); }
			public void onParallelsEnded() { heard.add("ended"); }
		});
		ReflowableTestBook.layout(rc);
		// After the page count, 1,2 gives the pages of the two parallels' targets: sec on page 1
		// and p2 on page 2.
		deliverChapter(rc, 3, "3", "1,2");
		assertTrue(rc.isMediaOverlayAvailable());
		assertEquals(2, rc.parallelCountInChapter());
		Parallel second = rc.getParallelByIndex(1);
		assertEquals("p2", second.hash);
		assertEquals(2, second.pageIndex);
		// The audio src is resolved against the chapter's folder on the local server.
		String audio = "http://localhost:" + rc.port + "/book/OEBPS/a.mp3";
		assertEquals(audio, second.timing.path);
		// Registers a 2000 ms clip for this source so the shadow MediaPlayer can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
		rc.gotoPageInChapter(1);
		idle();
		rc.playFirstParallelInPage();
		assertTrue(rc.isPlayingStarted());
		rc.pausePlayingParallel();
		assertTrue(rc.isPlayingPaused());
		rc.resumePlayingParallel();
		rc.stopPlayingParallel();
		assertFalse(rc.isPlayingStarted());
		// Playing parallel 1 turns to its page, 2.
		rc.playParallelByIndex(1);
		assertEquals(2, rc.getPageIndexInChapter());
		rc.changeElementColor("p2", "#ff0");
		assertEquals("javascript:setElementColor(\"p2\",\"#ff0\");", lastUrl(rc.mainWebView));
		rc.stopPlayingParallel();
		// Only starts are reported; the stop calls add no end events.
		assertEquals("[start sec, start p2]", heard.toString());
	}

	/** Paging rules: a silent script, the book's two ends, clamping, moves while loading, RTL slides. */
	@Test
	public void keepsPagingRulesAtTheEdges() throws Exception {
		// With a 100 ms timeout and no answers, the script stays silent, and the count of 3 from
		// pagingEnd is used.
		open(0f).jsTimeout = 100;
		deliverChapter(rc, 3);
		assertEquals(3, rc.getNumberOfPagesInChapter());
		// Back from page 0 of the first chapter stays on page 0.
		rc.gotoPrevPageInChapter();
		idle();
		assertEquals("javascript:gotoPage(0)", lastUrl(rc.mainWebView));
		// 9 is clamped to the last page, 2.
		rc.gotoPageInChapter(9);
		idle();
		assertEquals(2, rc.getPageIndexInChapter());
		// Nav index 7 is out of range and moves nowhere; index 2 loads c3.
		rc.gotoPageByNavPointIndex(7);
		rc.gotoPageByNavPointIndex(2);
		idle();
		// Requested while c3 is still loading: the URL does not change, and the chapter still
		// opens at page 0.
		rc.gotoNextPageInChapter();
		idle();
		assertEquals(chapterUrl("c3"), lastUrl(rc.mainWebView));
		deliverChapter(rc, 2);
		assertEquals(2, rc.getChapterIndex());
		assertEquals(0, rc.getPageIndexInChapter());
		// In RTL the edges swap: the left tap moves forward (0 to 1), a second left tap on the
		// book's last page stays, and the right tap goes back.
		rc.book.isRTL = true;
		rc.setPageTransition(PageTransition.Slide);
		tap(50);
		assertEquals(1, rc.getPageIndexInChapter());
		tap(50);
		assertEquals(1, rc.getPageIndexInChapter());
		assertEquals(2, rc.getChapterIndex());
		tap(950);
		assertEquals(0, rc.getPageIndexInChapter());
		assertEquals("javascript:gotoPage(0)", lastUrl(rc.mainWebView));
	}

	/** A book that cannot be opened shows nothing and answers the queries empty. */
	@Test
	public void staysEmptyWhenTheBookCannotOpen() throws Exception {
		File base = ReflowableTestBook.write(folder.newFolder());
		// Without container.xml the book cannot open: nothing loads, the counts are zero, moves do
		// nothing, and no page-moved callback fires.
		new File(base, "book/META-INF/container.xml").delete();
		rc = host.create(RuntimeEnvironment.getApplication(), base, 0f);
		ReflowableTestBook.layout(rc);
		assertNull(lastUrl(rc.mainWebView));
		assertEquals(0, rc.getNumberOfChaptersInBook());
		assertEquals(0, rc.getNavPoints().getSize());
		rc.gotoNextPageInChapter();
		rc.gotoPageByPagePositionInBook(0.5);
		idle();
		assertNull(lastUrl(rc.mainWebView));
		assertTrue(host.moved.isEmpty());
	}

	/**
	 * A down and up pair at y 800, then an idle so the resulting turn completes.
	 */
	void tap(int x) {
		ReflowableTestBook.tap(rc, x, 800);
		idle();
	}
}
