/*
 * A RelativeLayout that shows a reflowable book chapter by chapter in mainWebView. On its first
 * sized layout, startInit starts an EpubHttpServer on port, parses the Book and loads the start
 * position. A chapter loads through loadChapter and loadUrlHidden; once the page is in,
 * postProcessChapter injects PAGING_SCRIPT with the CSS from makeStyle, and the script's
 * systemevent:pagingEnd report reaches processSystemEvent, which counts, places and shows the
 * page. Java asks the page questions through evaluate, which runs a script on one of three bridges
 * and blocks on that bridge's latch for at most jsTimeout ms. pagingWebView and searchWebView run
 * the same script on other chapters, one at a time, for whole-book page counts and search, driven
 * by Timers and by tasks posted to delayedPoster.
 */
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
import android.os.Message;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reflowable reader: shows one chapter at a time in mainWebView, laid out in CSS columns by the
 * script it injects, one column a page. pagingWebView counts the pages of other chapters for the
 * global pagination and searchWebView runs the search. The chapters come from its own EpubHttpServer.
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
	SkyWebView pagingWebView;
	SkyWebView searchWebView;
	RelativeLayout pageLayout;
	View customView;
	View fullscreenView;
	WebChromeClient.CustomViewCallback customViewCallback;
	ImageView coverImage;
	OverlayView selectionOverlay;
	OverlayView highlightOverlay;
	CurlView curlView;
	/**
	 * Page snapshots keyed by curl index; updateCurlPages stores the shown page at pageIndex + 1.
	 */
	PageBitmapCache pageCache = new PageBitmapCache();
	JsEvaluator jsEvaluator;
	JsPagingCaller jsPagingCaller;
	JsSearchCaller jsSearchCaller;
	SizeChangeListener sizeChangeListener;
	EdgeTapTouchListener edgeTapListener;
	MediaOverlayPlayer mediaOverlayPlayer;

	Handler bringHandler;
	Handler longPressHandler;
	Handler delayedPoster;
	Runnable pagingLoadRunnable;
	Runnable pagingFinishedRunnable;
	/**
	 * One latch for each bridge; evaluate reads the field right after calling that bridge's
	 * execute and waits on it. volatile so the latest latch is seen across threads.
	 */
	volatile CountDownLatch latch;
	volatile CountDownLatch latchForPaging;
	volatile CountDownLatch latchForSearch;
	/** How long a Java wait on a script's answer lasts at most, in ms. */
	int jsTimeout = 1500;
	Timer pagingTimer;
	Timer finishWaitTimer;
	Timer syncTimer;
	Timer bringTimer;
	Timer longPressTimer;

	/**
	 * 0-based page within the shown chapter, kept in 0 to numberOfPagesInChapter - 1 by every
	 * setter here.
	 */
	int pageIndex;
	int chapterIndex;
	int numberOfPagesInChapter;
	/**
	 * The count sent with pagingEnd, used when a live pageCount() answer does not come.
	 */
	int reportedPageCount;
	PageInformation currentPageInformation;
	/**
	 * The page to show once the chapter's count is in: a hash wins over a position, and a position
	 * of -1 means none. resolvePendingPage uses them and then resets them.
	 */
	int pendingChapter;
	double pendingPosition = -1;
	String pendingHash;
	double startPosition;
	/**
	 * The chapter pagingWebView is counting now; onPagingEvent stores its count under this index.
	 */
	int pagingChapter;
	int pagingCounter;
	/**
	 * Chapter indexes still to count, all of them queued when a count starts.
	 */
	ArrayList chaptersWithoutPages = new ArrayList();
	/**
	 * Pages of each chapter; null until the first global count, and not to be read while
	 * isPagingInProgress.
	 */
	int[] pagesOfChapters;
	/**
	 * Size and style the counts were taken with; checkChapterPagination counts again when any of
	 * them differs.
	 */
	int pagedWidth;
	int pagedHeight;
	String pagedStyle = "";

	boolean isInitialized;
	boolean isInitLoading;
	boolean isReloading;
	boolean pageLoading;
	/**
	 * Cleared by onPagingEvent once a chapter's count is stored.
	 */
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
	boolean fingerTraction;
	boolean doublePagedForLandscape;

	PageTransition pageTransition = PageTransition.None;
	State state = State.NORMAL;
	int backgroundColor = 0xffffffff;
	int foregroundColor = 0xff000000;
	int pageWidth;
	int curlDragX;
	int minDelay = 100;
	int extraDelay = 1000;
	/**
	 * Milliseconds onSizeChanged waits before updating the background image.
	 */
	int recalcDelay = 500;
	int touchStartX;
	int touchStartY;
	long touchStartTime;
	boolean longPressDone;
	String lastUrl;

	/**
	 * Empty keeps the book's own font; "Face!!!/path" also names a font file on the local server.
	 */
	String fontName = "";
	int fontSize = 100;
	/**
	 * A percentage of line-height; zero or below leaves the book's spacing.
	 */
	int lineSpacing = -1;
	/**
	 * Page margins as fractions of the view width and height, in CSS pixels.
	 */
	double horizontalGapRatio = 0.04;
	double verticalGapRatio = 0.04;
	Bitmap landscapeBackground;
	Bitmap portraitBackground;
	int selectionColor = 0x400000ff;
	String licenseKey;
	boolean licenseChecked;
	boolean licensed;
	/**
	 * The orientation request in force before lockRotation, restored by unlockRotation.
	 */
	int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	ArrayList highlights = new ArrayList();
	ArrayList searchHighlights = new ArrayList();
	String searchKey;
	int searchChapter;
	boolean searchPaused;
	int searchCount;
	ArrayList searchHits = new ArrayList();
	/**
	 * Index into searchHighlights painted as the current hit; -1 for none.
	 */
	int currentSearchHighlight = -1;
	Highlight currentSelection;
	ArrayList parallels = new ArrayList();
	/**
	 * The shown chapter's media overlay, or null when it has none or its parse failed.
	 */
	ParallelGroup chapterOverlay;

	/** The script every chapter gets: column layout, page count and position, tap reports. */
	static final String PAGING_SCRIPT =
		// the pages run to the one that holds the body's last column, also a spread's lone left one
		"window.pageCount=function(){var r=document.createRange();r.selectNodeContents(document.body);" +
		"return Math.max(1,Math.floor((r.getBoundingClientRect().right+window.scrollX-1)/window.innerWidth)+1);};" +
		// the columns end a gap short of the last page's edge: a mark after the body lets the page scroll there in full
		"window.fitPages=function(){var s=document.getElementById('skyEnd');if(!s){s=document.createElement('div');s.id='skyEnd';" +
		"s.style.cssText='position:absolute;top:0;width:1px;height:1px;pointer-events:none';document.documentElement.appendChild(s);}" +
		"s.style.left=(pageCount()*window.innerWidth-1)+'px';};" +
		"window.gotoPage=function(i){fitPages();window.scrollTo(i*window.innerWidth,0);};" +
		"window.slideTo=function(i,dx){fitPages();window.scrollTo(i*window.innerWidth+dx,0);};" +
		"window.pageOfElement=function(e){if(!e)return 0;return Math.floor((e.getBoundingClientRect().left+window.scrollX)/window.innerWidth);};" +
		"window.pageOfId=function(id){return pageOfElement(document.getElementById(id));};" +
		"window.pagesOfIds=function(ids){return ids.split(',').map(pageOfId).join(',');};" +
		"window.applyStyle=function(css,id){id=id||'skyStyle';var s=document.getElementById(id);if(!s){s=document.createElement('style');" +
		"s.id=id;document.head.appendChild(s);}s.textContent=css;};" +
		"window.reportPaging=function(){location.href='systemevent:pagingEnd?pages='+pageCount();};" +
		// elements are named by their index in the body, text positions by the offset in their text;
		// what the script adds to head or after the body shifts no number
		"window.allElements=function(){return document.querySelectorAll('body,body *');};" +
		"window.uniqueIndex=function(e){return Array.prototype.indexOf.call(allElements(),e);};" +
		"window.textPoint=function(e,o){var w=document.createTreeWalker(e,NodeFilter.SHOW_TEXT,null,false),n;" +
		"while(n=w.nextNode()){if(o<=n.length)return [n,o];o-=n.length;}return [e,e.childNodes.length];};" +
		"window.offsetIn=function(e,node,o){if(node.nodeType!=3)return 0;var w=document.createTreeWalker(e,NodeFilter.SHOW_TEXT,null,false),n,s=0;" +
		"while(n=w.nextNode()){if(n==node)return s+o;s+=n.length;}return s;};" +
		"window.rangeOf=function(si,so,ei,eo){var r=document.createRange(),a=textPoint(allElements()[si],so),b=textPoint(allElements()[ei],eo);" +
		"r.setStart(a[0],a[1]);r.setEnd(b[0],b[1]);return r;};" +
		"window.rectOf=function(q){return [Math.round(q.left),Math.round(q.top),Math.round(q.right),Math.round(q.bottom)];};" +
		"window.describeRange=function(r){var sp=r.startContainer.nodeType==3?r.startContainer.parentNode:r.startContainer," +
		"ep=r.endContainer.nodeType==3?r.endContainer.parentNode:r.endContainer,q=r.getClientRects(),f=q.length?q[0]:r.getBoundingClientRect()," +
		"l=q.length?q[q.length-1]:f;return {si:uniqueIndex(sp),so:offsetIn(sp,r.startContainer,r.startOffset),ei:uniqueIndex(ep)," +
		"eo:offsetIn(ep,r.endContainer,r.endOffset),text:r.toString(),sr:rectOf(f),er:rectOf(l)," +
		"page:Math.floor((f.left+window.scrollX)/window.innerWidth)};};" +
		"window.selectWordAt=function(x,y){var r=document.caretRangeFromPoint(x,y);if(!r||r.startContainer.nodeType!=3)return '';" +
		"var t=r.startContainer.data,s=r.startOffset,e=s;while(s>0&&/\\S/.test(t[s-1]))s--;while(e<t.length&&/\\S/.test(t[e]))e++;" +
		"if(s==e)return '';r.setStart(r.startContainer,s);r.setEnd(r.startContainer,e);return JSON.stringify(describeRange(r));};" +
		// highlights are painted with the CSS Custom Highlight API, which leaves the elements as they are
		"window.paintHighlights=function(prefix,list){if(!window.CSS||!CSS.highlights)return;var css='';" +
		"Array.from(CSS.highlights.keys()).forEach(function(k){if(k.indexOf(prefix)==0)CSS.highlights.delete(k);});" +
		"list.forEach(function(a,i){CSS.highlights.set(prefix+i,new Highlight(rangeOf(a[0],a[1],a[2],a[3])));" +
		"css+='::highlight('+prefix+i+'){background-color:'+a[4]+'}';});applyStyle(css,prefix);};" +
		"window.highlightAt=function(x,y,list){for(var i=0;i<list.length;i++){var q=rangeOf(list[i][0],list[i][1],list[i][2],list[i][3]).getClientRects();" +
		"if(!q.length)continue;var l=q[q.length-1];if(list[i][5]&&x>=l.right&&x<=l.right+24&&y>=l.top&&y<=l.bottom)" +
		"return JSON.stringify({index:i,icon:true,sr:rectOf(q[0]),er:rectOf(l)});" +
		"for(var j=0;j<q.length;j++){if(x>=q[j].left&&x<=q[j].right&&y>=q[j].top&&y<=q[j].bottom)" +
		"return JSON.stringify({index:i,icon:false,sr:rectOf(q[0]),er:rectOf(l)});}}return '';};" +
		"window.rectsOf=function(si,so,ei,eo){var q=rangeOf(si,so,ei,eo).getClientRects();return JSON.stringify([rectOf(q[0]),rectOf(q[q.length-1])]);};" +
		"window.nodeAt=function(x,y){return document.elementFromPoint(x,y)||document.body;};" +
		"window.indexInPage=function(first){var a=allElements(),w=window.innerWidth,res=-1;for(var i=0;i<a.length;i++){" +
		"var q=a[i].getBoundingClientRect();if(q.width>0&&q.right>0&&q.left<w){res=i;if(first)break;}}return res;};" +
		"window.searchText=function(key){var k=key.toLowerCase(),out=[],w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false),n;" +
		"while(n=w.nextNode()){var t=n.data.toLowerCase(),i=t.indexOf(k);while(i>=0){var r=document.createRange();r.setStart(n,i);r.setEnd(n,i+k.length);" +
		"var d=describeRange(r);d.text=n.data.substring(Math.max(0,i-20),i+k.length+20);out.push(d);i=t.indexOf(k,i+k.length);}}" +
		"return JSON.stringify({pages:pageCount(),hits:out});};" +
		"window.setElementColor=function(id,color){restoreElementColor();var e=document.getElementById(id);if(!e)return;" +
		"window.skyColored=[e,e.style.backgroundColor];e.style.backgroundColor=color;};" +
		"window.restoreElementColor=function(){if(window.skyColored){window.skyColored[0].style.backgroundColor=window.skyColored[1];window.skyColored=null;}};" +
		"if(!window.skyTaps){window.skyTaps=true;document.addEventListener('click',function(e){var t=e.target;" +
		"while(t&&t.tagName){var n=t.tagName.toLowerCase();" +
		"if(n=='img'||n=='audio'||n=='video'||n=='iframe'){e.preventDefault();" +
		"location.href='systemevent:link?type='+(n=='img'?'image':n)+'&src='+encodeURIComponent(t.src||t.currentSrc||'');return;}" +
		"if(n=='a')return;t=t.parentNode;}},true);}";

	public BookView(Context context) {
		// Without a port, the one from Setting is used.
		this(context, Setting.getPort2());
	}

	public BookView(Context context, int port) {
		super(context);
		this.port = port;
		initViews();
	}

	/**
	 * JavaScript is on because paging, search and highlights all run through PAGING_SCRIPT; the
	 * scroll bars are off since pages are reached by scrolling sideways.
	 */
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
		// Allows network access on the thread that builds the view, which is also the thread
		// startInit's parse runs on, with the server's port.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		// Only message 1 is acted on; every message is reported as handled.
		bringHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) bringWebViewToFront();
				return true;
			}
		});
		longPressHandler = new LongPressMessageHandler(this);
		delayedPoster = new Handler(Looper.getMainLooper());
		pagingLoadRunnable = new DeferredLoadTask(this);
		pagingFinishedRunnable = new PagingFinishedTask(this);
		ViewGroup.LayoutParams full = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Children are added bottom to top, so later ones draw over earlier ones: paging and
		// search web views, the page, curlView, the highlight and selection overlays, and the
		// cover image on top.
		pagingWebView = makeWebView();
		pagingWebView.setWebViewClient(new PagingWebViewClient(this));
		jsPagingCaller = new JsPagingCaller(this);
		pagingWebView.addJavascriptInterface(jsPagingCaller, jsPagingCaller.getInterfaceName());
		// INVISIBLE rather than GONE, so they are still laid out at full size and count pages at
		// the shown page's width.
		pagingWebView.setVisibility(View.INVISIBLE);
		addView(pagingWebView, new RelativeLayout.LayoutParams(full));
		searchWebView = makeWebView();
		searchWebView.setWebViewClient(new SearchWebViewClient(this));
		jsSearchCaller = new JsSearchCaller(this);
		searchWebView.addJavascriptInterface(jsSearchCaller, jsSearchCaller.getInterfaceName());
		searchWebView.setVisibility(View.INVISIBLE);
		addView(searchWebView, new RelativeLayout.LayoutParams(full));

		pageLayout = new RelativeLayout(getContext());
		mainWebView = makeWebView();
		mainWebView.setWebViewClient(new MainWebViewClient(this));
		mainWebView.setWebChromeClient(new CustomViewChromeClient(this));
		jsEvaluator = new JsEvaluator(this);
		mainWebView.addJavascriptInterface(jsEvaluator, jsEvaluator.getInterfaceName());
		mainWebView.setOnLongClickListener(new ReaderLongClickListener(this));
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
		// The cover masks the page while a chapter loads, in the page's own colour.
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
		// Runs once, on the first layout with a non-zero size, because makeStyle and the page
		// counts need the view's width and height.
		if (!started && r - l > 0 && b - t > 0) {
			started = true;
			startInit();
		}
	}

	void startInit() {
		try {
			// The server starts before parseXML, which is given the same port. Any failure here is
			// logged and the view stays empty, with no chapter loaded.
			server = new EpubHttpServer(port, new MessageForwardHandler(this), baseDirectory, contentListener, null);
			server.start();
			book = new Book();
			book.fileName = bookName;
			book.baseDirectory = baseDirectory;
			book.parseXML(port);
			new PagingAsyncTask(this).execute();
		} catch (Exception e) {
			logDebug("open failed " + e);
			return;
		}
		// An empty spine leaves nothing to load; otherwise the start position is a fraction of the
		// whole book, 0 unless setStartPositionInBook set it.
		if (book.spine.size() == 0) return;
		isInitLoading = true;
		gotoPageByPosition(startPosition);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// stopFinishWaitTimer must come after stopPagingTask, which starts a new finish-wait timer
		// when a count was still running.
		if (server != null) server.stop();
		stopPagingTask();
		stopFinishWaitTimer();
		stopSyncTask();
		stopBringTask();
		stopLongPressTimer();
		if (mediaOverlayPlayer != null) mediaOverlayPlayer.stopPlayingParallel();
	}

	/** Queues chapter to load, then shows the page at positionInChapter (1 = its last page) or at hash. */
	void loadChapter(int chapter, double positionInChapter, String hash) {
		// The pending fields are read back when the chapter's count arrives; the load itself is
		// posted to the main thread's queue.
		pendingChapter = chapter;
		pendingPosition = positionInChapter;
		pendingHash = hash;
		delayedPoster.post(new ReaderLoadTask(this));
	}

	void loadUrlHidden(int chapter) {
		// An index outside the spine is ignored.
		if (book == null || chapter < 0 || chapter >= book.spine.size()) return;
		SpineItem item = (SpineItem) book.spine.get(chapter);
		chapterIndex = chapter;
		isReloading = true;
		// isReloading blocks page turns and long presses, touch is off, the state is BUSY and the
		// cover hides the page until the new chapter is counted and shown.
		pageLoading = true;
		setTouchEnabled(false);
		changeState(State.BUSY);
		showCover();
		hasMediaOverlay = item.hasMediaOverlay;
		chapterOverlay = null;
		try {
			// A media overlay that fails to parse is logged, and the chapter loads without one.
			if (hasMediaOverlay) chapterOverlay = book.parseMediaOverlay(item);
		} catch (Exception e) {
			logDebug("media overlay " + e);
		}
		mediaOverlayPlayer.reset();
		mainWebView.loadUrl(item.path);
	}

	/** The chapter's page has loaded: lay it out in pages; its script reports the count. */
	void postProcessChapter() {
		// One javascript: URL: the script's functions, then the CSS (between single quotes, so
		// makeStyle uses double quotes inside), the font file's @font-face, and reportPaging,
		// which answers with systemevent:pagingEnd?pages=N.
		mainWebView.loadUrl("javascript:" + PAGING_SCRIPT + "applyStyle('" + makeStyle() + "');" + customFontScript() + "reportPaging();");
	}

	/** systemevent:pagingEnd?pages=N from the chapter's script: count, position and show the page. */
	void processSystemEvent(String url) {
		// 0 when the event carries no usable pages parameter.
		reportedPageCount = parseIntParameter(url, "pages", 0);
		// Posted as one runnable so the steps run together in this order; resolvePendingPage
		// clamps against numberOfPagesInChapter, so it follows the count step and comes before
		// layout and finish.
		delayedPoster.post(new Runnable() {
			public void run() {
				new PageCalcTask(BookView.this).run();
				resolvePendingPage();
				new PageLayoutTask(BookView.this).run();
				new FinishChapterLoadTask(BookView.this).run();
			}
		});
	}

	int getTotalPageCountSync() {
		// A live pageCount() is preferred; a timeout gives null, parseInt turns that into -1 and
		// the reported count is used, with at least 1: no answer and nothing reported gives 1.
		int count = parseInt(evaluate(jsEvaluator, "pageCount()"), -1);
		if (count < 1) count = reportedPageCount;
		return Math.max(1, count);
	}

	private void resolvePendingPage() {
		// Quotes are stripped so the id cannot close the script's string literal.
		if (pendingHash != null && pendingHash.length() != 0) {
			pageIndex = parseInt(evaluate(jsEvaluator, "pageOfId('" + pendingHash.replace("'", "") + "')"), 0);
		} else if (pendingPosition >= 0) {
			// The 1e-6 lifts products that land just under a whole number: 0.29 × 100 is
			// 28.999999999999996 in doubles, which would truncate to 28 instead of 29.
			pageIndex = (int) (pendingPosition * numberOfPagesInChapter + 1e-6);
		}
		// Position 1.0 with 5 pages gives 5, clamped to 4, the last page; with 0 pages the upper
		// bound is -1 and the result is 0.
		pageIndex = Math.max(0, Math.min(numberOfPagesInChapter - 1, pageIndex));
		// Consumed, so a later move in the same chapter does not reuse them.
		pendingHash = null;
		pendingPosition = -1;
	}

	void finishChapterLoad() {
		isInitialized = true;
		linkNavigating = false;
		// Each chapter load is a new document, so the chapter's highlights are painted again.
		if (!chapterHighlights().isEmpty()) paintHighlights();
		// Cover hidden, hook and normal state are posted in this order after the page is shown.
		delayedPoster.post(new HideCoverTask(this));
		notifyPageMoved();
		delayedPoster.post(new EmptyHookTask(this));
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
		// Reloads the shown chapter at the same fraction, so a changed page count lands near the
		// same text.
		loadChapter(chapterIndex, pagePositionInChapter(), null);
	}

	/** Applies the style again and recounts the pages, keeping the position in the chapter. */
	void relayoutMainPage() {
		// The fraction is taken before the recount: page 3 of 10 is 0.3, and with 14 pages after
		// it the page shown is (int) 4.2 = 4.
		if (!isInitialized) return;
		pendingPosition = pagePositionInChapter();
		isReloading = true;
		postProcessChapter();
	}

	/* ---------------- in-chapter paging and position ---------------- */

	void gotoPageIndex(int index) {
		pageIndex = Math.max(0, Math.min(numberOfPagesInChapter - 1, index));
		// gotoPage scrolls to pageIndex × innerWidth after fitPages has made room for the last
		// page.
		mainWebView.loadUrl("javascript:gotoPage(" + pageIndex + ")");
		currentPageInformation = makePageInformation();
		// In curl mode the page is captured again by the sync timer once the web view has drawn
		// it.
		if (pageTransition == PageTransition.Curl) startSyncTask();
	}

	/** Shows the page at pageIndex and tells the PageMovedListener. */
	void notifyPageMoved() {
		// With a PageMovedListener the move goes through PageMovedCheckTask on the main thread;
		// without one the page is shown at once.
		if (pageMovedListener != null) delayedPoster.post(new PageMovedCheckTask(this));
		else gotoPageIndex(pageIndex);
	}

	void moveNextPage() {
		if (isReloading || book == null) return;
		// Past the last page the next chapter loads at position 0, its first page.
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
			// Before the first page the previous chapter loads at position 1, which
			// resolvePendingPage clamps to its last page.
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
		// Clamped into the shown chapter; unlike moveNextPage this never changes chapter.
		pageIndex = Math.max(0, Math.min(numberOfPagesInChapter - 1, index));
		notifyPageMoved();
	}

	/** Loads a chapter into pagingWebView to count its pages, without moving the shown page. */
	void loadChapterForPaging(int chapter) {
		if (book == null || chapter < 0 || chapter >= book.spine.size()) return;
		// The count arrives as a pagingEnd event, handled by onPagingEvent.
		pagingWebView.loadUrl(((SpineItem) book.spine.get(chapter)).path);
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
		// The fraction of the chapter before the shown page: page 2 of 5 gives 0.4; a chapter with
		// no pages gives 0.
		return numberOfPagesInChapter == 0 ? 0 : (double) pageIndex / numberOfPagesInChapter;
	}

	double pagePositionInBook(int chapter, double positionInChapter) {
		int count = getNumberOfChaptersInBook();
		// Each chapter gets an equal share of the book whatever its length: chapter 2 of 4 at 0.5
		// gives (2 + 0.5) / 4 = 0.625.
		return count == 0 ? 0 : (chapter + positionInChapter) / count;
	}

	/** Whole-book page index once the global pagination has counted every chapter, else -1. */
	public int getPageIndexInBook() {
		return pageIndexInBook(chapterIndex, pageIndex);
	}

	int pageIndexInBook(int chapter, int page) {
		// -1 until a count exists and while one runs.
		if (pagesOfChapters == null || isPagingInProgress) return -1;
		int index = page;
		// Pages of every earlier chapter plus the page: counts [3, 5] and page 1 of chapter 1 give
		// 4.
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
			// A highlight belongs to this page when its stored fraction maps to pageIndex under
			// the current count, so a recount can move it to another page.
			if (highlight.chapterIndex == chapterIndex && (int) (highlight.pagePositionInChapter * numberOfPagesInChapter + 1e-6) == pageIndex)
				info.highlightsInPage.addHighlight(highlight);
		}
		return info;
	}

	public PageInformation getPageInformation(double pagePositionInBook) {
		PageInformation info = new PageInformation();
		int count = getNumberOfChaptersInBook();
		if (count == 0) return info;
		// The inverse of pagePositionInBook: 0.625 with 4 chapters gives 2.5, so chapter 2 at 0.5;
		// the min keeps position 1.0 inside the last chapter.
		double chapterPosition = pagePositionInBook * count;
		info.chapterIndex = Math.min(count - 1, (int) chapterPosition);
		info.numberOfChaptersInBook = count;
		info.chapterTitle = getChapterTitle(info.chapterIndex);
		info.pagePositionInBook = pagePositionInBook;
		info.pagePositionInChapter = chapterPosition - info.chapterIndex;
		// The shown chapter uses its live count, other chapters the global counts or 0, and with 0
		// pages pageIndex comes out 0.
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
		// Another chapter, or no chapter shown yet, needs a full load; within the shown chapter
		// the page is resolved and shown at once.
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
		// A nav point opens its chapter at position 0, and its hash, when present, picks the page.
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
		// The index, in the script's element numbering, of the first element visible on the shown
		// page; -1 when none is visible or no answer came.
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
		// A press starts a 700 ms long-press timer; moving more than 10 px cancels it, and a
		// release within 10 px in under 700 ms counts as a tap.
		case MotionEvent.ACTION_DOWN:
			touchStartX = x;
			touchStartY = y;
			touchStartTime = SystemClock.uptimeMillis();
			longPressDone = false;
			stopLongPressTimer();
			longPressTimer = new Timer();
			longPressTimer.schedule(new LongPressTimerTask(this), 700);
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
		// The event still reaches the children, so the web view scrolls and clicks, but this view
		// always reports it as consumed.
		super.dispatchTouchEvent(event);
		return true;
	}

	void stopLongPressTimer() {
		if (longPressTimer != null) longPressTimer.cancel();
		longPressTimer = null;
	}

	/** The width and height of the bookmark area in the top right corner. */
	int bookmarkAreaSize() {
		// One tenth of the shorter side: 720 × 1280 gives 72 px.
		return Math.min(getWidth(), getHeight()) / 10;
	}

	void handleTap(MotionEvent event) {
		if (!touchEnabled) return;
		int width = getWidth();
		// Tap order: bookmark corner first, then a selection is cleared, then highlights are
		// hit-tested, then the edge fifths turn pages, and only the middle reaches the click
		// listener. All use the press position.
		if (bookmarkListener != null && touchStartX > width - bookmarkAreaSize() && touchStartY < bookmarkAreaSize()) {
			delayedPoster.post(new BookmarkHitTask(this, currentPageInformation, false));
			return;
		}
		if (currentSelection != null) {
			clearSelection();
			return;
		}
		if (hitHighlight()) return;
		// With a width of 1000, presses left of 200 or right of 800 are edge taps.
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
		// A turn is ignored while a slide, a curl drag or a chapter load is running.
		if (isSliding || curlDragging || isReloading) return;
		// Slide and curl animate only within the chapter; a turn that crosses a chapter goes
		// straight to moveNextPage.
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

	/** A curl turn: a drag from the edge on curlView, released by CurlToNext/PrevReleaseTask. */
	private void startCurl(boolean next) {
		stopBringTask();
		curlDragging = true;
		curlView.isDragging = true;
		curlView.setVisibility(View.VISIBLE);
		bringChildToFront(curlView);
		curlView.autoCurling = true;
		// A drag is faked from 20% in from the edge, a third of the way down: with a width of 1000
		// it starts at x 800 for next or 200 for previous, and a release task lifts it 80 ms
		// later.
		curlDragX = (int) (getWidth() * 0.2f);
		int x = next ? getWidth() - curlDragX : curlDragX;
		curlView.handleTouchEvent(makeMotionEvent(x, getHeight() / 3, MotionEvent.ACTION_DOWN));
		delayedPoster.postDelayed(next ? new CurlToNextReleaseTask(this) : new CurlToPrevReleaseTask(this), 80);
	}

	void sendTouchUp(int x, int y) {
		curlView.handleTouchEvent(makeMotionEvent(x, y, MotionEvent.ACTION_UP));
	}

	public MotionEvent makeMotionEvent(int x, int y, int action) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Offsets the shown page by dx (CSS pixels) while a slide runs. */
	void systemMovePageByDelta(int dx) {
		// dx is added to the page's start, so 0 shows the page exactly.
		mainWebView.loadUrl("javascript:slideTo(" + pageIndex + "," + dx + ")");
	}

	@Override
	public void movedToNext() {
		// The curl finished: automatic curling ends, the real page moves, and the 300 ms bring
		// timer starts.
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
		// Only the drag flag is reset; the page does not move.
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
		// Off the main thread it reposts itself, so the web view is always drawn from the main
		// thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			delayedPoster.post(new Runnable() {
				public void run() {
					updateCurlPages();
				}
			});
			return;
		}
		if (pageTransition != PageTransition.Curl || getWidth() == 0 || getHeight() == 0) return;
		// Filled with the background first, so areas the web view leaves undrawn show the page
		// colour.
		Bitmap page = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		page.eraseColor(backgroundColor);
		mainWebView.draw(new android.graphics.Canvas(page));
		// Curl index is page + 1, since index 0 holds the neighbouring chapter's place.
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
		// Two pages only when the view is currently wider than tall.
		return doublePagedForLandscape && getWidth() > getHeight();
	}

	void changeState(State newState) {
		state = newState;
		// The state changes at once; the listener hears of it later, on the main thread.
		if (stateListener != null) delayedPoster.post(new StateChangedTask(this, newState));
	}

	void enableHardwareLayer() {
		mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	void updateLayerType() {
		// Curl gets a software layer, every other transition a hardware one.
		mainWebView.setLayerType(pageTransition == PageTransition.Curl ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
	}

	public void setPageTransition(PageTransition pageTransition) {
		this.pageTransition = pageTransition;
	}

	public void setCurlQuality(double curlQuality) {
		// ReflowableControl forwards it; this reader has no use for it
	}

	public void setFingerTractionForSlide(boolean fingerTraction) {
		this.fingerTraction = fingerTraction;
	}

	public boolean isFingerTraction() {
		return fingerTraction;
	}

	public void setNavigationAreaWidthRatio(float ratio) {
		// ReflowableControl forwards it; this reader has no use for it
	}

	public void setDoublePagedForLandscape(boolean mode) {
		doublePagedForLandscape = mode;
	}

	public void setPagesStackImage(Bitmap image) {
		// ReflowableControl forwards it; this reader has no use for it
	}

	public void setPagesCenterImage(Bitmap image) {
		// ReflowableControl forwards it; this reader has no use for it
	}

	/* ---------------- links and taps in the page ---------------- */

	/** Routes a link the page reports (systemevent:link?type=..&src=..) or navigates to. */
	void handleLink(String url) {
		if (url == null) return;
		// The tap script reports these element types; the event goes nowhere without a click
		// listener or a src.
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
		// The press position is used, mapped through convertX and convertY, which return it
		// unchanged here.
		int x = convertX(touchStartX);
		int y = convertY(touchStartY);
		// The click listener may veto any link before it is followed.
		if (clickListener != null && clickListener.ignoreLink(x, y, url)) return;
		String base = "http://localhost:" + port + "/";
		// Links away from the book's server go to the click listener as they are.
		if (!url.startsWith(base) || book == null) {
			if (clickListener != null) delayedPoster.post(new LinkClickTask(this, url));
			return;
		}
		int hashAt = url.indexOf('#');
		String path = hashAt < 0 ? url : url.substring(0, hashAt);
		String hash = hashAt < 0 ? null : url.substring(hashAt + 1);
		for (int i = 0; i < book.spine.size(); i++) {
			if (samePath(((SpineItem) book.spine.get(i)).path, path)) {
				if (clickListener != null) delayedPoster.post(new LinkClickTask(this, url));
				// Set only when the link leaves the shown chapter; finishChapterLoad clears it.
				linkNavigating = i != chapterIndex;
				gotoChapterPosition(i, 0, hash);
				return;
			}
		}
		// Items outside the linear reading order are not navigated to; the listener gets the item
		// instead.
		for (int i = 0; i < book.spineForLinearNo.size(); i++) {
			SpineItem item = (SpineItem) book.spineForLinearNo.get(i);
			if (samePath(item.path, path)) {
				if (clickListener != null) delayedPoster.post(new LinearNoLinkClickTask(this, item));
				return;
			}
		}
		// The substring keeps the leading slash: base followed by img/a.png becomes /img/a.png.
		if (clickListener != null) delayedPoster.post(new LinkClickTask(this, url.substring(base.length() - 1)));
	}

	private boolean samePath(String a, String b) {
		// Both sides are decoded, so an escaped space and a plain space compare equal.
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
		float density = density();
		int width = (int) (getWidth() / density);
		int height = (int) (getHeight() / density);
		pageWidth = width;
		// A 1080 × 1920 view at density 3 is 360 × 640 CSS px: hGap is (int) 14.4 = 14 and vGap
		// (int) 25.6 = 25. The column is 360 - 28 = 332 and the gap 28, so column plus gap is
		// exactly the 360 px that gotoPage scrolls by; in a spread each column is 152.
		int hGap = (int) (width * horizontalGapRatio);
		int vGap = (int) (height * verticalGapRatio);
		// one column a page, two in a spread; the gaps between columns are the page margins
		int columnWidth = width / (isDoublePaged() ? 2 : 1) - 2 * hGap;
		StringBuilder css = new StringBuilder();
		// A fixed html height with overflow hidden and column-fill auto makes text fill each
		// column to the height and flow on sideways, which pageCount measures.
		css.append("html{margin:0;padding:0;overflow:hidden;height:").append(height).append("px;background:").append(cssColor(backgroundColor)).append(";}");
		css.append("body{margin:0;padding:").append(vGap).append("px ").append(hGap).append("px;height:").append(height - 2 * vGap)
			.append("px;column-width:").append(columnWidth).append("px;-webkit-column-width:").append(columnWidth)
			.append("px;column-gap:").append(2 * hGap).append("px;-webkit-column-gap:").append(2 * hGap).append("px;column-fill:auto;")
			.append("color:").append(cssColor(foregroundColor)).append(";background:").append(cssColor(backgroundColor)).append(";");
		// Double quotes, because postProcessChapter puts the whole CSS inside a single-quoted
		// script string.
		if (fontName.length() != 0) css.append("font-family:\"").append(fontFace()).append("\" !important;");
		css.append("font-size:").append(fontSize).append("%;");
		// Line spacing is written only when positive.
		if (lineSpacing > 0) css.append("line-height:").append(lineSpacing).append("%;");
		// Images are capped at the body's height so each fits inside one page.
		css.append("}img{max-width:100%;max-height:").append(height - 2 * vGap).append("px;}");
		return css.toString();
	}

	String cssColor(int color) {
		// The alpha is dropped: 0x80336699 gives #336699.
		return String.format("#%06x", color & 0xffffff);
	}

	/** The face of a font name; "Face!!!/fonts/file.ttf" names a face and its file. */
	String fontFace() {
		int at = fontName.indexOf("!!!");
		// Serif!!!/fonts/a.ttf gives Serif.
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

	/** A font with its own file loads after the style: the JRefresh* chain counts again at 0, 4, 8 and 12 s. */
	public void changeFontName(String fontName) {
		setFontName(fontName);
		// Any other font relays the page out at once.
		if (this.fontName.contains("!!!")) delayedPoster.post(new JRefreshStartTask(this));
		else relayoutMainPage();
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
		// The size is set first, so the one relayout that changeFontName starts uses both values.
		setFontSize(fontSize);
		changeFontName(fontName);
	}

	public void changeFont(String fontName, int fontSize, int lineSpacing) {
		// Line spacing is set first, for the same single relayout.
		setLineSpacing(lineSpacing);
		changeFont(fontName, fontSize);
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
	}

	public void setBackgroundForPortrait(Bitmap background, Rect leftRect, Rect rightRect) {
		portraitBackground = background;
	}

	void updateBackgroundImage() {
		// The landscape image when wider than tall; with no image for the orientation the
		// background stays as it is.
		Bitmap background = getWidth() > getHeight() ? landscapeBackground : portraitBackground;
		if (background != null) setBackground(new BitmapDrawable(getResources(), background));
	}

	public void setSelectorColor(int color) {
		// ReflowableControl forwards it; this reader has no use for it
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
		// The layout listener hears of the size at once and the background follows after
		// recalcDelay ms; the first sizing (oldw 0) and sizes before the first chapter load
		// trigger no relayout.
		sizeChangeListener.onLayoutChanged(w, h);
		delayedPoster.postDelayed(new BackgroundUpdateTask(this), recalcDelay);
		if (oldw != 0 && isInitialized) {
			// True only when landscape turns to portrait or back: 1080×1920 to 1920×1080 is true,
			// 1080×1920 to 1080×1800 is false.
			orientationChanged = (w > h) != (oldw > oldh);
			rotationPending = orientationChanged;
			delayedPoster.post(new ResizeLayoutTask(this));
		}
	}

	public void setImmersiveMode(boolean immersiveMode) {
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
		// The bridge is chosen by identity; any other caller, jsEvaluator included, runs on
		// mainWebView.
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
			// The calling thread blocks for up to jsTimeout ms; a timeout or an interrupt gives
			// null.
			if (!wait.await(jsTimeout, TimeUnit.MILLISECONDS)) return null;
		} catch (InterruptedException e) {
			return null;
		}
		// The answer is read from the same bridge that ran the script.
		if (caller == jsPagingCaller) return jsPagingCaller.result;
		if (caller == jsSearchCaller) return jsSearchCaller.result;
		return jsEvaluator.result;
	}

	static int parseInt(String s, int fallback) {
		try {
			// Whitespace is trimmed, so " 12 " gives 12; null or text that is not a number gives
			// the fallback.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static String getParameter(String url, String name) {
		// Only the part after the first ? is read: systemevent:link?type=image&src=a%2Fb.png gives
		// type image and src a/b.png.
		int query = url.indexOf('?');
		if (query < 0) return null;
		for (String pair : url.substring(query + 1).split("&")) {
			int eq = pair.indexOf('=');
			// The first pair with exactly this name wins; pairs without = or with an empty name
			// are skipped.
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
		// 0 pages when no count exists or the chapter lies outside it.
		info.numberOfPagesInChapter = pagesOfChapters != null && chapter < pagesOfChapters.length ? pagesOfChapters[chapter] : 0;
		return info;
	}

	/**
	 * After a chapter loads with global pagination on: counts every chapter's pages in pagingWebView,
	 * one after another (NextChapterPagingTask, DeferredLoadTask), unless they are counted already.
	 */
	void checkChapterPagination() {
		int count = getNumberOfChaptersInBook();
		// Counting is skipped only when every chapter has a count taken at this width, height and
		// style; a new font size changes makeStyle and forces a recount.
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
		// Rotation is locked while counting, so the size the counts are taken at stays put.
		lockRotation();
		if (pagingTimer != null) pagingTimer.cancel();
		stopFinishWaitTimer();
		pagingTimer = new Timer();
		// NextChapterPagingTask runs every 50 ms after 10 ms, on a fresh timer replacing any
		// earlier one.
		pagingTimer.schedule(new NextChapterPagingTask(this), 10, 50);
	}

	/** A chapter has loaded in pagingWebView: lay it out as the shown one and let its script count. */
	void applyPagingScript() {
		// pagedStyle, recorded when the count started, so every chapter is counted with the same
		// CSS even if settings change meanwhile.
		pagingWebView.loadUrl("javascript:" + PAGING_SCRIPT + "applyStyle('" + pagedStyle + "');" + customFontScript() + "reportPaging();");
	}

	/** systemevent:pagingEnd?pages=N from pagingWebView: the counted chapter's pages, confirmed through its GJI bridge. */
	void onPagingEvent(String url) {
		// Other events, and counts that arrive after counting has ended, are dropped.
		if (!url.contains("pagingEnd") || !isPagingInProgress) return;
		int reported = parseIntParameter(url, "pages", 0);
		delayedPoster.post(new Runnable() {
			public void run() {
				// The live count is preferred over the reported one, with at least 1;
				// pagingChapter is read when this runnable runs.
				int count = parseInt(evaluate(jsPagingCaller, "pageCount()+''"), -1);
				int chapter = pagingChapter;
				pagesOfChapters[chapter] = Math.max(1, count < 1 ? reported : count);
				if (pagingListener != null) delayedPoster.post(new PagedNotifyTask(BookView.this, makePagingInformation(chapter)));
				// Clearing waitingPaged tells the paging tasks that this chapter's count is
				// stored.
				waitingPaged = false;
			}
		});
	}

	/** The shown chapter's own count stands; the page information gets the whole-book numbers. */
	void recalcPageNumbersInBook() {
		// mainWebView's own count for the shown chapter replaces pagingWebView's, so whole-book
		// numbers agree with the shown page; clearing the flag ends the -1 answers.
		if (pagesOfChapters != null && chapterIndex < pagesOfChapters.length) pagesOfChapters[chapterIndex] = numberOfPagesInChapter;
		isPagingInProgress = false;
		currentPageInformation = makePageInformation();
	}

	/** Every chapter is queued: PagingFinishWaitTask finishes once the last one is counted. */
	void stopPagingTask() {
		if (pagingTimer != null) {
			pagingTimer.cancel();
			pagingTimer = null;
			if (isPagingInProgress) {
				stopFinishWaitTimer();
				finishWaitTimer = new Timer();
				// PagingFinishWaitTask checks every 50 ms for the last chapter's count.
				finishWaitTimer.schedule(new PagingFinishWaitTask(this), 10, 50);
			}
		}
	}

	void stopFinishWaitTimer() {
		if (finishWaitTimer != null) finishWaitTimer.cancel();
		finishWaitTimer = null;
	}

	void sendStatistics() {
		PageView.sendStatistics(getContext(), licenseKey, book.title);
	}

	/* ---------------- search ---------------- */

	/** Searches the book chapter by chapter in searchWebView; each hit and the end reach SearchListener. */
	public void searchKey(String key) {
		// Any earlier search is stopped first, so its pending results see a changed key and are
		// dropped.
		stopSearch();
		searchKey = key;
		searchCount = 0;
		searchHits.clear();
		searchChapter = 0;
		searchPaused = false;
		searchNextChapter();
	}

	void searchNextChapter() {
		if (searchKey == null || book == null) return;
		// Past the last chapter the end is reported with chapterIndex -1 and the total number of
		// hits, and the key is cleared.
		if (searchChapter >= book.spine.size()) {
			SearchResult end = new SearchResult();
			end.isEnd = true;
			end.chapterIndex = -1;
			end.numberOfSearched = searchCount;
			searchKey = null;
			if (searchListener != null) delayedPoster.post(new SearchFinishedTask(this, end));
			return;
		}
		searchWebView.loadUrl(((SpineItem) book.spine.get(searchChapter)).path);
	}

	public void searchMore() {
		if (!searchPaused) return;
		searchPaused = false;
		searchNextChapter();
	}

	/** The search stops after the chapter it is in; searchMore goes on. */
	public void pauseSearch() {
		searchPaused = true;
	}

	public void stopSearch() {
		searchKey = null;
		searchWebView.loadUrl("about:blank");
	}

	/** A chapter has loaded in searchWebView: lay it out as the shown one and search it. */
	void applyScriptAndSearch() {
		if (searchKey == null) return;
		// The shown page's style is used, so hit page numbers match mainWebView's pages; no
		// reportPaging is added here.
		searchWebView.loadUrl("javascript:" + PAGING_SCRIPT + "applyStyle('" + makeStyle() + "');" + customFontScript());
		// Key and chapter are taken now; if a new search, a stop or a move to the next chapter
		// happens before the runnable runs, it returns without searching.
		String key = searchKey;
		int chapter = searchChapter;
		delayedPoster.post(new Runnable() {
			public void run() {
				if (!key.equals(searchKey) || chapter != searchChapter) return;
				// quote produces an escaped string literal, so quotes in the key cannot break the
				// script.
				String answer = evaluate(jsSearchCaller, "searchText(" + JSONObject.quote(key) + ")");
				// Checked again after the wait, since a stop during evaluate's wait makes the
				// answer stale.
				if (!key.equals(searchKey)) return;
				try {
					JSONObject found = new JSONObject(answer);
					JSONArray hits = found.getJSONArray("hits");
					int pages = Math.max(1, found.getInt("pages"));
					for (int i = 0; i < hits.length(); i++) {
						JSONObject hit = hits.getJSONObject(i);
						SearchResult result = new SearchResult();
						result.text = hit.getString("text");
						result.chapterIndex = chapter;
						result.chapterTitle = getChapterTitle(chapter);
						result.pageIndex = hit.getInt("page");
						result.startIndex = hit.getInt("si");
						result.startOffset = hit.getInt("so");
						result.endIndex = hit.getInt("ei");
						result.endOffset = hit.getInt("eo");
						// Page 3 of 8 gives a chapter fraction of 0.375.
						result.pagePositionInChapter = (double) result.pageIndex / pages;
						result.pagePositionInBook = pagePositionInBook(chapter, result.pagePositionInChapter);
						// numberOfSearched counts hits across the whole search;
						// numberOfSearchedInChapter counts from 1 within this chapter.
						result.numberOfSearched = ++searchCount;
						result.numberOfSearchedInChapter = i + 1;
						searchHits.add(result);
						if (searchListener != null) delayedPoster.post(new SearchFinishedTask(BookView.this, result));
					}
				} catch (Exception e) {
					logDebug("search " + chapter + " " + e);
				}
				searchChapter++;
				// A pause takes effect here, after the chapter; searchMore picks up from
				// searchChapter.
				if (!searchPaused) searchNextChapter();
			}
		});
	}

	/** The chapter is laid out again: paint the search-result highlights it has. */
	void processSearchResults() {
		for (int i = 0; i < searchHighlights.size(); i++) {
			// Painted once, only when the shown chapter has at least one search highlight.
			if (((Highlight) searchHighlights.get(i)).chapterIndex == chapterIndex) {
				paintSearchHighlights();
				return;
			}
		}
	}

	void paintSearchHighlights() {
		StringBuilder list = new StringBuilder("[");
		for (int i = 0; i < searchHighlights.size(); i++) {
			Highlight highlight = (Highlight) searchHighlights.get(i);
			if (highlight.chapterIndex != chapterIndex) continue;
			if (list.length() > 1) list.append(',');
			// The current hit gets its own colour; the list holds only this chapter's hits.
			list.append(rangeArray(highlight, i == currentSearchHighlight ? 0x80ff8000 : 0x60ffff00));
		}
		// The script deletes only highlights whose name starts with the prefix and keeps its CSS
		// in a style element of that name, so the search prefix skyS and the user prefix skyH do
		// not erase each other.
		mainWebView.loadUrl("javascript:paintHighlights('skyS'," + list + "]);");
	}

	public void gotoPageBySearchResult(SearchResult searchResult) {
		gotoPageBySearchResult(searchResult, null, -1);
	}

	public void gotoPageBySearchResult(SearchResult searchResult, ArrayList codes) {
		gotoPageBySearchResult(searchResult, codes, -1);
	}

	public void gotoPageBySearchResult(SearchResult searchResult, int currentHighlightIndex) {
		gotoPageBySearchResult(searchResult, null, currentHighlightIndex);
	}

	/**
	 * Shows the hit's page with the hits of its chapter highlighted; currentHighlightIndex picks the
	 * one painted as current (-1: this hit). codes are the host's codes for the highlights, in order.
	 */
	public void gotoPageBySearchResult(SearchResult searchResult, ArrayList codes, int currentHighlightIndex) {
		searchHighlights.clear();
		currentSearchHighlight = currentHighlightIndex;
		for (int i = 0; i < searchHits.size(); i++) {
			SearchResult hit = (SearchResult) searchHits.get(i);
			// Only hits in the result's chapter become highlights.
			if (hit.chapterIndex != searchResult.chapterIndex) continue;
			Highlight highlight = new Highlight();
			highlight.forSearch = true;
			highlight.chapterIndex = hit.chapterIndex;
			highlight.startIndex = hit.startIndex;
			highlight.startOffset = hit.startOffset;
			highlight.endIndex = hit.endIndex;
			highlight.endOffset = hit.endOffset;
			highlight.text = hit.text;
			highlight.pagePositionInChapter = hit.pagePositionInChapter;
			// Codes are given by position among these highlights: the n-th highlight gets
			// codes.get(n); ones beyond the list keep their default code.
			if (codes != null && searchHighlights.size() < codes.size()) highlight.code = (Integer) codes.get(searchHighlights.size());
			// Compared by identity, so only a result taken from searchHits becomes current; a
			// currentHighlightIndex of 0 or above wins over it.
			if (hit == searchResult && currentHighlightIndex < 0) currentSearchHighlight = searchHighlights.size();
			searchHighlights.add(highlight);
		}
		// In the shown, loaded chapter the hits are painted and the hit's stored page is shown;
		// otherwise the chapter loads at the hit's position, and the highlights wait in
		// searchHighlights for processSearchResults.
		if (searchResult.chapterIndex == chapterIndex && isInitialized) {
			paintSearchHighlights();
			pageIndex = searchResult.pageIndex;
			notifyPageMoved();
		} else {
			gotoChapterPosition(searchResult.chapterIndex, searchResult.pagePositionInChapter, null);
		}
	}

	public boolean areHighlighsForSearchResultsDisplayed() {
		return !searchHighlights.isEmpty();
	}

	public void clearHighlightsForSearchResults() {
		searchHighlights.clear();
		// An empty list makes the script remove every skyS highlight.
		mainWebView.loadUrl("javascript:paintHighlights('skyS',[]);");
	}

	/* ---------------- selection, highlights and nodes ---------------- */

	float density() {
		return getResources().getDisplayMetrics().density;
	}

	/** A script rectangle [l,t,r,b] in CSS pixels as view pixels. */
	HighlightRect toViewRect(JSONArray rect) throws org.json.JSONException {
		float density = density();
		// [10, 20, 110, 40] at density 2 gives the view rectangle (20, 40, 220, 80).
		return new HighlightRect((int) (rect.getInt(0) * density), (int) (rect.getInt(1) * density),
			(int) (rect.getInt(2) * density), (int) (rect.getInt(3) * density));
	}

	String rangeArray(Highlight highlight, int color) {
		// 0x80ff8000 becomes rgba(255,128,0,0.50196…), the alpha taken with >>> so it stays
		// positive; the last element, isNote, lets highlightAt also accept taps up to 24 CSS px
		// right of the last rectangle.
		return "[" + highlight.startIndex + "," + highlight.startOffset + "," + highlight.endIndex + "," + highlight.endOffset
			+ ",'rgba(" + ((color >> 16) & 255) + "," + ((color >> 8) & 255) + "," + (color & 255) + "," + (((color >>> 24) & 255) / 255.0) + ")',"
			+ highlight.isNote + "]";
	}

	/** The highlights of the shown chapter, in the order the page's script gets them. */
	ArrayList chapterHighlights() {
		// highlightAt answers with an index into this order, so hitHighlight and highlightList
		// have to build the list the same way.
		ArrayList list = new ArrayList();
		for (int i = 0; i < highlights.size(); i++) {
			Highlight highlight = (Highlight) highlights.get(i);
			if (highlight.chapterIndex == chapterIndex) list.add(highlight);
		}
		return list;
	}

	String highlightList() {
		ArrayList list = chapterHighlights();
		StringBuilder text = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) text.append(',');
			text.append(rangeArray((Highlight) list.get(i), ((Highlight) list.get(i)).color));
		}
		return text.append(']').toString();
	}

	void paintHighlights() {
		// Replaces all skyH highlights with the shown chapter's current list.
		mainWebView.loadUrl("javascript:paintHighlights('skyH'," + highlightList() + ");");
		repaint();
	}

	/** A long press selects the word under the finger, through the page's script. */
	void processLongClick() {
		// longPressDone makes a second call for the same press return at once; nothing happens
		// before the first chapter is shown or while one loads.
		if (!isInitialized || isReloading || longPressDone) return;
		longPressDone = true;
		stopLongPressTimer();
		float density = density();
		// View pixels are divided by the density, since the script works in CSS pixels.
		String answer = evaluate(jsEvaluator, "selectWordAt(" + (int) (touchStartX / density) + "," + (int) (touchStartY / density) + ")");
		// Posted whether or not a word was found.
		delayedPoster.post(new TouchEventTask(this, touchStartX, touchStartY));
		try {
			// No word gives an empty or null answer, the parse throws, and the press ends with no
			// selection, only a log line.
			JSONObject range = new JSONObject(answer);
			Highlight highlight = new Highlight();
			highlight.bookCode = bookCode;
			highlight.chapterIndex = chapterIndex;
			highlight.startIndex = range.getInt("si");
			highlight.startOffset = range.getInt("so");
			highlight.endIndex = range.getInt("ei");
			highlight.endOffset = range.getInt("eo");
			highlight.text = range.getString("text");
			highlight.pagePositionInChapter = pagePositionInChapter();
			highlight.pagePositionInBook = pagePositionInBook(chapterIndex, highlight.pagePositionInChapter);
			HighlightRect start = toViewRect(range.getJSONArray("sr"));
			HighlightRect end = toViewRect(range.getJSONArray("er"));
			highlight.left = start.left;
			highlight.top = start.top;
			currentSelection = highlight;
			selectionOverlay.rects.clear();
			selectionOverlay.colors.clear();
			// A single box from the start rectangle's top left to the end rectangle's bottom
			// right, in view pixels.
			selectionOverlay.rects.add(new Rect(start.left, start.top, end.right, end.bottom));
			selectionOverlay.colors.add(selectionColor);
			delayedPoster.post(new PostInvalidateAllTask(this));
			if (selectionListener != null) {
				delayedPoster.post(new SelectionStartTask(this, highlight, start, end));
				delayedPoster.post(new SelectionEndTask(this, highlight, start, end));
			}
		} catch (Exception e) {
			logDebug("no selection " + e);
		}
	}

	void clearSelection() {
		currentSelection = null;
		selectionOverlay.rects.clear();
		selectionOverlay.colors.clear();
		if (selectionListener != null) delayedPoster.post(new SelectionClearTask(this));
		delayedPoster.post(new TapEventTask(this));
	}

	/** Makes the selection a highlight of colour rgba, a note when comment is given. */
	public void markSelection(int rgba, String comment) {
		Highlight highlight = currentSelection;
		// Without a current selection nothing is marked.
		if (highlight == null) return;
		highlight.color = rgba;
		highlight.note = comment;
		highlight.isNote = comment != null && comment.length() != 0;
		highlight.datetime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
		// The selection object itself becomes the stored highlight; clearSelection then only drops
		// the reference to it.
		highlights.add(highlight);
		clearSelection();
		paintHighlights();
		if (highlightListener != null) delayedPoster.post(new HighlightInsertTask(this, highlight));
	}

	Highlight findHighlight(Highlight highlight) {
		for (int i = 0; i < highlights.size(); i++) {
			Highlight known = (Highlight) highlights.get(i);
			// A match needs the same chapter and equals; the stored instance is returned, so edits
			// change the entry kept in highlights.
			if (known.chapterIndex == highlight.chapterIndex && known.equals(highlight)) return known;
		}
		return null;
	}

	public void deleteHighlight(Highlight highlight) {
		Highlight known = findHighlight(highlight);
		if (known == null) return;
		highlights.remove(known);
		paintHighlights();
		if (highlightListener != null) delayedPoster.post(new HighlightDeleteTask(this, known));
	}

	public void changeHighlightColor(Highlight highlight, int color) {
		Highlight known = findHighlight(highlight);
		if (known == null) return;
		known.color = color;
		paintHighlights();
		if (highlightListener != null) delayedPoster.post(new HighlightUpdateTask(this, known));
	}

	public void changeHighlightNote(Highlight highlight, String note) {
		Highlight known = findHighlight(highlight);
		if (known == null) return;
		known.note = note;
		known.isNote = note != null && note.length() != 0;
		paintHighlights();
		if (highlightListener != null) delayedPoster.post(new HighlightUpdateTask(this, known));
	}

	/** A tap on a highlight of the shown chapter, or on its note icon, goes to HighlightListener. */
	boolean hitHighlight() {
		ArrayList list = chapterHighlights();
		// Without highlights in the chapter, or without a listener, the tap is not tested and
		// handleTap goes on.
		if (list.isEmpty() || highlightListener == null) return false;
		float density = density();
		// The script tests the same list that highlightList builds, so the returned index matches
		// list.
		String answer = evaluate(jsEvaluator, "highlightAt(" + (int) (touchStartX / density) + "," + (int) (touchStartY / density) + "," + highlightList() + ")");
		try {
			JSONObject hit = new JSONObject(answer);
			Highlight highlight = (Highlight) list.get(hit.getInt("index"));
			if (hit.getBoolean("icon")) delayedPoster.post(new NoteIconHitTask(this, highlight));
			else delayedPoster.post(new HighlightHitTask(this, highlight, toViewRect(hit.getJSONArray("sr")), toViewRect(hit.getJSONArray("er"))));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	Rect[] rectsOf(Highlight highlight) {
		String answer = evaluate(jsEvaluator, "rectsOf(" + highlight.startIndex + "," + highlight.startOffset + "," + highlight.endIndex + "," + highlight.endOffset + ")");
		try {
			JSONArray rects = new JSONArray(answer);
			// The first and last rectangles of the range; any failed or missing answer gives null,
			// and both getters then return null.
			return new Rect[] { toViewRect(rects.getJSONArray(0)).toRect(), toViewRect(rects.getJSONArray(1)).toRect() };
		} catch (Exception e) {
			return null;
		}
	}

	public Rect getStartRect(Highlight highlight) {
		Rect[] rects = rectsOf(highlight);
		return rects == null ? null : rects[0];
	}

	public Rect getEndRect(Highlight highlight) {
		Rect[] rects = rectsOf(highlight);
		return rects == null ? null : rects[1];
	}

	public void useDOMForHighlight(boolean mode) {
		// ReflowableControl forwards it; this reader has no use for it
	}

	String nodeAt(int x, int y, String member) {
		float density = density();
		// member is appended as script to the element at the point, or to the body when nothing is
		// there.
		return evaluate(jsEvaluator, "nodeAt(" + (int) (x / density) + "," + (int) (y / density) + ")." + member);
	}

	public String getNodeName(int x, int y) {
		return nodeAt(x, y, "nodeName");
	}

	public String getNodeText(int x, int y) {
		return nodeAt(x, y, "textContent");
	}

	public String getNodeSource(int x, int y) {
		return nodeAt(x, y, "getAttribute('src')");
	}

	public String getNodeTextByUniqueIndex(int uniqueIndex) {
		// Indexes follow allElements: the body is 0, then its descendants in document order.
		return evaluate(jsEvaluator, "allElements()[" + uniqueIndex + "].textContent");
	}

	public String getNodeNameByUniqueIndex(int uniqueIndex) {
		return evaluate(jsEvaluator, "allElements()[" + uniqueIndex + "].nodeName");
	}

	/* ---------------- media overlay ---------------- */

	/** Puts each parallel of the chapter on the page of its element, through the page's script. */
	void calcParallelPages() {
		if (parallels.isEmpty()) return;
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < parallels.size(); i++) ids.append(i == 0 ? "" : ",").append(((Parallel) parallels.get(i)).hash);
		// valueOf turns a null answer into "null", so parseInt falls back and every parallel gets
		// page 0.
		String[] pages = String.valueOf(evaluate(jsEvaluator, "pagesOfIds('" + ids.toString().replace("'", "") + "')")).split(",");
		for (int i = 0; i < parallels.size(); i++)
			((Parallel) parallels.get(i)).pageIndex = i < pages.length ? parseInt(pages[i], 0) : 0;
	}

	public boolean isMediaOverlayAvailable() {
		return hasMediaOverlay;
	}

	/** Plays from the first parallel whose element is on the shown page. */
	public void playFirstParallelInPage() {
		for (int i = 0; i < parallels.size(); i++) {
			Parallel parallel = (Parallel) parallels.get(i);
			// Before calcParallelPages every pageIndex is -1, so nothing plays then.
			if (parallel.pageIndex == pageIndex) {
				mediaOverlayPlayer.playParallel(parallel);
				return;
			}
		}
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

	/** Colours the element with id name (the playing parallel's hash); restoreElementColor undoes it. */
	public void changeElementColor(String name, String color) {
		// quote escapes both values into string literals for the script.
		mainWebView.loadUrl("javascript:setElementColor(" + JSONObject.quote(name) + "," + JSONObject.quote(color) + ");");
	}

	public void restoreElementColor() {
		mainWebView.loadUrl("javascript:restoreElementColor();");
	}

	public void setSequenceBasedForMediaOverlay(boolean mode) {
		mediaOverlayPlayer.setSequenceBased(mode);
	}

	/** The parallels of the shown chapter, with their audio's address and their element's id. */
	@Override
	public void makeParallels(ArrayList list) {
		parallels.clear();
		if (chapterOverlay == null) return;
		ArrayList flat = chapterOverlay.flatten();
		for (int i = 0; i < flat.size(); i++) {
			Parallel parallel = (Parallel) flat.get(i);
			// parallelIndex is the position in the flattened list; pageIndex stays -1 until
			// calcParallelPages places it.
			parallel.parallelIndex = i;
			parallel.pageIndex = -1;
			int hashAt = parallel.info.textSrc.indexOf('#');
			// The part after # names the element: c1.xhtml#p3 gives p3, and a src without # gives
			// an empty hash.
			parallel.hash = hashAt < 0 ? "" : parallel.info.textSrc.substring(hashAt + 1);
			// Every ../ is removed and the rest placed under opfDir: ../audio/c1.mp3 gives
			// opfDir/audio/c1.mp3.
			parallel.timing.path = book.opfDir + "/" + parallel.timing.src.replace("../", "");
			parallels.add(parallel);
			list.add(parallel);
		}
	}

	@Override
	public int getPageIndexForMediaOverlay() {
		return pageIndex;
	}

	/** The page follows the reading aloud. */
	@Override
	public void onParallelStart(Parallel parallel) {
		// The page jumps only when the parallel's page is known and differs from the shown one.
		if (parallel.pageIndex >= 0 && parallel.pageIndex != pageIndex) gotoPageInChapter(parallel.pageIndex);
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
		// The request in force is saved first; locking twice saves LOCKED itself.
		savedOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public void unlockRotation() {
		// A saved LOCKED is turned into UNSPECIFIED, so unlocking after two locks does not leave
		// the screen locked.
		if (getContext() instanceof Activity)
			((Activity) getContext()).setRequestedOrientation(savedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED
				? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : savedOrientation);
	}

	public void setLicenseKey(String key) {
		licenseKey = key;
	}

	/** PageView's check, cached as PageView caches it. */
	public boolean isLicensed() {
		// Checked once for this view; a later setLicenseKey does not check again.
		if (!licenseChecked) {
			licenseChecked = true;
			licensed = PageView.checkLicense(licenseKey);
		}
		return licensed;
	}

	public String getVersion() {
		return Setting.getVersion();
	}
}
