package com.syrevan.epub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The fixed-layout reader as a host Activity uses it, on a small book written into a temp folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedControlTest.UrlLog.class)
public class FixedControlTest {
	/**
	 * Keeps every URL and javascript: call given to a web view, in order, and reports the content
	 * size a drawn page would have (the curl transition captures it).
	 */
	@Implements(WebView.class)
	public static class UrlLog extends ShadowWebView {
		static final List<String> urls = new ArrayList<>();
		static int contentWidth, contentHeight;
		static float scale;
		@Implementation
		protected void loadUrl(String url){
			urls.add(url);
			super.loadUrl(url);
		}
		@Implementation
		protected int computeHorizontalScrollRange(){ return contentWidth; }
		@Implementation
		protected int computeVerticalScrollRange(){ return contentHeight; }
		@Implementation
		protected float getScale(){ return scale; }
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Activity activity;
	FixedControl fc;
	final List<String> events = new ArrayList<>();

	@Before
	public void noStatistics(){
		// LoadBookTask would send the statistics: no AsyncTask runs in these tests
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		UrlLog.urls.clear();
		UrlLog.contentWidth = UrlLog.contentHeight = 0;
		UrlLog.scale = 0;
	}

	@After
	public void close(){
		if (fc != null && fc.getParent() != null) ((ViewGroup) fc.getParent()).removeView(fc);
	}

	/** Four pre-paginated pages of 60 x 80; page 2 has a media overlay of two parallels. */
	File writeBook() throws Exception {
		File base = tmp.getRoot(), book = new File(base, "book");
		BookTest.write(book, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
			+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		StringBuilder items = new StringBuilder(), refs = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			items.append("<item id=\"p").append(i).append("\" href=\"p").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"")
				.append(i == 2 ? " media-overlay=\"s2\"/>" : "/>");
			refs.append("<itemref idref=\"p").append(i).append("\"/>");
			BookTest.write(book, "OEBPS/p" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
				+ "<meta name=\"viewport\" content=\"width=60, height=80\"/><title>p</title></head><body><p id=\"w1\">One</p><p id=\"w2\">Two</p></body></html>");
		}
		BookTest.write(book, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
			+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Fixed</dc:title><dc:identifier id=\"id\">x</dc:identifier>"
			+ "<meta property=\"rendition:layout\">pre-paginated</meta></metadata><manifest>" + items
			+ "<item id=\"s2\" href=\"p2.smil\" media-type=\"application/smil+xml\"/><item id=\"a\" href=\"a.mp3\" media-type=\"audio/mpeg\"/>"
			+ "</manifest><spine>" + refs + "</spine></package>");
		BookTest.write(book, "OEBPS/p2.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>"
			+ "<par id=\"a1\"><text src=\"p2.xhtml#w1\"/><audio src=\"a.mp3\" clipBegin=\"0.0\" clipEnd=\"1.5\"/></par>"
			+ "<par id=\"a2\"><text src=\"p2.xhtml#w2\"/><audio src=\"a.mp3\" clipBegin=\"1.5\" clipEnd=\"3.0\"/></par></body></smil>");
		BookTest.write(book, "OEBPS/a.mp3", "ID3");
		return base;
	}

	/** The URLs given to the page's web view since the last call. */
	List<String> urls(){
		List<String> list = new ArrayList<>(UrlLog.urls);
		UrlLog.urls.clear();
		return list;
	}

