package com.syrevan.epub;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reflowable reader: shows one chapter at a time in mainWebView, laid out in CSS columns by the
 * script it injects, one column a page. frontWebView counts the pages of other chapters for the
 * global pagination and backWebView runs the search. The chapters come from its own EpubHttpServer.
 */
public class BookView extends RelativeLayout implements CurlMoveListener, MediaOverlayHost {
	String baseDirectory;
	String bookName;
	int bookCode;
	int port;
	Book book;
	EpubHttpServer server;
	ContentListener contentListener;

	ClickListener clickListener;
	HighlightListener highlightListener;
	SelectionListener selectionListener;
	SearchListener searchListener;
	StateListener stateListener;
	PagingListener pagingListener;
	PageMovedListener pageMovedListener;
	BookmarkListener bookmarkListener;
	VideoListener videoListener;
	MediaOverlayListener mediaOverlayListener;

	SkyWebView mainWebView;
	SkyWebView frontWebView;
	SkyWebView backWebView;
	RelativeLayout pageLayout;
	View customView;
	View fullscreenView;
	WebChromeClient.CustomViewCallback customViewCallback;
	ImageView coverImage;
	OverlayView selectionOverlay;
	OverlayView highlightOverlay;
	CurlView curlView;
	PageBitmapCache pageCache = new PageBitmapCache();
	JsEvaluator jsEvaluator;
	JsPagingCaller jsPagingCaller;
	JsSearchCaller jsSearchCaller;
	SizeChangeListener sizeChangeListener;
	EdgeTapTouchListener edgeTapListener;
	MediaOverlayPlayer mediaOverlayPlayer;

	Handler bringHandler;
	Handler delayedHandler;
	Handler delayedPoster;
	Runnable pendingRunnable;
	Runnable cleanupRunnable;
	volatile CountDownLatch latch;
	volatile CountDownLatch latchForPaging;
	volatile CountDownLatch latchForSearch;
	/** How long a Java wait on a script's answer lasts at most, in ms. */
	int jsTimeout = 1500;
	Timer pagingTimer;
	Timer autoTurnTimer;
	Timer syncTimer;
	Timer bringTimer;
	Timer longPressTimer;

	int pageIndex;
	int chapterIndex;
	int numberOfPagesInChapter;
	int reportedPageCount;
	PageInformation currentPageInformation;
	int pendingChapter;
	double pendingPosition = -1;
	String pendingHash;
	double startPosition;
	int pagingProgress;
	int pagingCounter;
	ArrayList chaptersWithoutPages = new ArrayList();
	int[] pagesOfChapters;
	int pagedWidth;
	int pagedHeight;
	String pagedStyle = "";

	boolean isInitialized;
	boolean isInitLoading;
	boolean isReloading;
	boolean pageLoading;
	boolean waitingPaged;
	boolean isPagingInProgress;
	boolean globalPagination;
	boolean hasMediaOverlay;
	boolean rotationLocked;
	boolean rotationPending;
	boolean orientationChanged;
	boolean isSliding;
	boolean curlDragging;
	boolean bringStopped;
	boolean syncStopped;
	boolean linkNavigating;
	boolean touchEnabled;
	boolean started;
	boolean immersiveMode;
	boolean fingerTraction;
	boolean doublePagedForLandscape;
	boolean sequenceBased;
	boolean domHighlight;

	PageTransition pageTransition = PageTransition.None;
	State state = State.NORMAL;
	int backgroundColor = 0xffffffff;
	int foregroundColor = 0xff000000;
	int pageFactor;
	int curlDragX;
	double curlQuality = 1.0;
	float navigationAreaWidthRatio = 0.2f;
	int minDelay = 100;
	int extraDelay = 1000;
	int recalcDelay = 500;
	int touchStartX;
	int touchStartY;
	long touchStartTime;
	String lastUrl;

	String fontName = "";
	int fontSize = 100;
	int lineSpacing = -1;
	double horizontalGapRatio = 0.04;
	double verticalGapRatio = 0.04;
	Bitmap landscapeBackground;
	Bitmap portraitBackground;
	Rect[] landscapeRects;
	Rect[] portraitRects;
	Bitmap stackImage;
	Bitmap centerImage;
	int selectorColor = 0x6a0000ff;
	int selectionColor = 0x400000ff;
	String licenseKey;
	int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	ArrayList highlights = new ArrayList();
	ArrayList searchHighlights = new ArrayList();
	String searchKey;
	int searchChapter;
	boolean searchPaused;
	int searchCount;
	ArrayList searchHits = new ArrayList();
	ArrayList parallels = new ArrayList();

	/** The script every chapter gets: column layout, page count and position, tap reports. */
	static final String PAGING_SCRIPT =
		"window.pageCount=function(){var w=window.innerWidth;return Math.max(1,Math.round(document.documentElement.scrollWidth/w));};" +
		"window.gotoPage=function(i){window.scrollTo(i*window.innerWidth,0);};" +
		"window.slideTo=function(i,dx){window.scrollTo(i*window.innerWidth+dx,0);};" +
		"window.pageOfId=function(id){var e=document.getElementById(id);if(!e)return 0;" +
		"return Math.floor((e.getBoundingClientRect().left+window.scrollX)/window.innerWidth);};" +
		"window.pageOfElement=function(e){if(!e)return -1;return Math.floor((e.getBoundingClientRect().left+window.scrollX)/window.innerWidth);};" +
		"window.applyStyle=function(css){var s=document.getElementById('skyStyle');if(!s){s=document.createElement('style');" +
		"s.id='skyStyle';document.head.appendChild(s);}s.textContent=css;};" +
		"window.reportPaging=function(){location.href='systemevent:pagingEnd?pages='+pageCount();};" +
		"if(!window.skyTaps){window.skyTaps=true;document.addEventListener('click',function(e){var t=e.target;" +
		"while(t&&t.tagName){var n=t.tagName.toLowerCase();" +
		"if(n=='img'||n=='audio'||n=='video'||n=='iframe'){e.preventDefault();" +
		"location.href='systemevent:link?type='+(n=='img'?'image':n)+'&src='+encodeURIComponent(t.src||t.currentSrc||'');return;}" +
		"if(n=='a')return;t=t.parentNode;}},true);}";