	void idle(long ms){
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the book as a host does; landscape shows double pages, portrait single ones. */
	FixedControl open(String qualifiers, PageTransition transition) throws Exception {
		host(qualifiers);
		File base = writeBook();
		if (fc == null) fc = new FixedControl(activity);
		fc.setBaseDirectory(base.getPath());
		fc.setBookName("book.epub");
		fc.setContentListener(new EpubHttpServerTest.Files());
		fc.setPageMovedListener(new PageMovedListener() {
			public void onPageMoved(PageInformation info){ events.add("moved " + info.pageIndex + "/" + info.numberOfPagesInChapter); }
			public void onChapterLoaded(int chapterIndex){ events.add("chapter " + chapterIndex); }
		});
		fc.setCacheListener(new CacheListener() {
			public void onCachingStarted(int slots){ events.add("caching " + slots); }
			public void onCachingFinished(int slots){ events.add("cached " + slots); }
		});
		fc.setPageTransition(transition);
		fc.pageTransition = transition;	// a slow host CPU turns Curl into Slide
		activity.setContentView(fc);
		idle(10);
		fc.requestLayout();	// the second layout starts the servers and the book
		idle(10);
		idle(500);	// wide viewport back on: blank.html is loaded
		fc.webView.stopTimer();
		return fc;
	}

	Activity host(String qualifiers){
		if (activity != null) return activity;
		RuntimeEnvironment.setQualifiers(qualifiers);
		return activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	static final String LAND = "w800dp-h600dp-land", PORT = "w600dp-h800dp-port";

	/** Opened, start page shown, and blank.html reported loaded by the web view. */
	FixedControl ready(String qualifiers, PageTransition transition) throws Exception {
		open(qualifiers, transition);
		idle(500);
		shadowOf(fc.webView).getWebViewClient().onPageFinished(fc.webView, "http://localhost:" + Setting.getPort0() + "/blank.html");
		events.clear();
		urls();
		return fc;
	}

	void touch(int action, int x){
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, 200, 0);
		fc.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A one-finger horizontal drag across the page. */
	void drag(int fromX, int toX){
		touch(MotionEvent.ACTION_DOWN, fromX);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4);
		touch(MotionEvent.ACTION_UP, toX);
		idle(200);
	}

	@Test
	public void turnsDoublePages() throws Exception {
		ready(LAND, PageTransition.None);
		fc.gotoNextPage(); idle(200);
		assertEquals(1, fc.getPageIndex());
		fc.gotoNextPage(); idle(200);
		assertEquals(3, fc.getPageIndex());
		fc.gotoNextPage(); idle(200);	// the last spread stays
		fc.gotoPrevPage(); idle(200);
		fc.gotoPage(3); idle(200);	// spine item 3 is in the spread (3,4)
		fc.gotoPageByPageIndex(0); idle(200);
		assertEquals(-1, fc.getPageIndex());
		drag(600, 100);
		drag(100, 600);
		assertEquals("[moved 1/4, moved 3/4, moved 1/4, moved 3/4, moved 0/4, moved 1/4, moved 0/4]", events.toString());
		assertEquals(4, fc.getPageCount());
	}

	@Test
	public void turnsSinglePagesWithSlide() throws Exception {
		ready(PORT, PageTransition.Slide);
		for (int i = 0; i < 4; i++) { fc.gotoNextPage(); idle(200); }
		assertEquals(5, fc.getPageIndex());
		fc.gotoPage(2); idle(200);
		assertEquals(3, fc.getPageIndex());
		assertTrue(urls().contains("javascript:bringDivToFront(" + fc.currentDivIndex + ");"));
		drag(100, 500);
		assertEquals("[moved 1/4, moved 2/4, moved 3/4, moved 2/4, moved 1/4]", events.toString());
		assertEquals(8, fc.getPageCount());
	}

	@Test
	public void curlTurnsPagesByTapAndDrag() throws Exception {
		UrlLog.contentWidth = 120;	// the drawn page: 7 slots of 120 x 120
		UrlLog.contentHeight = 840;
		ready(LAND, PageTransition.Curl);
		fc.gotoPageByPageIndex(1); idle(200);
		touch(MotionEvent.ACTION_DOWN, 700);	// right navigation area
		touch(MotionEvent.ACTION_UP, 700); idle(200);
		touch(MotionEvent.ACTION_DOWN, 0);	// left navigation area
		touch(MotionEvent.ACTION_UP, 0); idle(200);
		drag(600, 100);
		drag(100, 600);
		drag(400, 350);	// too short a drag: the curl view cancels it
		events.removeIf(e -> e.startsWith("caching"));	// each turn in the 7.5 s after a reload
		assertEquals("[moved 1/4, moved 3/4, moved 1/4, moved 3/4, moved 1/4]", events.toString());
		assertEquals(2, fc.curlView.getCurrentIndex());
	}

	@Test
	public void curlTurnsSinglePagesByTap() throws Exception {
		UrlLog.contentWidth = 60;
		UrlLog.contentHeight = 560;
		ready(PORT, PageTransition.Curl);
		UrlLog.scale = 10;	// the 60-wide page fills the 600-wide view
		touch(MotionEvent.ACTION_DOWN, 590);	// right navigation area of the one page shown
		touch(MotionEvent.ACTION_UP, 590); idle(200);
		events.removeIf(e -> e.startsWith("caching"));
		assertEquals("[moved 1/4]", events.toString());
	}

	@Test
	public void playsMediaOverlay() throws Exception {
		fc = new FixedControl(host(LAND));
		fc.setSequenceBasedForMediaOverlay(true);
		fc.setMediaOverlayListener(new MediaOverlayListener() {
			public void onParallelStarted(Parallel p){ events.add("start " + p.hash); }
			public void onParallelEnded(Parallel p){ events.add("end " + p.hash); }
			public void onParallelsEnded(){ events.add("all ended"); }
		});
		ready(LAND, PageTransition.None);
		assertFalse(fc.isMediaOverlayAvailable());	// the spread (-1,0) has none
		fc.gotoPageByPageIndex(1); idle(200);	// the spread (1,2): page 2 has its overlay
		assertTrue(fc.isMediaOverlayAvailable());
		assertEquals(2, fc.parallelCount());
		String audio = "http://localhost:" + Setting.getPort0() + "/book/OEBPS/a.mp3";
		assertEquals(audio, fc.getParallelByIndex(1).timing.path);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
		events.clear();
		urls();
		fc.playFirstParallel();
		Parallel first = fc.getParallelByIndex(0);
		fc.changeElementColor(first.hash, "#ffff00", first.pageIndex);
		idle(1600);	// the first clip ends at 1.5 s, the second goes on
		fc.pausePlayingParallel();
		assertTrue(fc.isPlayingPaused());
		idle(3000);
		fc.resumePlayingParallel();
		idle(1500);
		assertFalse(fc.isPlayingStarted());
		fc.playParallelByIndex(1);
		fc.playPrevParallel();
		fc.playNextParallel();
		fc.stopPlayingParallel();
		assertFalse(fc.isPlayingStarted());
		fc.restoreElementColor();
		List<String> urls = urls();
		assertEquals("[start w1, end w1, start w2, end w2, all ended, start w2, start w1, start w2]", events.toString());
		urls.removeIf(u -> !u.contains("ElementColor"));
		assertEquals(List.of("javascript:changeElementColor('w1','#ffff00',true);", "javascript:restoreElementColor();"), urls);
	}

	@Test
	public void cachesLocksRotationAndRelaysOut() throws Exception {
		UrlLog.contentWidth = 120;
		UrlLog.contentHeight = 840;
		ready(LAND, PageTransition.Curl);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());	// locked while caching
		idle(7500);	// the slots have loaded: their images are taken
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals("[cached 7]", events.toString());
		fc.setRotationLocked(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		fc.setRotationLocked(false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		events.clear();
		fc.gotoNextPage(); idle(200);
		assertEquals("[caching 7, cached 7, moved 1/4]", events.toString());
		events.clear();
		// the device turns and the view gets a portrait size: its views are made again and the
		// book is laid out anew, single paged, on the same pages
		RuntimeEnvironment.setQualifiers(PORT);
		WebView old = fc.webView;
		fc.dispatchConfigurationChanged(activity.getResources().getConfiguration());
		fc.setLayoutParams(new FrameLayout.LayoutParams(536, 800));
		urls();
		idle(1500);
		assertNotSame(old, fc.webView);
		assertTrue(fc.isSinglePaged());
		assertTrue(urls().contains("http://localhost:" + Setting.getPort0() + "/blank.html"));
		assertEquals("[caching 7, caching 7, moved 1/4]", events.toString());
		assertEquals(1, fc.getPageIndex());
	}

	@Test
	public void tapReachesClickListener() throws Exception {
		ready(LAND, PageTransition.None);
		List<String> clicks = new ArrayList<>();
		fc.setClickListener(new ClickListener() {
			public void onClick(int x, int y){ clicks.add(x + "," + y); }
			public void onLinkClicked(int x, int y, String url){}
			public boolean ignoreLink(int x, int y, String url){ return false; }
			public void onImageClicked(int x, int y, String src){}
			public void onLinkForLinearNoClicked(int x, int y, String href){}
			public void onAudioClicked(int x, int y, String src){}
			public void onIFrameClicked(int x, int y, String src){}
			public void onVideoClicked(int x, int y, String src){}
		});
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_UP, 300);
		drag(600, 100);	// a page turn is no click
		assertEquals("[300,200]", clicks.toString());
		assertEquals("[moved 1/4]", events.toString());
	}

	@Test
	public void opensBookAndShowsStartPage() throws Exception {
		open(LAND, PageTransition.None);
		int port = Setting.getPort0();
		assertEquals(List.of("http://localhost:" + port + "/blank.html"), urls());
		assertEquals(60, fc.book.fixedWidth);
		assertEquals(80, fc.book.fixedHeight);
		assertEquals(4, fc.book.spine.size());
		// the page is served by the view's own server
		String page = new Book().getStringFromURL("http://localhost:" + port + "/blank.html");
		assertTrue(page, page.contains("function bringDivToFront") && page.contains("background:#555555;"));
		assertEquals(BuiltInContentListener.FIXED_SCRIPT, new Book().getStringFromURL("http://localhost:" + port + "/fixedScript.js"));
		idle(400);	// ReloadPageTask shows the start page
		List<String> urls = urls();
		String p1 = "http://localhost:" + port + "/book/OEBPS/p1.xhtml-normal";
		assertEquals(List.of("javascript:restoreElementColor();", "javascript:loadContentToLeftFrame(0,'');",
			"javascript:loadContentToRightFrame(0,'" + p1 + "');", "javascript:bringDivToFront(0);"), urls.subList(0, 4));
		// the next spreads are loaded into free slots ahead
		assertTrue(urls.contains("javascript:loadContentToRightFrame(4,'" + p1.replace("p1", "p3") + "');"));
		PageSlot slot = (PageSlot) fc.divSlots.get(0);
		assertEquals(-1, slot.leftPageIndex);
		assertEquals(0, slot.rightPageIndex);
		idle(50);
		assertEquals("[moved 0/4]", events.toString());
		assertEquals(-1, fc.getPageIndex());
		assertEquals(4, fc.getPageCount());
	}
}