	public BookView(Context context) {
		this(context, Setting.getPort2());
	}

	public BookView(Context context, int port) {
		super(context);
		this.port = port;
		initViews();
	}

	private SkyWebView makeWebView() {
		SkyWebView webView = new SkyWebView(getContext());
		webView.setOwner(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		return webView;
	}

	private void initViews() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		bringHandler = new Handler(Looper.getMainLooper(), msg -> {
			if (msg.what == 1) bringWebViewToFront();
			return true;
		});
		delayedHandler = new LongPressMessageHandler(this);
		delayedPoster = new Handler(Looper.getMainLooper());
		pendingRunnable = new DeferredLoadTask(this);
		cleanupRunnable = new PagingFinishedTask(this);
		ViewGroup.LayoutParams full = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		frontWebView = makeWebView();
		frontWebView.setWebViewClient(new TextWebViewClient(this));
		jsPagingCaller = new JsPagingCaller(this);
		frontWebView.addJavascriptInterface(jsPagingCaller, jsPagingCaller.getInterfaceName());
		frontWebView.setVisibility(View.INVISIBLE);
		addView(frontWebView, new RelativeLayout.LayoutParams(full));
		backWebView = makeWebView();
		backWebView.setWebViewClient(new SearchWebViewClient(this));
		jsSearchCaller = new JsSearchCaller(this);
		backWebView.addJavascriptInterface(jsSearchCaller, jsSearchCaller.getInterfaceName());
		backWebView.setVisibility(View.INVISIBLE);
		addView(backWebView, new RelativeLayout.LayoutParams(full));

		pageLayout = new RelativeLayout(getContext());
		mainWebView = makeWebView();
		mainWebView.setWebViewClient(new MainWebViewClient(this));
		mainWebView.setWebChromeClient(new CustomViewChromeClient(this));
		jsEvaluator = new JsEvaluator(this);
		mainWebView.addJavascriptInterface(jsEvaluator, jsEvaluator.getInterfaceName());
		pageLayout.addView(mainWebView, new RelativeLayout.LayoutParams(full));
		addView(pageLayout, new RelativeLayout.LayoutParams(full));

		curlView = new CurlView(getContext(), true);
		curlView.setPageListener(new CurlPageProvider(this));
		curlView.setMoveListener(this);
		curlView.setVisibility(View.INVISIBLE);
		addView(curlView, new RelativeLayout.LayoutParams(full));
		sizeChangeListener = new DoublePageLayoutListener(this);

		highlightOverlay = new OverlayView(getContext());
		addView(highlightOverlay, new RelativeLayout.LayoutParams(full));
		selectionOverlay = new OverlayView(getContext());
		addView(selectionOverlay, new RelativeLayout.LayoutParams(full));
		coverImage = new ImageView(getContext());
		coverImage.setBackgroundColor(backgroundColor);
		addView(coverImage, new RelativeLayout.LayoutParams(full));
		edgeTapListener = new EdgeTapTouchListener(this);
		mediaOverlayPlayer = new MediaOverlayPlayer(getContext());
		mediaOverlayPlayer.setHost(this);
	}

	/* ---------------- opening the book and loading chapters ---------------- */

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!started && r - l > 0 && b - t > 0) {
			started = true;
			startInit();
		}
	}

	void startInit() {
		try {
			server = new EpubHttpServer(port, new MessageForwardHandler(this), baseDirectory, contentListener, null);
			server.start();
			book = new Book();
			book.fileName = bookName;
			book.baseDirectory = baseDirectory;
			book.parseXML(port);
		} catch (Exception e) {
			logDebug("open failed " + e);
			return;
		}
		int count = book.spine.size();
		if (count == 0) return;
		double chapterPosition = startPosition * count;
		int chapter = Math.min(count - 1, (int) chapterPosition);
		isInitLoading = true;
		loadChapter(chapter, chapterPosition - chapter, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (server != null) server.stop();
		stopPagingTask();
		stopPagingTimer();
		stopSyncTask();
		stopBringTask();
		stopLongPressTimer();
		if (mediaOverlayPlayer != null) mediaOverlayPlayer.stopPlayingParallel();
	}

	/** Queues chapter to load, then shows the page at positionInChapter (1 = its last page) or at hash. */
	void loadChapter(int chapter, double positionInChapter, String hash) {
		pendingChapter = chapter;
		pendingPosition = positionInChapter;
		pendingHash = hash;
		delayedPoster.post(new ReaderLoadTask(this));
	}

	void loadUrlHidden(int chapter) {
		if (book == null || chapter < 0 || chapter >= book.spine.size()) return;
		SpineItem item = (SpineItem) book.spine.get(chapter);
		chapterIndex = chapter;
		isReloading = true;
		pageLoading = true;
		setTouchEnabled(false);
		changeState(State.BUSY);
		showCover();
		hasMediaOverlay = item.hasMediaOverlay;
		mediaOverlayPlayer.reset();
		mainWebView.loadUrl(item.path);
	}

	/** The chapter's page has loaded: lay it out in pages; its script reports the count. */
	void postProcessChapter() {
		mainWebView.loadUrl("javascript:" + PAGING_SCRIPT + "applyStyle('" + makeStyle() + "');" + customFontScript() + "reportPaging();");
	}

	/** systemevent:pagingEnd?pages=N from the chapter's script: count, position and show the page. */
	void processSystemEvent(String url) {
		reportedPageCount = parseIntParameter(url, "pages", 0);
		delayedPoster.post(() -> {
			new PageCalcTask(this).run();
			resolvePendingPage();
			new PageLayoutTask(this).run();
			new ReaderAuxTask(this).run();
		});
	}

	int getTotalPageCountSync() {
		int count = parseInt(evaluate(jsEvaluator, "pageCount()"), -1);
		if (count < 1) count = reportedPageCount;
		return Math.max(1, count);
	}

	private void resolvePendingPage() {
		if (pendingHash != null && pendingHash.length() != 0) {
			pageIndex = parseInt(evaluate(jsEvaluator, "pageOfId('" + pendingHash.replace("'", "") + "')"), 0);
		} else if (pendingPosition >= 0) {
			pageIndex = (int) (pendingPosition * numberOfPagesInChapter + 1e-6);
		}
		pageIndex = Math.max(0, Math.min(numberOfPagesInChapter - 1, pageIndex));
		pendingHash = null;
		pendingPosition = -1;
	}

	void finishChapterLoad() {
		isInitialized = true;
		linkNavigating = false;
		delayedPoster.post(new PagingRefreshTask(this));
		notifyPageMoved();
		delayedPoster.post(new ReaderUpdateTask(this));
		delayedPoster.post(new StateNormalTask(this));
	}

	void emptyHook() {
	}

	void showCover() {
		coverImage.setVisibility(View.VISIBLE);
	}

	void hideCover() {
		coverImage.setVisibility(View.INVISIBLE);
	}

	void hideIndicatorLayer() {
		selectionOverlay.rects.clear();
		selectionOverlay.refresh();
	}

	boolean isFirstChapter() {
		return chapterIndex <= 0;
	}

	boolean isLastChapter() {
		return book == null || chapterIndex >= book.spine.size() - 1;
	}

	public void reload() {
		if (book == null) return;
		loadChapter(chapterIndex, pagePositionInChapter(), null);
	}

	/** Applies the style again and recounts the pages, keeping the position in the chapter. */
	void relayoutMainPage() {
		if (!isInitialized) return;
		pendingPosition = pagePositionInChapter();
		isReloading = true;
		postProcessChapter();
	}

	/* ---------------- in-chapter paging and position ---------------- */

	void gotoPageIndex(int index) {
		pageIndex = Math.max(0, Math.min(numberOfPagesInChapter - 1, index));
		mainWebView.loadUrl("javascript:gotoPage(" + pageIndex + ")");
		currentPageInformation = makePageInformation();
		if (pageTransition == PageTransition.Curl) startSyncTask();
	}

	/** Shows the page at pageIndex and tells the PageMovedListener. */
	void notifyPageMoved() {
		if (pageMovedListener != null) delayedPoster.post(new PageMovedCheckTask(this));
		else gotoPageIndex(pageIndex);
	}

	void moveNextPage() {
		if (isReloading || book == null) return;
		if (pageIndex + 1 < numberOfPagesInChapter) {
			pageIndex++;
			notifyPageMoved();
		} else if (!isLastChapter()) {
			loadChapter(chapterIndex + 1, 0, null);
		}
	}

	void movePrevPage() {
		if (isReloading || book == null) return;
		if (pageIndex > 0) {
			pageIndex--;
			notifyPageMoved();
		} else if (!isFirstChapter()) {
			loadChapter(chapterIndex - 1, 1, null);
		}
	}

	public void gotoNextPageInChapter() {
		moveNextPage();
	}

	public void gotoPrevPageInChapter() {
		movePrevPage();
	}

	public void gotoPageInChapter(int index) {
		if (isReloading) return;
		pageIndex = Math.max(0, Math.min(numberOfPagesInChapter - 1, index));
		notifyPageMoved();
	}

	/** Loads a chapter into frontWebView to count its pages, without moving the shown page. */
	void gotoPageSilent(int chapter) {
		if (book == null || chapter < 0 || chapter >= book.spine.size()) return;
		frontWebView.loadUrl(((SpineItem) book.spine.get(chapter)).path);
	}

	public int pageCountInChapter() {
		return numberOfPagesInChapter;
	}

	public int pageIndexInChapter() {
		return pageIndex;
	}

	public int getPageIndexInChapter() {
		return pageIndex;
	}

	public int getNumberOfPagesInChapter() {
		return numberOfPagesInChapter;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public int getNumberOfChaptersInBook() {
		return book == null ? 0 : book.spine.size();
	}

	public String getChapterTitle(int index) {
		if (book == null || index < 0 || index >= book.spine.size()) return null;
		return book.getChapterTitle(index);
	}

	public NavPoints getNavPoints() {
		return book == null ? new NavPoints() : book.navMap;
	}

	public boolean isRTL() {
		return book != null && book.isRTL;
	}

	public boolean isVerticalWriting() {
		return book != null && book.isVerticalWriting;
	}

	double pagePositionInChapter() {
		return numberOfPagesInChapter == 0 ? 0 : (double) pageIndex / numberOfPagesInChapter;
	}

	double pagePositionInBook(int chapter, double positionInChapter) {
		int count = getNumberOfChaptersInBook();
		return count == 0 ? 0 : (chapter + positionInChapter) / count;
	}

	/** Whole-book page index once the global pagination has counted every chapter, else -1. */
	public int getPageIndexInBook() {
		return pageIndexInBook(chapterIndex, pageIndex);
	}

	int pageIndexInBook(int chapter, int page) {
		if (pagesOfChapters == null || isPagingInProgress) return -1;
		int index = page;
		for (int i = 0; i < chapter; i++) index += pagesOfChapters[i];
		return index;
	}

	public int getNumberOfPagesInBook() {
		if (pagesOfChapters == null || isPagingInProgress) return -1;
		int total = 0;
		for (int i = 0; i < pagesOfChapters.length; i++) total += pagesOfChapters[i];
		return total;
	}

	PageInformation makePageInformation() {
		PageInformation info = new PageInformation();
		info.bookCode = bookCode;
		info.chapterIndex = chapterIndex;
		info.numberOfChaptersInBook = getNumberOfChaptersInBook();
		info.chapterTitle = getChapterTitle(chapterIndex);
		info.pageIndex = pageIndex;
		info.numberOfPagesInChapter = numberOfPagesInChapter;
		info.pagePositionInChapter = pagePositionInChapter();
		info.pagePositionInBook = pagePositionInBook(chapterIndex, info.pagePositionInChapter);
		info.pageIndexInBook = getPageIndexInBook();
		info.numberOfPagesInBook = getNumberOfPagesInBook();
		info.datetime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
		info.highlightsInPage = new Highlights();
		for (int i = 0; i < highlights.size(); i++) {
			Highlight highlight = (Highlight) highlights.get(i);
			if (highlight.chapterIndex == chapterIndex && (int) (highlight.pagePositionInChapter * numberOfPagesInChapter + 1e-6) == pageIndex)
				info.highlightsInPage.addHighlight(highlight);
		}
		return info;
	}

	public PageInformation getPageInformation(double pagePositionInBook) {
		PageInformation info = new PageInformation();
		int count = getNumberOfChaptersInBook();
		if (count == 0) return info;
		double chapterPosition = pagePositionInBook * count;
		info.chapterIndex = Math.min(count - 1, (int) chapterPosition);
		info.numberOfChaptersInBook = count;
		info.chapterTitle = getChapterTitle(info.chapterIndex);
		info.pagePositionInBook = pagePositionInBook;
		info.pagePositionInChapter = chapterPosition - info.chapterIndex;
		info.numberOfPagesInChapter = info.chapterIndex == chapterIndex ? numberOfPagesInChapter
			: (pagesOfChapters != null ? pagesOfChapters[info.chapterIndex] : 0);
		info.pageIndex = (int) (info.pagePositionInChapter * info.numberOfPagesInChapter + 1e-6);
		info.pageIndexInBook = pageIndexInBook(info.chapterIndex, info.pageIndex);
		info.numberOfPagesInBook = getNumberOfPagesInBook();
		info.bookCode = bookCode;
		return info;
	}

	/** The page at a whole-book page index; needs the global pagination's counts. */
	public PageInformation getPageInformationByPageIndex(int pageIndexInBook) {
		if (pagesOfChapters == null) return null;
		int chapter = 0;
		int page = pageIndexInBook;
		while (chapter < pagesOfChapters.length - 1 && page >= pagesOfChapters[chapter]) page -= pagesOfChapters[chapter++];
		double position = pagePositionInBook(chapter, pagesOfChapters[chapter] == 0 ? 0 : (double) page / pagesOfChapters[chapter]);
		return getPageInformation(position);
	}

	public void gotoPageByPosition(double pagePositionInBook) {
		int count = getNumberOfChaptersInBook();
		if (count == 0) return;
		double chapterPosition = pagePositionInBook * count;
		int chapter = Math.min(count - 1, (int) chapterPosition);
		gotoChapterPosition(chapter, chapterPosition - chapter, null);
	}

	void gotoChapterPosition(int chapter, double positionInChapter, String hash) {
		if (chapter != chapterIndex || !isInitialized) {
			loadChapter(chapter, positionInChapter, hash);
			return;
		}
		pendingPosition = positionInChapter;
		pendingHash = hash;
		resolvePendingPage();
		notifyPageMoved();
	}

	public void setStartPositionInBook(double startPositionInBook) {
		startPosition = startPositionInBook;
	}

	public void gotoPageByNavPoint(NavPoint navPoint) {
		if (navPoint == null) return;
		gotoChapterPosition(navPoint.chapterIndex, 0, navPoint.hashLocation);
	}

	public void gotoPageByNavPointIndex(int navPointIndex) {
		NavPoints navPoints = getNavPoints();
		if (navPointIndex < 0 || navPointIndex >= navPoints.getSize()) return;
		gotoPageByNavPoint(navPoints.getNavPoint(navPointIndex));
	}

	public void gotoPageByHighlight(Highlight highlight) {
		gotoChapterPosition(highlight.chapterIndex, highlight.pagePositionInChapter, null);
	}

	public int getStartIndexInPage() {
		return parseInt(evaluate(jsEvaluator, "indexInPage(true)"), -1);
	}

	public int getEndIndexInPage() {
		return parseInt(evaluate(jsEvaluator, "indexInPage(false)"), -1);
	}

	/* ---------------- page turns: taps, slide and curl ---------------- */

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = x;
			touchStartY = y;
			touchStartTime = SystemClock.uptimeMillis();
			stopLongPressTimer();
			longPressTimer = new Timer();
			longPressTimer.schedule(new MessageSendTimerTask(this), 700);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - touchStartX) > 10 || Math.abs(y - touchStartY) > 10) stopLongPressTimer();
			break;
		case MotionEvent.ACTION_UP:
			stopLongPressTimer();
			if (Math.abs(x - touchStartX) <= 10 && Math.abs(y - touchStartY) <= 10
					&& SystemClock.uptimeMillis() - touchStartTime < 700) handleTap(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopLongPressTimer();
			break;
		}
		super.dispatchTouchEvent(event);
		return true;
	}

	void stopLongPressTimer() {
		if (longPressTimer != null) longPressTimer.cancel();
		longPressTimer = null;
	}

	/** The width and height of the bookmark area in the top right corner. */
	int bookmarkAreaSize() {
		return Math.min(getWidth(), getHeight()) / 10;
	}

	void handleTap(MotionEvent event) {
		if (!touchEnabled) return;
		int width = getWidth();
		if (bookmarkListener != null && touchStartX > width - bookmarkAreaSize() && touchStartY < bookmarkAreaSize()) {
			delayedPoster.post(new BookmarkHitTask(this, currentPageInformation, false));
			return;
		}
		if (touchStartX < width / 5 || touchStartX > (int) (width * 0.8f)) {
			edgeTapListener.onTouch(this, event);
		} else if (clickListener != null) {
			delayedPoster.post(new ReaderClickTask(this));
		}
	}

	void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	void turnPageLeft() {
		if (isRTL()) turnNext();
		else turnPrev();
	}

	void turnPageRight() {
		if (isRTL()) turnPrev();
		else turnNext();
	}

	private void turnNext() {
		if (isSliding || curlDragging || isReloading) return;
		if (pageTransition == PageTransition.Slide && pageIndex + 1 < numberOfPagesInChapter) {
			isSliding = true;
			delayedPoster.post(new SlideToNextStep1Task(this));
		} else if (pageTransition == PageTransition.Curl && pageIndex + 1 < numberOfPagesInChapter) {
			startCurl(true);
		} else {
			moveNextPage();
		}
	}

	private void turnPrev() {
		if (isSliding || curlDragging || isReloading) return;
		if (pageTransition == PageTransition.Slide && pageIndex > 0) {
			isSliding = true;
			delayedPoster.post(new SlideToPrevStep1Task(this));
		} else if (pageTransition == PageTransition.Curl && pageIndex > 0) {
			startCurl(false);
		} else {
			movePrevPage();
		}
	}

	/** A curl turn: a drag from the edge on curlView, released by SlideToNext/PrevStartTask. */
	private void startCurl(boolean next) {
		stopBringTask();
		curlDragging = true;
		curlView.isDragging = true;
		curlView.setVisibility(View.VISIBLE);
		bringChildToFront(curlView);
		curlView.autoCurling = true;
		curlDragX = (int) (getWidth() * 0.2f);
		int x = next ? getWidth() - curlDragX : curlDragX;
		curlView.handleTouchEvent(makeMotionEvent(x, getHeight() / 3, MotionEvent.ACTION_DOWN));
		delayedPoster.postDelayed(next ? new SlideToNextStartTask(this) : new SlideToPrevStartTask(this), 80);
	}

	void sendTouchUp(int x, int y) {
		curlView.handleTouchEvent(makeMotionEvent(x, y, MotionEvent.ACTION_UP));
	}

	public MotionEvent makeMotionEvent(int x, int y, int action) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Offsets the shown page by dx (CSS pixels) while a slide runs. */
	void systemMovePageByDelta(int dx) {
		mainWebView.loadUrl("javascript:slideTo(" + pageIndex + "," + dx + ")");
	}

	@Override
	public void movedToNext() {
		curlView.autoCurling = false;
		moveNextPage();
		startBringTask();
	}

	@Override
	public void movedToPrev() {
		curlView.autoCurling = false;
		movePrevPage();
		startBringTask();
	}

	@Override
	public void moveCancelled() {
		curlDragging = false;
		startBringTask();
	}

	@Override
	public boolean curlAvailable(boolean toLeft) {
		return true;
	}

	@Override
	public void moveDone() {
	}

	void startBringTask() {
		stopBringTask();
		bringStopped = false;
		bringTimer = new Timer();
		bringTimer.schedule(new AutoHideTimerTask(this), 300, 300);
	}

	void stopBringTask() {
		if (bringTimer != null) bringTimer.cancel();
		bringTimer = null;
	}

	void bringWebViewToFront() {
		if (curlView != null) curlView.setVisibility(View.INVISIBLE);
	}

	/** Takes the shown page into pageCache as curl page pageIndex+1 (curl pages 0 and last are the neighbour chapters). */
	void updateCurlPages() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			delayedPoster.post(this::updateCurlPages);
			return;
		}
		if (pageTransition != PageTransition.Curl || getWidth() == 0 || getHeight() == 0) return;
		Bitmap page = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		page.eraseColor(backgroundColor);
		mainWebView.draw(new android.graphics.Canvas(page));
		pageCache.put(pageIndex + 1, page);
		curlView.setCurrentIndex(pageIndex + 1);
	}

	/** Takes the page again once the web view has drawn it. */
	void startSyncTask() {
		stopSyncTask();
		syncStopped = false;
		syncTimer = new Timer();
		syncTimer.schedule(new FinishSyncTask(this), 300, 300);
	}

	void stopSyncTask() {
		if (syncTimer != null) syncTimer.cancel();
		syncTimer = null;
	}

	Bitmap getFrontBitmapByCurlIndex(int index) {
		return pageCache.get(index);
	}

	/** No back image is taken: CurlPageProvider shows the front tinted, or the background. */
	Bitmap getBackBitmapByCurlIndex(int index) {
		return null;
	}

	boolean isDoublePaged() {
		return doublePagedForLandscape && getWidth() > getHeight();
	}

	void changeState(State newState) {
		state = newState;
		if (stateListener != null) delayedPoster.post(new StateChangedTask(this, newState));
	}

	void enableHardwareLayer() {
		mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	void updateLayerType() {
		mainWebView.setLayerType(pageTransition == PageTransition.Curl ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
	}

	public void setPageTransition(PageTransition pageTransition) {
		this.pageTransition = pageTransition;
	}

	public void setCurlQuality(double curlQuality) {
		this.curlQuality = curlQuality;
	}

	public void setFingerTractionForSlide(boolean fingerTraction) {
		this.fingerTraction = fingerTraction;
	}

	public boolean isFingerTraction() {
		return fingerTraction;
	}

	public void setNavigationAreaWidthRatio(float ratio) {
		navigationAreaWidthRatio = ratio;
	}

	public void setDoublePagedForLandscape(boolean mode) {
		doublePagedForLandscape = mode;
	}

	public void setPagesStackImage(Bitmap image) {
		stackImage = image;
	}

	public void setPagesCenterImage(Bitmap image) {
		centerImage = image;
	}

	/* ---------------- links and taps in the page ---------------- */

	/** Routes a link the page reports (systemevent:link?type=..&src=..) or navigates to. */
	void handleLink(String url) {
		if (url == null) return;
		if (url.startsWith("systemevent:link")) {
			String type = getParameter(url, "type");
			String src = getParameter(url, "src");
			if (clickListener == null || src == null) return;
			if ("image".equals(type)) delayedPoster.post(new ImageClickTask(this, src));
			else if ("audio".equals(type)) delayedPoster.post(new AudioClickTask(this, src));
			else if ("video".equals(type)) delayedPoster.post(new VideoClickTask(this, src));
			else if ("iframe".equals(type)) delayedPoster.post(new IFrameClickTask(this, src));
			return;
		}
		int x = convertX(touchStartX);
		int y = convertY(touchStartY);
		if (clickListener != null && clickListener.ignoreLink(x, y, url)) return;
		String base = "http://localhost:" + port + "/";
		if (!url.startsWith(base)) {
			if (clickListener != null) delayedPoster.post(new LinkClickTask(this, url));
			return;
		}
		int hashAt = url.indexOf('#');
		String path = hashAt < 0 ? url : url.substring(0, hashAt);
		String hash = hashAt < 0 ? null : url.substring(hashAt + 1);
		for (int i = 0; i < book.spine.size(); i++) {
			if (samePath(((SpineItem) book.spine.get(i)).path, path)) {
				if (clickListener != null) delayedPoster.post(new LinkClickTask(this, url));
				linkNavigating = i != chapterIndex;
				gotoChapterPosition(i, 0, hash);
				return;
			}
		}
		for (int i = 0; i < book.spineForLinearNo.size(); i++) {
			SpineItem item = (SpineItem) book.spineForLinearNo.get(i);
			if (samePath(item.path, path)) {
				if (clickListener != null) delayedPoster.post(new LinearNoLinkClickTask(this, item));
				return;
			}
		}
		if (clickListener != null) delayedPoster.post(new LinkClickFallbackTask(this, url.substring(base.length() - 1)));
	}

	private boolean samePath(String a, String b) {
		return Uri.decode(a).equals(Uri.decode(b));
	}

	int convertX(int x) {
		return x;
	}

	int convertY(int y) {
		return y;
	}

	public int getOSVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	void logDebug(String message) {
		Setting.debug(message);
	}

	public void debug0(String log) { logDebug(log); }
	public void debug1(String log) { logDebug(log); }
	public void debug2(String log) { logDebug(log); }
	public void debug3(String log) { logDebug(log); }
	public void debug4(String log) { logDebug(log); }
	public void debug5(String log) { logDebug(log); }

	/* ---------------- look ---------------- */

	/** The CSS of the page: one column a page, the font, spacing, colours and gaps. */
	String makeStyle() {
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (getWidth() / density);
		int height = (int) (getHeight() / density);
		pageFactor = width;
		int hGap = (int) (width * horizontalGapRatio);
		int vGap = (int) (height * verticalGapRatio);
		StringBuilder css = new StringBuilder();
		css.append("html{margin:0;padding:0;height:").append(height).append("px;column-width:").append(width)
			.append("px;-webkit-column-width:").append(width).append("px;column-gap:0;-webkit-column-gap:0;")
			.append("background:").append(cssColor(backgroundColor)).append(";}");
		css.append("body{margin:0;padding:").append(vGap).append("px ").append(hGap).append("px;box-sizing:border-box;height:")
			.append(height).append("px;color:").append(cssColor(foregroundColor)).append(";background:").append(cssColor(backgroundColor)).append(";");
		if (fontName.length() != 0) css.append("font-family:\"").append(fontFace()).append("\" !important;");
		css.append("font-size:").append(fontSize).append("%;");
		if (lineSpacing > 0) css.append("line-height:").append(lineSpacing).append("%;");
		css.append("}img{max-width:100%;max-height:").append(height - 2 * vGap).append("px;}");
		return css.toString();
	}

	String cssColor(int color) {
		return String.format("#%06x", color & 0xffffff);
	}

	/** The face of a font name; "Face!!!/fonts/file.ttf" names a face and its file. */
	String fontFace() {
		int at = fontName.indexOf("!!!");
		return at < 0 ? fontName : fontName.substring(0, at);
	}

	/** Adds the @font-face of a font given with its file, served from the book's base directory. */
	String customFontScript() {
		int at = fontName.indexOf("!!!");
		if (at < 0) return "";
		String face = "@font-face{font-family:\"" + fontFace() + "\";src:url(\"http://localhost:" + port + fontName.substring(at + 3) + "\");}";
		return "(function(){var s=document.getElementById('skyFont');if(!s){s=document.createElement('style');s.id='skyFont';"
			+ "document.head.appendChild(s);}s.textContent='" + face + "';})();";
	}

	public void setFontName(String fontName) {
		this.fontName = fontName == null ? "" : fontName;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setFont(String fontName, int fontSize) {
		setFontName(fontName);
		setFontSize(fontSize);
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		super.setBackgroundColor(color);
	}

	public void setForegroundColor(int color) {
		foregroundColor = color;
	}

	public void changeFontName(String fontName) {
		setFontName(fontName);
		relayoutMainPage();
	}

	public void changeFontSize(int fontSize) {
		setFontSize(fontSize);
		relayoutMainPage();
	}

	public void changeLineSpacing(int lineSpacing) {
		setLineSpacing(lineSpacing);
		relayoutMainPage();
	}

	public void changeFont(String fontName, int fontSize) {
		setFont(fontName, fontSize);
		relayoutMainPage();
	}

	public void changeFont(String fontName, int fontSize, int lineSpacing) {
		setFont(fontName, fontSize);
		setLineSpacing(lineSpacing);
		relayoutMainPage();
	}

	public void changeBackgroundColor(int color) {
		setBackgroundColor(color);
		relayoutMainPage();
	}

	public void changeForegroundColor(int color) {
		setForegroundColor(color);
		relayoutMainPage();
	}

	public void setHorizontalGapRatio(double ratio) {
		horizontalGapRatio = ratio;
	}

	public void setVerticalGapRatio(double ratio) {
		verticalGapRatio = ratio;
	}

	public void setBackgroundForLandscape(Bitmap background, Rect leftRect, Rect rightRect) {
		landscapeBackground = background;
		landscapeRects = new Rect[] { leftRect, rightRect };
	}

	public void setBackgroundForPortrait(Bitmap background, Rect leftRect, Rect rightRect) {
		portraitBackground = background;
		portraitRects = new Rect[] { leftRect, rightRect };
	}

	void updateBackgroundImage() {
		Bitmap background = getWidth() > getHeight() ? landscapeBackground : portraitBackground;
		if (background != null) setBackground(new BitmapDrawable(getResources(), background));
	}

	public void setSelectorColor(int color) {
		selectorColor = color;
	}

	public void setSelectionColor(int color) {
		selectionColor = color;
	}

	public void repaint() {
		delayedPoster.post(new InvalidateAllLayersTask(this));
	}

	public void repaintAll() {
		delayedPoster.post(new MainViewInvalidateTask(this));
		postInvalidate();
	}

	Rect getPageRect() {
		return new Rect(0, 0, getWidth(), getHeight());
	}

	void placeView(View view, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		view.setLayoutParams(params);
	}

	void applyResizeLayout(boolean recount) {
		delayedPoster.post(new MainViewRefreshTask(this));
		if (recount) relayoutMainPage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		sizeChangeListener.onLayoutChanged(w, h);
		delayedPoster.postDelayed(new RecalcDelayTask(this), recalcDelay);
		if (oldw != 0 && isInitialized) {
			orientationChanged = (w > h) != (oldw > oldh);
			rotationPending = orientationChanged;
			delayedPoster.post(new ReaderResumeTask(this));
		}
	}

	public void setImmersiveMode(boolean immersiveMode) {
		this.immersiveMode = immersiveMode;
		if (getContext() instanceof Activity) {
			View decor = ((Activity) getContext()).getWindow().getDecorView();
			decor.setSystemUiVisibility(immersiveMode ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	/* ---------------- listeners and settings ---------------- */

	public void setContentListener(ContentListener listener) { contentListener = listener; }
	public void setClickListener(ClickListener listener) { clickListener = listener; }
	public void setHighlightListener(HighlightListener listener) { highlightListener = listener; }
	public void setSelectionListener(SelectionListener listener) { selectionListener = listener; }
	public void setSearchListener(SearchListener listener) { searchListener = listener; }
	public void setStateListener(StateListener listener) { stateListener = listener; }
	public void setPagingListener(PagingListener listener) { pagingListener = listener; }
	public void setPageMovedListener(PageMovedListener listener) { pageMovedListener = listener; }
	public void setBookmarkListener(BookmarkListener listener) { bookmarkListener = listener; }
	public void setMediaOverlayListener(MediaOverlayListener listener) { mediaOverlayListener = listener; }
	public void setVideoListener(VideoListener listener) { videoListener = listener; }

	/* ---------------- scripts ---------------- */

	/** Runs script in the shown chapter and returns its answer, or null when none came in time. */
	public String execute(String script) {
		return evaluate(jsEvaluator, script);
	}

	String evaluate(Object caller, String script) {
		CountDownLatch wait;
		if (caller == jsPagingCaller) {
			jsPagingCaller.execute(script);
			wait = latchForPaging;
		} else if (caller == jsSearchCaller) {
			jsSearchCaller.execute(script);
			wait = latchForSearch;
		} else {
			jsEvaluator.execute(script);
			wait = latch;
		}
		try {
			if (!wait.await(jsTimeout, TimeUnit.MILLISECONDS)) return null;
		} catch (InterruptedException e) {
			return null;
		}
		if (caller == jsPagingCaller) return jsPagingCaller.result;
		if (caller == jsSearchCaller) return jsSearchCaller.result;
		return jsEvaluator.result;
	}

	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static String getParameter(String url, String name) {
		int query = url.indexOf('?');
		if (query < 0) return null;
		for (String pair : url.substring(query + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) return Uri.decode(pair.substring(eq + 1));
		}
		return null;
	}

	static int parseIntParameter(String url, String name, int fallback) {
		return parseInt(getParameter(url, name), fallback);
	}

	/* ---------------- global pagination ---------------- */

	public void setGlobalPagination(boolean globalPagination) {
		this.globalPagination = globalPagination;
	}

	public boolean isGlobalPagination() {
		return globalPagination;
	}

	public PagingInformation makePagingInformation(int chapter) {
		PagingInformation info = new PagingInformation();
		info.bookCode = bookCode;
		info.chapterIndex = chapter;
		info.numberOfPagesInChapter = pagesOfChapters != null && chapter < pagesOfChapters.length ? pagesOfChapters[chapter] : 0;
		info.fontName = fontName;
		info.fontSize = fontSize;
		info.lineSpacing = lineSpacing;
		info.width = getWidth();
		info.height = getHeight();
		info.isPortrait = getWidth() <= getHeight();
		info.isDoublePagedForLandscape = doublePagedForLandscape;
		return info;
	}

	/**
	 * After a chapter loads with global pagination on: counts every chapter's pages in frontWebView,
	 * one after another (SequentialFlipTask, DeferredLoadTask), unless they are counted already.
	 */
	void checkChapterPagination() {
		int count = getNumberOfChaptersInBook();
		if (pagesOfChapters != null && pagesOfChapters.length == count && pagedWidth == getWidth() && pagedHeight == getHeight()
				&& pagedStyle.equals(makeStyle())) return;
		pagesOfChapters = new int[count];
		pagedWidth = getWidth();
		pagedHeight = getHeight();
		pagedStyle = makeStyle();
		chaptersWithoutPages.clear();
		for (int i = 0; i < count; i++) chaptersWithoutPages.add(i);
		pagingCounter = 0;
		waitingPaged = false;
		isPagingInProgress = true;
		lockRotation();
		if (pagingTimer != null) pagingTimer.cancel();
		stopPagingTimer();
		pagingTimer = new Timer();
		pagingTimer.schedule(new SequentialFlipTask(this), 10, 50);
	}

	/** A chapter has loaded in frontWebView: lay it out as the shown one and let its script count. */
	void applyLegacyScript() {
		frontWebView.loadUrl("javascript:" + PAGING_SCRIPT + "applyStyle('" + pagedStyle + "');" + customFontScript() + "reportPaging();");
	}

	/** systemevent:pagingEnd?pages=N from frontWebView: the counted chapter's pages, confirmed through its GJI bridge. */
	void onPagingEvent(String url) {
		if (!url.contains("pagingEnd") || !isPagingInProgress) return;
		int reported = parseIntParameter(url, "pages", 0);
		delayedPoster.post(() -> {
			int count = parseInt(evaluate(jsPagingCaller, "pageCount()+''"), -1);
			int chapter = pagingProgress;
			pagesOfChapters[chapter] = Math.max(1, count < 1 ? reported : count);
			if (pagingListener != null) delayedPoster.post(new PagedNotifyTask(this, makePagingInformation(chapter)));
			waitingPaged = false;
		});
	}

	/** The shown chapter's own count stands; the page information gets the whole-book numbers. */
	void recalcPageNumbersInBook() {
		if (pagesOfChapters != null && chapterIndex < pagesOfChapters.length) pagesOfChapters[chapterIndex] = numberOfPagesInChapter;
		isPagingInProgress = false;
		currentPageInformation = makePageInformation();
	}

	/** Every chapter is queued: AutoPageTurnTask finishes once the last one is counted. */
	void stopPagingTask() {
		if (pagingTimer != null) {
			pagingTimer.cancel();
			pagingTimer = null;
			if (isPagingInProgress) {
				stopPagingTimer();
				autoTurnTimer = new Timer();
				autoTurnTimer.schedule(new AutoPageTurnTask(this), 10, 50);
			}
		}
	}

	void stopPagingTimer() {
		if (autoTurnTimer != null) autoTurnTimer.cancel();
		autoTurnTimer = null;
	}

	void sendStatistics() {
	}

	/* ---------------- search ---------------- */

	public void searchKey(String key) {
	}

	public void searchMore() {
	}

	public void pauseSearch() {
		searchPaused = true;
	}

	public void stopSearch() {
	}

	void applyScriptAndMeasure() {
	}

	void processSearchResults() {
	}

	public void gotoPageBySearchResult(SearchResult searchResult) {
		gotoChapterPosition(searchResult.chapterIndex, searchResult.pagePositionInChapter, null);
	}

	public void gotoPageBySearchResult(SearchResult searchResult, ArrayList codes) {
		gotoPageBySearchResult(searchResult);
	}

	public void gotoPageBySearchResult(SearchResult searchResult, int currentHighlightIndex) {
		gotoPageBySearchResult(searchResult);
	}

	public void gotoPageBySearchResult(SearchResult searchResult, ArrayList codes, int currentHighlightIndex) {
		gotoPageBySearchResult(searchResult);
	}

	public boolean areHighlighsForSearchResultsDisplayed() {
		return !searchHighlights.isEmpty();
	}

	public void clearHighlightsForSearchResults() {
		searchHighlights.clear();
	}

	/* ---------------- selection, highlights and nodes ---------------- */

	void processLongClick() {
	}

	public void markSelection(int rgba, String comment) {
	}

	public void deleteHighlight(Highlight highlight) {
	}

	public void changeHighlightColor(Highlight highlight, int color) {
	}

	public void changeHighlightNote(Highlight highlight, String note) {
	}

	public Rect getStartRect(Highlight highlight) {
		return null;
	}

	public Rect getEndRect(Highlight highlight) {
		return null;
	}

	public void useDOMForHighlight(boolean mode) {
		domHighlight = mode;
	}

	public String getNodeName(int x, int y) {
		return null;
	}

	public String getNodeText(int x, int y) {
		return null;
	}

	public String getNodeSource(int x, int y) {
		return null;
	}

	public String getNodeTextByUniqueIndex(int uniqueIndex) {
		return null;
	}

	public String getNodeNameByUniqueIndex(int uniqueIndex) {
		return null;
	}

	/* ---------------- media overlay ---------------- */

	void calcParallelPages() {
	}

	public boolean isMediaOverlayAvailable() {
		return hasMediaOverlay;
	}

	public void playFirstParallelInPage() {
		mediaOverlayPlayer.playFirstParallel();
	}

	public void pausePlayingParallel() {
		mediaOverlayPlayer.pausePlayingParallel();
	}

	public void stopPlayingParallel() {
		mediaOverlayPlayer.stopPlayingParallel();
	}

	public void playParallel(Parallel parallel) {
		mediaOverlayPlayer.playParallel(parallel);
	}

	public void playParallelByIndex(int parallelIndex) {
		mediaOverlayPlayer.playParallelByIndex(parallelIndex);
	}

	public Parallel getParallelByIndex(int parallelIndex) {
		return mediaOverlayPlayer.getParallel(parallelIndex);
	}

	public int parallelCountInChapter() {
		return mediaOverlayPlayer.getParallelCount();
	}

	public void playNextParallel() {
		mediaOverlayPlayer.playNextParallel();
	}

	public void playPrevParallel() {
		mediaOverlayPlayer.playPrevParallel();
	}

	public void resumePlayingParallel() {
		mediaOverlayPlayer.resumePlayingParallel();
	}

	public boolean isPlayingPaused() {
		return mediaOverlayPlayer.isPlayingPaused();
	}

	public boolean isPlayingStarted() {
		return mediaOverlayPlayer.isPlayingStarted();
	}

	public void changeElementColor(String name, String color) {
	}

	public void restoreElementColor() {
	}

	public void setSequenceBasedForMediaOverlay(boolean mode) {
		sequenceBased = mode;
		mediaOverlayPlayer.setSequenceBased(mode);
	}

	@Override
	public void makeParallels(ArrayList list) {
	}

	@Override
	public int getPageIndexForMediaOverlay() {
		return pageIndex;
	}

	@Override
	public void onParallelStart(Parallel parallel) {
		if (mediaOverlayListener != null) mediaOverlayListener.onParallelStarted(parallel);
	}

	@Override
	public void onParallelCompleted(Parallel parallel) {
		if (mediaOverlayListener != null) mediaOverlayListener.onParallelEnded(parallel);
	}

	@Override
	public void onParallelsCompleted() {
		if (mediaOverlayListener != null) mediaOverlayListener.onParallelsEnded();
	}

	/* ---------------- rotation, licence, version ---------------- */

	public void setRotationLocked(boolean locked) {
		rotationLocked = locked;
		if (locked) lockRotation();
		else unlockRotation();
	}

	public void lockRotation() {
		if (!(getContext() instanceof Activity)) return;
		Activity activity = (Activity) getContext();
		savedOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public void unlockRotation() {
		if (getContext() instanceof Activity)
			((Activity) getContext()).setRequestedOrientation(savedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED
				? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : savedOrientation);
	}

	public void setLicenseKey(String key) {
		licenseKey = key;
	}

	public boolean isLicensed() {
		return false;
	}

	public String getVersion() {
		return Setting.getVersion();
	}
}
