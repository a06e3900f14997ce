/*
 * Shows a fixed-layout EPUB book inside a RelativeLayout that stacks a small measuring WebView, a
 * CurlView for page-curl animation, the main FixedWebView and a FixedControlView overlay. The
 * first init runs on the second layout pass: startInit starts two local EpubHttpServers, parses
 * the book and loads a generated host page holding seven slot divs, each with iframes for one
 * spread. showPage puts the requested spread in a slot, preloads neighbouring spreads into the
 * others and evicts the slot farthest from the request. In Curl mode the slots are stacked
 * vertically, so one capture of the web view can be cut into per-page bitmaps for the CurlView,
 * whose move callbacks lead back to goToPage. Page indexes equal spine indexes for two-page
 * spreads and are 2×spine−1 for single pages; currentPageIndex, leftPageIndex and rightPageIndex
 * carry that numbering between methods.
 */
package com.syrevan.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * As CurlMoveListener it turns finished curls into goToPage calls. As MediaOverlayHost it supplies
 * the parallels of the shown spread and forwards playback events to mediaOverlayListener.
 */
public class PageView extends RelativeLayout implements CurlMoveListener, MediaOverlayHost{
	
	/**
	 * Returned by findSpineIndex when no spine item matches a path; isNearCurrentPage treats it as
	 * near.
	 */
	final int sentinelPageIndex = -10;
	public FixedWebView webView;
	public FixedControlView fixedControlView;
	private WebView measureWebView;
	private String cacheDirectory;
	private EpubHttpServer leftServer;
	private EpubHttpServer rightServer;
	ClickListener clickListener;
	private ContentListener contentListener;
	private ContentListener contentListenerForCache;
	PageTransition pageTransition;
	public CurlView curlView;
	PageMovedListener pageMovedListener;
	/**
	 * Spread set by setCurrentPage: leftPageIndex is odd or -1, and rightPageIndex is the even
	 * index just after it.
	 */
	private int leftPageIndex;
	private String leftPageUrl = "about:blank";
	private String rightPageUrl = "about:blank";
	private int rightPageIndex = 0;
	private float initialScale = 0.5f;
	private float minimumScale = 0.5f;
	public int topMargin = 0;
	public int leftMargin = 0;
	/**
	 * Width in CSS pixels of the page-stack image strips in the host page; also subtracted from
	 * the right layer position to place the right strip.
	 */
	private int stackWidth = 12;
	private int maxWidthForCache = 256;
	Queue commandQueue = new LinkedList();

	JavascriptBridge javascriptBridge;
	Bitmap stackImage = null;
	Bitmap centerImage = null;
	String centerImagePath = null;
	String stackImagePath = null;
	ParallelGroup leftMediaOverlay = null;
	ParallelGroup rightMediaOverlay = null;
	boolean mediaOverlayAvailable = false;
	
	MediaOverlayPlayer mediaOverlayPlayer = null;
	private MediaOverlayListener mediaOverlayListener = null;

	/**
	 * After setCurrentPage this is always the left page of the shown spread; -1 is the spread
	 * whose left side lies before the first page.
	 */
	public int currentPageIndex = -1;
	public boolean initialized = false;
	private boolean paused = false;
	public Book book;
	
	public float navigationAreaWidthRatio = 0.3f;

	int backgroundColor = 0x555555;
	int pageGap = 8;
	public CountDownLatch latch;
	public CountDownLatch sleepLatch;
	private int startPageIndex;
	public State state;
	public CacheListener cacheListener;
	double curlQuality = 1.0;
	boolean bringTask = false;
	ArrayList divSlots = new ArrayList();
	Bitmap curlBitmap = null;
	PageBitmapCache pageCache = new PageBitmapCache();
	/**
	 * Slot div now in front; in Curl mode it also multiplies totalContentHeight to give that
	 * slot's vertical offset.
	 */
	public int currentDivIndex = 0;
	public String bookName;
	public String baseDirectory;
	public int orientation = Book.OrientationAuto;
	public int spread = Book.SpreadAuto;
	
	public float curlLeftMargin;
	public float curlTopMargin;
	public float curlBottomMargin;
	public float curlRightMargin;
	/**
	 * Size of one slot in CSS pixels, margins included, set by computeLayoutMargins; slot offsets,
	 * capture sizes and crops are all derived from these two.
	 */
	public float totalContentWidth;
	public float totalContentHeight;

	public Handler bringHandler = new UpdateHandler(this);

    /**
     * Records the position in both numberings so reloadAfterRotation can pick the one for the new
     * mode. Single-paged current 3 is spine 2; 2 is even, so the spread is left 1, right 2.
     * Double-paged left 3 gives right 4 and backupIndex 6, which setCurrentPage later turns into
     * single left page 5, the single-page index of spine 3.
     */
    public void backupPosition() {
		if (isSinglePaged()){
			backupIndex = currentPageIndex;
			int workPage = (backupIndex + 1) / 2;
			if (workPage%2==0){
				backupLeftIndex = workPage-1;
				backupRightIndex = workPage;
			}else{
				backupLeftIndex = workPage;
				backupRightIndex = workPage+1;
			}
		}else{
			backupLeftIndex = currentPageIndex;
			backupRightIndex = backupLeftIndex+1;
			backupIndex = backupRightIndex*2-2;
		}
    }
    /**
     * Only SpreadNone and SpreadPortrait give single pages in landscape; every other value,
     * unknown ones included, gives two-page spreads.
     */
    public boolean isDoublePagedForLandscape(){
    	if (spread==Book.SpreadNone)return false;
    	else if (spread==Book.SpreadAuto)return true;
    	else if (spread==Book.SpreadBoth)return true;
    	else if (spread==Book.SpreadLandscape)return true;
    	else if (spread==Book.SpreadPortrait)return false;
    	else return true;
    }
	/**
	 * Slot count for the host page and for divSlots; both branches give 7. buildPageHtml,
	 * setupDivs, the capture height and the crop loops all read it.
	 */
	final int pageSlotCount(){
		if(isSinglePaged())
			return 7;
		else
			return 7;
	}
    /**
     * How far ahead showPage preloads, in page indexes; with 7 slots this is 6, i.e. three spreads
     * after the current one.
     */
    private int curlPageCount(){
    	if (pageSlotCount()<8)return 6;
    	else return (pageSlotCount()-4)*2;
    }
    /**
     * How far back showPage preloads; 6 indexes reach three spreads before the current one, so
     * together with curlPageCount the current spread and six neighbours fill all seven slots.
     */
    private int leftPageSpan(){
    	return 6;
    }

    /**
     * Delay in milliseconds before RefreshTask runs after a reload, growing with the number of
     * slots just loaded: 6 slots give 7500 ms, or 6000 ms when single-paged.
     */
    private int computeDivHeight(int slotCount){
    	int height = 1250*slotCount;
    	if(isSinglePaged()){
   			height = (int)(height * 0.8);
    	}
    	return height;
    }
    
    /**
     * Portrait, meaning height greater than width, is always single-paged; landscape follows the
     * spread option.
     */
    public boolean isDoublePaged() {
    	if (isPortrait())
    		return false;
    	else{
    		return isDoublePagedForLandscape();
    	}
    }
    public boolean isSinglePaged(){
    	return !isDoublePaged();
    }
    
	boolean directRead = false;
	public void setDirectRead(boolean set){
		directRead = set;
	}

	public boolean isDebugging(){
		if (android.os.Debug.isDebuggerConnected())return true;
		else return false;
	}
	private int renderTimeout;
	private int renderDelay;
	/**
	 * Applied before initViews in every constructor; renderTimeout is the bring-timer period in
	 * milliseconds and setTimeForRendering can change it.
	 */
	private void initDefaults(){
		renderTimeout = 1000;
		renderDelay = 6000;
	}
	String licenseKey;
	boolean licenseChecked = false;
	boolean licensed = false;

	public void setLicenseKey (String key){
		this.licenseKey = key;
	}
	/**
	 * Parses a hexadecimal string and returns -1 when the text is not valid hex, which
	 * checkLicense treats as a rejected group.
	 */
	public static int convertToInt(String s){
	    Integer ret;
	    try {
	        ret = Integer.parseInt(s,16);
	    } catch (NumberFormatException e) {
	        ret = -1;
	    }
	    return ret;
	}
	/**
	 * Checks the key format (four hex groups) and the checksum of each group. The one copy of the
	 * check: BookView calls it too.
	 */
	static boolean checkLicense(String licenseKey){
		// Requires exactly 19 characters with dashes at indexes 4, 9 and 14, reads the four groups
		// between them as hex, and rejects any group that fails to parse. The first three groups
		// must each leave one fixed remainder when divided by their own constant; the last needs a
		// remainder of at most 5.
		if (licenseKey==null)return false;
		if (licenseKey.length()!=19)return false;
		if (licenseKey.charAt(4)!='-')return false;
		if (licenseKey.charAt(9)!='-')return false;
		if (licenseKey.charAt(14)!='-')return false;
		String sA = licenseKey.substring(0, 4);
		String sB = licenseKey.substring(5,9);
		String sC = licenseKey.substring(10,14);
		String sD = licenseKey.substring(15,19);
		
		int nA = convertToInt(sA);
		int nB = convertToInt(sB);
		int nC = convertToInt(sC);
		int nD = convertToInt(sD);

		if (nA==-1)return false;
		if (nB==-1)return false;
		if (nC==-1)return false;
		if (nD==-1)return false;

		if (nA%1277 != 1)return false;
		if (nB%2087 != 3)return false;
		if (nC%2837 != 1)return false; 
		if (nD%3323 > 5) return false;
		
		return true;
	}
	/**
	 * The check runs once and its result is cached, so a key set after the first call is never
	 * checked.
	 */
	public boolean isLicensed(){
		if (!licenseChecked){
			licenseChecked = true;
			licensed = checkLicense(licenseKey);
		}
		return licensed;
	}
	public String getVersion(){
		return Setting.getVersion();
	}

	/**
	 * Joins name=value entries with colons: platform, device, model, SDK level, library version,
	 * an MD5 hex digest of the key, the application label and the book title. The key itself is
	 * not included, only its digest.
	 */
	static String buildDeviceInfo(Context context, String licenseKey, String title){
		String deviceInfo = null;
		String platformEntry = "platform=Android";

		String deviceEntry = "device=" + Build.DEVICE;
		String modelEntry = "model=" + Build.MODEL;
		String osEntry = String.format("os=%d", Build.VERSION.SDK_INT);
		String applicationEntry = "application=" + context.getString(context.getApplicationInfo().labelRes);
		String keyEntry = "key=" + md5Hex(licenseKey);
		String libraryEntry = "skyepub fix=" + Setting.getVersion();
		String titleEntry = "title=" + title;

		deviceInfo = platformEntry + ":" + deviceEntry + ":" + modelEntry + ":" + osEntry + ":" + libraryEntry + ":" + keyEntry + ":" + applicationEntry +":"+ titleEntry; 
		return deviceInfo;		
	}
	/** Shared by PageView (LoadBookTask) and BookView (PagingAsyncTask). */
	static void sendStatistics(Context context, String licenseKey, String title){
		// Sends the device information URL-encoded as one query parameter in a single GET request
		// and does not read the response. Any exception, from encoding, digesting or the network,
		// is caught and dropped.
		String url = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			String server = "http://stats.example/cgi-bin/action.php";
			String et = "01";
			String information = buildDeviceInfo(context, licenseKey, title);
			information = URLEncoder.encode(information, "UTF-8");
			url = server + "?et=" +et+"&information="+information;
			HttpGet request = new HttpGet(url);
			
			BasicHttpParams params = new BasicHttpParams();
			
			int timeoutConnection = 300;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);		
			int timeoutSocket = 500;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			// Replaces the client made above, so the request runs with a 300 ms connect timeout
			// and a 500 ms read timeout.
			client = new DefaultHttpClient(params);

			client.execute(request);
			
		} catch (Exception e) {
			e.getMessage();
		}
	}
	/**
	 * Hex-encodes the MD5 digest with two characters per byte. Adding 0x100 before formatting and
	 * dropping the first digit keeps leading zeros: byte 0x0a becomes 266, then "10a", then "0a".
	 * Returns null only when MD5 is unavailable.
	 */
	private static String md5Hex(String message) {
		String dst = "";
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] res;
			res = md.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < res.length; i++) {
				sb.append(Integer.toString((res[i]&0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}
	public String getApplicationName(){
		int stringId = getContext().getApplicationInfo().labelRes;
		String str = getContext().getString(stringId);
		return str;
	}

	public void setMaxWidthForCache(int max){
		maxWidthForCache = max;
	}
	
	public int getMaxWidthForCache(){
		return maxWidthForCache;
	}
	
	/**
	 * Curl relies on the stacked-slot capture, so on devices that isLowSpeed flags it is replaced
	 * by Slide; the stored transition can therefore differ from the one passed in.
	 */
	public void setPageTransition(PageTransition pageTransition) {
		this.pageTransition = pageTransition;
		
		if (isLowSpeed()&&pageTransition==PageTransition.Curl){
			this.pageTransition = PageTransition.Slide;
		}
	}
	/**
	 * A listener for receiving callbacks while the media overlay is playing.
	 * @param listener
	 */
	public void setMediaOverlayListener(MediaOverlayListener listener){
		this.mediaOverlayListener = listener;
	}
	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}
	public void setPageMovedListener(PageMovedListener pageMovedListener) {
		this.pageMovedListener = pageMovedListener;
		
	}

	public void setContentListener(ContentListener contentListener) {
		this.contentListener = contentListener;		
	}
	public void setContentListenerForCache(ContentListener contentListenerForCache) {
		this.contentListenerForCache = contentListenerForCache;		
	}

	public void setCacheListener(CacheListener cacheListener) {
		this.cacheListener = cacheListener;
	}
	Class contentListenerClass;
	public void setContentListenerClass(Class contentListenerClass){
		this.contentListenerClass = contentListenerClass;
	}

	/**
	 * Values below -1 are clamped to -1, the cover position. In single-paged mode startInit treats
	 * the stored value as a spine index and converts it with pageIndexOfSpine.
	 */
	public void setStartPageIndex(int pageIndex) {
		if (pageIndex<-1)
			pageIndex=-1;
		this.startPageIndex = pageIndex;
	}
	
	public void setPagesStackImage(Bitmap stackImage) {
		this.stackImage = stackImage;
	}
	public void setPagesCenterImage(Bitmap centerImage) {
		this.centerImage = centerImage;
	}
	public void setPagesStackImagePath(String path) {
		this.stackImagePath = path;
	}
	public void setPagesCenterImagePath(String path) {
		this.centerImagePath = path;
	}
	
	/**
	 * Sets the bring-timer period used by startBringTask, in milliseconds.
	 */
	public void setTimeForRendering(int time){
		this.renderTimeout = time;
	}

	public void setNavigationAreaWidthRatio(float ratio){
		this.navigationAreaWidthRatio = ratio;
	}
	
	/**
	 * Hides the zoom buttons of the given web view.
	 */
	private void configureZoomControls(WebView webView){
		// Honeycomb and later have a setting that hides the on-screen zoom buttons while pinch
		// zoom stays enabled.
		if (getOSVersion()>=Build.VERSION_CODES.HONEYCOMB){
			webView.getSettings().setDisplayZoomControls(false);
			
		}else{

			Field field;
			try {
				// Below Honeycomb there is no such setting, so the private zoom-controller field
				// is replaced through reflection with a controller whose controls are hidden;
				// reflection failures are only printed.
				field = WebView.class.getDeclaredField("mZoomButtonsController");
			    field.setAccessible(true);
			    ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(webView);
			    mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			    try {
			    	field.set(webView, mZoomButtonsController);
			    } catch (IllegalArgumentException e) {
			    	e.printStackTrace();
			    } catch (IllegalAccessException e) {
			    	e.printStackTrace();
			    }
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Every constructor applies the defaults first and builds the child views last, so the spread
	 * option is already in place when setupCurlView picks its view mode.
	 */
	public PageView(Context context){
		super(context);
		initDefaults();
		initViews();
	}
	public PageView(Context context,int spreadOption){
		super(context);
		initDefaults();
		this.spread = spreadOption;
		initViews();
	}
	public PageView(Context context,int spreadOption,int orientationOption){
		super(context);
		initDefaults();
		this.spread = spreadOption;
		this.orientation = orientationOption;
		initViews();
	}
	public PageView(Context context,int spreadOption,int orientationOption,int pagingAnimation){
		super(context);
		initDefaults();
		this.spread = spreadOption;
		this.orientation = orientationOption;
		initViews();
	}
	
	/**
	 * Called when a curl to the previous page finishes; the curl index is converted back to a page
	 * index four lower than the next-page formula, so curl index 3 gives page 1 here and page 5 in
	 * movedToNext.
	 */
	@Override
	public void movedToPrev() {
		state = State.BUSY;
		int page = curlView.getCurrentIndex();
		goToPage((page*2)-5);
		
	}
	@Override
	public void movedToNext() {
		state = State.BUSY;
		int page = curlView.getCurrentIndex();
		goToPage((page*2)-1);
	}
	@Override
	public void moveCancelled() {
		state = State.BUSY;
		
	}
	/**
	 * Lets the CurlView start a curl only when a page exists in that direction.
	 */
	@Override
	public boolean curlAvailable(boolean toleft) {
		
		return toleft ? !isFirstPage() : !isLastPage();
	}
	@Override
	public void moveDone() {
		
	}
	/**
	 * Converts currentPageIndex to a curl index where each spread is one curl page. Pages 0 and -1
	 * both give 1 (Java's -1 % 2 is -1, so -1 takes the odd branch), and pages 3 and 4 both give
	 * 3.
	 */
	public void syncCurlView(){
		if (curlView==null)return;

		int pageIndex = currentPageIndex;
		int curlIndex;
		if (pageIndex%2==0)
			curlIndex = (pageIndex/2)+1;
		else
			curlIndex = ((pageIndex-1)/2)+2;
		
		curlView.setCurrentIndex(curlIndex);
	}

	public boolean isFirstPage() {
		if (currentPageIndex<=0)return true;
		else return false;
	}
	/**
	 * Single pages sit at odd indexes, so twice the spine count is needed. As a side effect it
	 * tells the CurlView whether the count is even, so curlView must already exist.
	 */
	public int getNumberOfPages(){
		int pageCount;
		if (isSinglePaged())
			pageCount = book.spine.size() * 2;
		else
			pageCount = book.spine.size();
			
		if (pageCount%2==0)
			curlView.evenPages = true;
		else
			curlView.evenPages = false;
			
		return pageCount;
	}
	/**
	 * The last spread starts two below the page count for spreads and three below for single
	 * pages; with 10 spine items double-paged, any current index of 8 or more counts as last.
	 */
	public boolean isLastPage(){
		if (currentPageIndex>=getNumberOfPages()-(isSinglePaged() ? 3 : 2))return true;
		else return false;
	}
	
	/**
	 * Any earlier web view is removed first, so after initViews runs again on rotation only one
	 * exists. The JavaScript bridge, both clients and the pageView back-pointer are set before
	 * anything loads, because the host page and the clients call back into this view.
	 */
	private void setupWebView() {
		if (webView != null)removeView(webView);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
	    webView = new FixedWebView(getContext()); 
	    webView.setLayoutParams(params);
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);  
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);    
	    params.width = LayoutParams.MATCH_PARENT;
	    params.height = LayoutParams.MATCH_PARENT;
	    webView.setId(101);
	    PageWebViewClient pageWebViewClient = new PageWebViewClient(this);
	    pageWebViewClient.setPageView(this);
	    PageWebChromeClient pageWebChromeClient = new PageWebChromeClient(this);
	    webView.setWebViewClient(pageWebViewClient);
	    webView.setWebChromeClient(pageWebChromeClient);
	    webView.getSettings().setJavaScriptEnabled(true);
        javascriptBridge = new JavascriptBridge(this);
	    webView.addJavascriptInterface(javascriptBridge, javascriptBridge.getInterfaceName());
	    webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// No caching, so each load goes back to the local servers instead of a cached copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
	    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	    webView.setScrollbarFadingEnabled(true);
	    webView.setBackgroundColor(0x555555);
	    webView.getSettings().setBuiltInZoomControls(true);
	    webView.setOnLongClickListener(new ConsumeLongClickListener(this));
	    webView.setLongClickable(false);
	    configureZoomControls(webView);
	    webView.pageView = this;
	    
	    bringChildToFront(webView);
	    addView(webView);
	}

	/**
	 * Small 100 by 200 web view whose current scale computeLayoutMargins reads to turn screen
	 * pixels into CSS pixels.
	 */
	private void setupMeasureWebView() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		measureWebView = new WebView(getContext()); 
		measureWebView.setLayoutParams(params);
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);  
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);    
	    params.width = 100;
	    params.height = 200;
	    measureWebView.setId(109);
		measureWebView.getSettings().setLoadWithOverviewMode(true);
		measureWebView.getSettings().setUseWideViewPort(true);
		measureWebView.getSettings().setBuiltInZoomControls(true);
		measureWebView.setScrollbarFadingEnabled(true);
		addView(measureWebView);
	}


	
	/**
	 * Shows per-page bitmaps during curls; view mode 2 is used for two-page spreads and 1 for
	 * single pages, and this view receives its move callbacks.
	 */
	private void setupCurlView() {
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);  
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);    
	    params.width = LayoutParams.MATCH_PARENT;
	    params.height = LayoutParams.MATCH_PARENT;
	    curlView = new CurlView(getContext(), true);
	    curlView.setPageListener(new CurlPageListener(this));
	    curlView.setTouchListener(new CurlTouchListener(this));
	    if (!isSinglePaged())
	    	backgroundColor = 0x555555;
	    else
	    	backgroundColor = 0x555555;
	    
	    curlView.setBackgroundColor(backgroundColor);
		curlView.setMoveListener(this);
		curlView.setLayoutParams(params);
		curlView.setRenderMode(0);
		if (!isSinglePaged())
			curlView.setViewMode(2);
		else
			curlView.setViewMode(1);
		addView(curlView);
	}
	
	/**
	 * Added last, so it sits above the other children; bringViewsToFront and bringCurlViewToFront
	 * raise it again each time.
	 */
	private void setupControlView() {
	    fixedControlView = new FixedControlView(getContext());  
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);  
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);    
	    params.width = LayoutParams.MATCH_PARENT;
	    params.height = LayoutParams.MATCH_PARENT;
	    fixedControlView.setLayoutParams(params);
	    fixedControlView.setPageView(this);
	    addView(fixedControlView);
	}

	/**
	 * Blanks the web view and frees the curl capture before all children are removed, so a rebuild
	 * starts without a stale bitmap.
	 */
	private void clearViews(){
    	if (webView!=null)webView.loadUrl("about:blank");
	    if (curlBitmap!=null){
	    	if (!curlBitmap.isRecycled())
	    		curlBitmap.recycle();
	    	curlBitmap = null;
	    }
		this.removeAllViews();
	}
	
	/**
	 * Permits network access in this thread's StrictMode policy, then rebuilds the children in the
	 * order measure, curl, web, control; later children draw on top, so the web view starts above
	 * the curl view. Runs from every constructor and again on configuration change.
	 */
	private void initViews(){
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);
		clearViews();
		this.setBackgroundColor(0x555555);
		setupMeasureWebView();
	    setupCurlView();
	    setupWebView();
	    setupControlView();
		state = State.NORMAL;
			
	    leftPageIndex = 0;
	    rightPageIndex = 0;
	}
	
	/**
	 * Screen rectangle of the two-page spread at the current zoom: the width is two fixed page
	 * widths and the origin is the scaled margins minus the scroll offsets. At scale 0.5 with
	 * fixedWidth 600, leftMargin 40 and horizontal scroll 10, the left edge is 10 and the width is
	 * 600.
	 */
	private Rect getHighlightRect(){
		float scale = webView.getScale();

		int pageWidth = book.fixedWidth*2;
		int pageHeight = book.fixedHeight;

		int contentWidth = (int)(pageWidth*scale);
		int contentHeight = (int)(pageHeight*scale);
		int left = (int)(leftMargin*scale);
		int top = (int)(topMargin*scale);
		
		int offsetX = webView.horizontalOffset;
		int offsetY = webView.verticalOffset;
		
		Rect rect = new Rect();
		
		rect.left = left - offsetX;
		rect.top = top - offsetY;
		rect.right = rect.left + contentWidth;
		rect.bottom = rect.top + contentHeight;
		
		return rect;
	}

	private void showToast(String msg){
		Toast.makeText(this.getContext(),msg, Toast.LENGTH_SHORT).show();
	}
	
    public void calcGlFactors(){
    	updateCurlFrustum();
    }
    
    /**
     * True when the rendered page is taller than two slots, which happens when the slots are
     * stacked; the cast applies to totalContentHeight before the doubling.
     */
    public boolean isLongWebView(){
    	int height = (int)((double)webView.getContentHeight()/webView.getScale());
    	int viewHeight = (int) totalContentHeight*2;
    	
    	if (height>viewHeight)return true;
    	else return false;
    }
    /**
     * Vertical CSS offset of the current slot when slots are stacked, else 0; updateCurlFrustum
     * subtracts it so the frustum is measured inside the current slot.
     */
    public int getDeltaY(){
    	int deltaY = 0;
    	if (!isLongWebView())return deltaY;
    	deltaY = (int)(currentDivIndex*totalContentHeight);
    	return deltaY;
    }
    // Maps the visible part of the web view onto the curl view's projection.
    private void updateCurlFrustum(){
    	// The frustum spans the view's aspect ratio horizontally and -1 to 1 vertically. The
    	// scroll offset is compared with the offset that would centre the content, and that
    	// difference, as a fraction of the content size, moves the frustum centre. Content exactly
    	// as wide as the view and centred gives focus 0, so left -ratio, right ratio, bottom -1
    	// and top 1.
    	float ratio = (float) getWidth() / (float) getHeight();
		
		float scale = webView.getScale();
		int offsetX = webView.getHorizontalOffset();
		int offsetY = (int) (webView.getVerticalOffset()-getDeltaY()*webView.getScale());
		
		int contentWidth = webView.getHorizontalRange();
		float contentHeight = totalContentHeight*scale;
		
		int width = getWidth();
		int height = getHeight();
		
    	float contentRatio = ratio / (float) (totalContentWidth/ totalContentHeight);

		float centerX = (contentWidth/2) - (width/2);
		float centerY = (contentHeight/2) - (height/2);
		float diffX = offsetX - centerX;
		float diffY = offsetY - centerY;
		float focusX = diffX / contentWidth;
		float focusY = diffY / contentHeight;
		
		float horizontalCenter = ratio*2*focusX;
		float verticalCenter = -(contentRatio*2)*focusY;
		
		// The frustum shrinks as the content is zoomed wider than the view: at twice the view
		// width it is half as wide and half as tall.
		float wFactor = 2*ratio*((float)width/contentWidth);
		float hFactor = 2*((float)width/contentWidth);
		
		float left = (horizontalCenter-wFactor/2);
        float right = (left + wFactor);
        float bottom = (verticalCenter-hFactor/2);
        float top = (verticalCenter + hFactor/2);
        
		curlView.setFrustum(left, right, bottom, top);
    }
    
    /**
     * Clamps to the range above 0 up to 1: zero or negative becomes 0.5 and anything above 1
     * becomes 1.0. bitmapScale reads it on older systems.
     */
    public void setCurlQuality(double quality){
    	if (quality <=0)
    		quality = 0.5;
    	if(quality>1)
    		quality = 1.0;
    	curlQuality = quality;
    }

    boolean autoScroll = true;
    public void setAutoScroll(boolean set){
    	autoScroll = set;
    }

    private Bitmap mirrorBitmap(Bitmap originalImage) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup matrix for scaling
        matrix.setScale(-1, 1);
        // create new bitmap object and apply flipping
        Bitmap flippedImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, false);
         
        return flippedImage;
    }
    
    public String encodedCenter = "";
    /**
     * Runs once while the book opens; buildHtmlPage substitutes the data URI for CENTERPNG, or the
     * empty default when no image is set.
     */
    private void encodeCenterImage(){
    	if (centerImage!=null)
    		encodedCenter = getStringFromBitmap(centerImage);
    }
    
    
    public String encodedStack = "";
    /**
     * Same as the centre image, for the STACKPNG token.
     */
    private void encodeStackImage(){
    	if (stackImage!=null)
    		encodedStack = getStringFromBitmap(stackImage);
    }
    
	/**
	 * Feeds a synthetic touch straight into the curl view's own handler rather than dispatching it
	 * through the view tree.
	 */
	private void simulateDown(int x,int y){
		MotionEvent event = makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
		curlView.handleTouchEvent(event);
	}
	final void simulateUp(int x,int y){
		MotionEvent event = makeMotionEvent(x, y, MotionEvent.ACTION_UP);
		curlView.handleTouchEvent(event);
	}
	int flipStartX;
	boolean flipping;
	public void curlToLeft(){	
		curlToPrevious();
	}
	public void curlToRight(){
		curlToNext();
	}
	/**
	 * Starts a programmatic curl. It refuses while a curl is running or at the first page, runs
	 * the slide animation too in Slide mode, stops the bring timer, presses at 20% of the width
	 * and a third of the height, and leaves the rest of the gesture to SwipePrevTask 80 ms later.
	 */
	private void curlToPrevious(){
		if (flipping)return;
		if (isFirstPage()) return;
		if (pageTransition==PageTransition.Slide)
			animateWebView(false);
		stopBringTask();
		state = State.BUSY;
		flipStartX = (int) (curlView.getWidth() *0.2f);
		flipping = true;
		curlView.autoCurling = true;
		if (curlView!=null){
			bringCurlViewToFront();
		}

		simulateDown(flipStartX,curlView.getHeight()/3);
		curlView.invalidate();

		Handler handler = new Handler();
		handler.postDelayed(new SwipePrevTask(this),80);
	}
	/**
	 * Mirror of curlToPrevious: refused at the last page, pressed 20% in from the right edge, and
	 * continued by SwipeNextTask.
	 */
	private void curlToNext(){
		if (flipping)return;
		if (isLastPage()) return;
		if (pageTransition==PageTransition.Slide)
			animateWebView(true);
		stopBringTask();
		state = State.BUSY;
		flipStartX = (int) (curlView.getWidth() *0.2f);
		flipping = true;
		curlView.autoCurling = true;
		if (curlView!=null){
			bringCurlViewToFront();
		}

		simulateDown(curlView.getWidth()-flipStartX,curlView.getHeight()/3);
		curlView.invalidate();

		Handler handler = new Handler();
		handler.postDelayed(new SwipeNextTask(this),80);
	}


	Timer bringTimer;
	boolean bringStopped;
	
	/**
	 * Stops any running timer first, so only one exists, then schedules BringTimerTask with both
	 * the first delay and the period at renderTimeout ms (1000 by default).
	 */
	public void startBringTask(){
		stopBringTask();
		int interval = renderTimeout;
		bringStopped = false;
		bringTimer = new Timer();
		bringTimer.schedule(new BringTimerTask(this), interval,interval);
	}
	/**
	 * Leaves the timer alone when none exists; bringStopped records that it was cancelled.
	 */
	public void stopBringTask(){
		if (bringTimer!=null)
			bringTimer.cancel();
		
		bringStopped = true;
		bringTimer = null;
	}
	/**
	 * Puts the web view and the overlay above the curl view and sets the state back to NORMAL,
	 * ending the BUSY state set by curl moves.
	 */
	final void bringViewsToFront(){
		bringChildToFront(webView);
		bringChildToFront(fixedControlView);
		state=State.NORMAL;
	}
	/**
	 * Only in Curl mode: the curl view goes above the web view and the overlay above both, and the
	 * overlay frame is refreshed from the current highlight rectangle and zoom.
	 */
	public void bringCurlViewToFront(){
		if (pageTransition!=PageTransition.Curl)return;
		bringChildToFront(curlView);
		bringChildToFront(fixedControlView);
		fixedControlView.updateFrame(getHighlightRect(), webView.getScale(), false);
		postInvalidate();
	}
	public MotionEvent makeMotionEvent(int x,int y,int action){
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),action,x,y, 0);
	}

	/**
	 * Spine index of the current page: (current+1)/2 for single pages, so 5 gives 3 and -1 gives
	 * 0; for spreads the index itself.
	 */
	public int getRealPageIndex(){
		int pageIndex = -100;
		if (isSinglePaged()){
			pageIndex = (currentPageIndex+1)/2;

		}else
			pageIndex = currentPageIndex;
		return pageIndex;
	}
	/**
	 * Reports the whole book as one chapter whose pages are spine items. Position is displacement
	 * divided by the spine count, so page 5 of 10 items gives 0.5; a negative page index is raised
	 * to 0.
	 */
	private PageInformation buildPageInfo(int displacement) {
		PageInformation info = new PageInformation();
		info.chapterIndex = 0;
		info.numberOfChaptersInBook = 1;
		info.pageIndex = getRealPageIndex();
		if (info.pageIndex<0)
			info.pageIndex = 0;
		info.numberOfPagesInChapter = book.spine.size();
		info.pagePositionInBook = (float)(displacement)/info.numberOfPagesInChapter;
		info.pagePositionInChapter = info.pagePositionInBook;
		return info;
	}
	/**
	 * PNG encoding ignores the quality value; the bytes are wrapped as a data URI usable directly
	 * as an img src.
	 */
	public String getStringFromBitmap(Bitmap bitmapPicture) {
		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
		byte[] b = byteArrayBitmapStream.toByteArray();
		String imageDataString = Base64.encodeToString(b, Base64.DEFAULT);
		return "data:image/png;base64," + imageDataString;
		}
	/**
	 * Builds the template for the host page. Upper-case tokens such as TOPMARGIN, DIVPOS0 and
	 * STACKPNG are filled in by buildHtmlPage, so any token added here needs a matching replace
	 * there. The script defines the slot functions that runJavascript calls, and the body has one
	 * absolutely positioned div per slot.
	 */
	private String buildPageHtml(){
		String html = "";
        html = html + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		html = html + "<!DOCTYPE HTML>\n";
		html = html + "<html xmlns=\"http://www.w3.org/1999/xhtml\" style='padding:0;margin:0;'>\n";
		html = html + "<head>\n";
		html = html + "\t<meta name = 'viewport' id='vp' content = \"width=device-width; initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes\"/>\n";
		html = html + "\t<script language='javascript'>";

		html = html + "\t\tvar oldColor,oldElement;";
		html = html + " \t\tvar maxDivs = "+pageSlotCount()+";\n";
		html = html + "\t\tvar currentDivIndex = 0;\n";
		html = html + "\t\t";
		html = html + "\t\t";
		html = html + "\t\tfunction changeElementColor(hash,color,isLeft) {";
		html = html + "\t\t\t\tvar element,iframe,innerDoc;";
		html = html + "\t\t\t\tif (isLeft) {";
		html = html + "\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);";
		html = html + "\t\t\t\t}else {";
		html = html + "\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);";
		html = html + "\t\t\t\t}";
		html = html + "\t\t\t\tinnerDoc = (iframe.contentDocument) ? iframe.contentDocument : iframe.contentWindow.document;";
		html = html + "\t\t\t\telement=innerDoc.getElementById(hash);";
		html = html + "\t\t\t\toldColor=element.style.backgroundColor;";
		html = html + "\t\t\t\toldElement=element;";
		html = html + "\t\t\t\telement.style.backgroundColor = color;";
		html = html + "\t\t}";
		html = html + "";
		// start acts only on the slot in front, so a start call for a slot no longer in front does
		// nothing; errors inside the frame are swallowed.
		html = html + "\t\tfunction start(divIndex,isLeft) {";
		html = html + "\t\t\tif (divIndex!=currentDivIndex) return;";
		html = html + "\t\t\ttry {";
		html = html + "\t\t\t\tvar element,iframe,iWindow;";
		html = html + "\t\t\t\tif (isLeft) {";
		html = html + "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
		html = html + "\t\t\t\t}else {";
		html = html + "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
		html = html + "\t\t\t\t}";
		html = html + "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
		html = html + "\t\t\t\tif (iWindow!=null) iWindow.startPage();";
		html = html + "\t\t\t}catch(err){}";
		html = html + "\t\t}";
		html = html + "\t\t";
		html = html + "\t\t";
		html = html + "\t\tfunction stop(divIndex,isLeft) {";
		html = html + "\t\t\ttry {";
		html = html + "\t\t\t\tvar element,iframe,iWindow;";
		html = html + "\t\t\t\tif (isLeft) {";
		html = html + "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
		html = html + "\t\t\t\t}else {";
		html = html + "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
		html = html + "\t\t\t\t}";
		html = html + "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
		html = html + "\t\t\t\tif (iWindow!=null) iWindow.stopPage();\n";
		html = html + "\t\t\t}catch(err){}";
		html = html + "\t\t}";
		html = html + "\t\t";
		html = html + "\t\t";
		html = html + "\t\tfunction restoreElementColor() {";
		html = html + "\t\t\t\toldElement.style.backgroundColor=oldColor;";
		html = html + "\t\t}";

		html = html + "";
		// Each load replaces the slot's inner HTML with a fresh iframe, discarding the previous
		// frame in that slot; when the frame loads, fixedScript.js is injected into its head.
		html = html + "\t\tfunction loadContentToLeftFrame(divIndex,leftSrc) {";
		html = html + "\t\t\tdocument.getElementById('LeftPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForLeftFrame('+divIndex+');\" id=\"leftFrame'+divIndex+'\" src=\"'    +leftSrc+    '\" frameborder=\"no\" width=\"ABSOLUTELEFTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
		html = html + "\t\t}";
		html = html + "";
		html = html + "\t\tfunction loadContentToRightFrame(divIndex,rightSrc) {";
		html = html + "\t\t\tdocument.getElementById('RightPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForRightFrame('+divIndex+');\" id=\"rightFrame'+divIndex+'\" src=\"'    +rightSrc+    '\" frameborder=\"no\" width=\"ABSOLUTERIGHTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
		html = html + "\t\t}";		
		html = html + "";
		// A zero-delay timeout creates the iframe after the calling script has returned.
		html = html + "\t\tfunction loadContentToLeft(divIndex,src) {";
		html = html + "\t\t\tsetTimeout(function() {";
		html = html + "\t\t\t\tloadContentToLeftFrame(divIndex,src);";
		html = html + "\t\t\t},0);";
		html = html + "\t\t}";
		html = html + "";
		html = html + "\t\tfunction loadContentToRight(divIndex,src) {";
		html = html + "\t\t\tsetTimeout(function() {";
		html = html + "\t\t\t\tloadContentToRightFrame(divIndex,src);";
		html = html + "\t\t\t},0);";
		html = html + "\t\t}";
		html = html + "";
		html = html + "\t\tfunction loadScriptForLeftFrame(divIndex) {";
		html = html + "\t\t\tloadScriptForFrame(divIndex,true);";
		html = html + "\t\t}";
		html = html + "\t\tfunction loadScriptForRightFrame(divIndex) {";
		html = html + "\t\t\tloadScriptForFrame(divIndex,false);";
		html = html + "\t\t}";
		html = html + "\t\tfunction testEngine() {";
		html = html + "\t\t\treturn document.getElementById('body').scrollWidth;";
		html = html + "\t\t}";
		html = html + "";
		html = html + "\t\tfunction loadScriptForFrame(divIndex,isLeft) {";
		html = html + "\t\t\tvar frameName;";
		html = html + "\t\t\tif (isLeft) frameName = 'leftFrame'+divIndex;";
		html = html + "\t\t\telse \t\tframeName = 'rightFrame'+divIndex;";
		html = html + "\t\t\tvar rawframe = document.getElementById(frameName);";
		html = html + "\t\t\tvar doc = rawframe.contentDocument;";
		html = html + "\t\t\tif (!doc && rawframe.contentWindow) {";
		html = html + "\t\t\t\tdoc = rawframe.contentWindow.document;";
		html = html + "\t\t\t}";
		html = html + "\t\t\tvar script = document.createElement('script');";
		html = html + "\t\t\tscript.type = \"text/javascript\";";
		html = html + "\t\t\tscript.src = \"fixedScript.js\";";
		html = html + "\t\t\tdoc.head.appendChild(script);";
		html = html + "\t\t\t";
		html = html + "\t\t}";
		html = html + "";
		html = html + "\t\tfunction fitHeight(height) {";
		html = html + "\t\t\talert('window.innerHeight:'+window.innerHeight);";
		html = html + "\t\t\twindow.resizeTo(window.innerWidth,hegith);";
		html = html + "\t\t}";

		html = html + "";
		// Makes one slot current: all other slots are stopped and, outside Curl mode, hidden and
		// sent back; the chosen slot is started and made visible. In Curl mode the other slots
		// stay visible, so a capture of the whole page includes them.
		html = html + "\t\tfunction bringDivToFront(divIndex) {\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\tcurrentDivIndex = divIndex;\t\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\tfor (var i=0; i<maxDivs; i++) {\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\t\tvar targetDiv = 'div'+i;\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\t\tif (divIndex!=i) {\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\t\t\t\tstop(i,true);\t\t\t\t\t\t\t\t\t\t\t\t\n";
		// Right-frame calls are emitted only for two-page spreads, because single-paged slots have
		// no right frame.
		if (!isSinglePaged())
			html = html + "stop(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
		if (pageTransition!=PageTransition.Curl){
			html = html + "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = -10000; \t\n";
			html = html + "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='hidden';\n";
		}
		html = html + "\t\t\t\t\t}else {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\t\t\t\tstart(i,true); \t\t\t\t\t\t\t\t\t\t\t\t\n";
		if (!isSinglePaged())
			html = html + "start(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
		if (pageTransition!=PageTransition.Curl){
		html = html + "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = 10000;\t\n";
		}
		html = html + "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='visible';\n";
		html = html + "\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\treturn 'Finished';\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		html = html + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

		html = html + "\t</script>";
		html = html + "</head>\n";
		html = html + "<body'>\n";
		// One outer div per slot at its DIVPOS offset; the top, left, right and bottom layers fill
		// the margins around the page area in the background colour.
		for (int i=0; i<pageSlotCount(); i++){
			html = html + "\t<div id='div"+i+"' style='background:#555555;position:absolute;top:DIVPOS"+i+"px;left:0px;width:TOTALWIDTHpx;'>\n";
			
			html = html + "\t\t<div id='TopLayer"+i+"' style='position:absolute;top:0px;left:0px;width:TOTALWIDTHpx;height:TOPMARGINpx;overflow:auto;background:#555555'>\n";
			html = html + "\t\t</div>\n";
			html = html + "\t\t<div id='LeftLayer"+i+"' style='position:absolute;top:TOPMARGINpx;left:0px;width:LEFTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:#555555'>\n";
			html = html + "\t\t</div>\n";
			html = html + "\t\t<div id='LeftPage"+i+"' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:ABSOLUTELEFTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:#FFFFFF'>\n";
			html = html + "\t\t</div>\n";
			if(!isSinglePaged()){
				html = html + "\t\t<div id='RightPage"+i+"' style='position:absolute;top:TOPMARGINpx;left:RIGHTPAGEXpx;width:ABSOLUTERIGHTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:#FFFFFF'>\n";
				html = html + "\t\t</div>\n";
			}
			
			html = html + "\t\t<div id='RightLayer"+i+"' style='position:absolute;top:TOPMARGINpx;left:RIGHTLAYERXpx;width:RIGHTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:#555555'>\n";
			html = html + "\t\t</div>\n";

			html = html + "\t\t<div id='BottomLayer"+i+"' style='position:absolute;top:BOTTOMYpx;left:0px;width:TOTALWIDTHpx;height:BOTTOMMARGINpx;overflow:auto;background:#555555'>\n";
			html = html + "\t\t</div>\n";

			// Stack strips at the outer edges and the centre gutter image are generated only for
			// two-page spreads, and only when the image is set.
			if (stackImage!=null&&!isSinglePaged()){
				html = html + "\t<div id='LeftStackLayer"+i+"' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:#FFFFFF'>\n";
				html = html + "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
				html = html + "\t</div>\n";
				html = html + "\t<div id='RightStackLayer"+i+"' style='position:absolute;top:TOPMARGINpx;left:RIGHTSTACKXpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:#FFFFFF'>\n";
				html = html + "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
				html = html + "\t</div>\n";
			}
			
			if (centerImage!=null&&!isSinglePaged()){
				html = html + "\t<div id='PagesCenterLayer"+i+"' style='position:absolute;top:TOPMARGINpx;left:PAGESCENTERXpx;width:60px;height:ABSOLUTEHEIGHTpx;overflow:hidden'>\n";
				html = html + "\t<img src=\"CENTERPNG\"  height='ABSOLUTEHEIGHTpx' width='60px' />\n";
				html = html + "\t</div>\n";
			}
			html = html + "\t</div>";
		}
		html = html + "</body>\n";		
		html = html + "</html>\n";
		return html;
	}
	/**
	 * Finds the first spine item whose path contains the sanitized path, so a partial path
	 * matches. Returns -1 for null or empty input and the sentinel -10 when nothing matches;
	 * single-paged results become page indexes 2i-1, so spine 0 gives -1 and spine 3 gives 5.
	 */
	private int findSpineIndex(String sAbsolutePath){
		sAbsolutePath = sanitizePath(sAbsolutePath);
		if(sAbsolutePath==null){
			 return -1;
		}
		if(sAbsolutePath.isEmpty()){
			return -1;
		}
		
		int spineIndex = sentinelPageIndex;
		
		for (int i=0; i<book.spine.size(); i++) {
			SpineItem spineItem = (SpineItem) book.spine.get(i);
			if (spineItem.path.contains(sAbsolutePath)) {
				spineIndex = i;
				break;
			}
		}
		if (isSinglePaged()&&spineIndex!=sentinelPageIndex)
			spineIndex = (spineIndex*2)-1;
		
		return spineIndex;
	}
	/**
	 * A path counts as near when it matches the current or the following page index, or when no
	 * spine item matches at all.
	 */
	private boolean isNearCurrentPage(String sAbsolutePath){
		boolean result = false;
		
		int spineIndex = findSpineIndex(sAbsolutePath);
		if (spineIndex==sentinelPageIndex)result = true;
		
		if (spineIndex==currentPageIndex||spineIndex==currentPageIndex+1){
			result = true;
		}
		
		return result;
	}
	int pendingPageIndex;
	Handler handler = new Handler();
	Runnable gotoPageRunnable = new ApplyPageTask(this); 

	/**
	 * Defers the jump: the index is stored and ApplyPageTask runs on this view's handler 1 ms
	 * later.
	 */
	public void gotoPageByPageIndex(int pageIndex){
		pendingPageIndex = pageIndex;
		handler.postDelayed(gotoPageRunnable,1);
	}

	final Handler uiHandler = new DataMessageHandler(this);

	/**
	 * The left server serves with the caller's content listener plus the built-in one, the right
	 * server with the cache listener; ports come from Setting. A start failure is logged and
	 * startInit carries on.
	 */
	private void startServers(){
		BuiltInContentListener builtInContent = new BuiltInContentListener(this);
		try {
			int left = Setting.getPort0();
			int right = Setting.getPort1();
			leftServer = new EpubHttpServer(left,uiHandler,baseDirectory, contentListener,builtInContent,true);
			leftServer.start();
			rightServer = new EpubHttpServer(right,uiHandler,baseDirectory, contentListenerForCache,null);
			rightServer.start();
		} catch (Exception e) {
			logDebug(e.getMessage());
		}
	}
		
	private void stopLeftServer(){
		if (leftServer!=null){
			leftServer.stop();
			leftServer = null;
		}
		leftServer = null;

	}

	private void stopRightServer(){
		if (rightServer!=null){
			rightServer.stop();
			rightServer = null;
		}
		rightServer = null;
	}

	/**
	 * Stops both servers, the web view's timer, its page and the bring timer; called when the view
	 * leaves its window.
	 */
	private void stopAllServers(){
		stopRightServer();
		stopLeftServer();
		webView.stopTimer();
		webView.loadUrl("about:blank");
		stopBringTask();
		
	}
	
	private void openExternalLink(String url){
		Uri uri = Uri.parse(url);  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		getContext().startActivity(intent);
	}

	/**
	 * Releases what this view holds: ports in Setting reset, servers stopped, overlay playback
	 * stopped if the spread had one, the bitmap cache cleared and the children removed.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Setting.resetPorts();
		stopAllServers();
		if (mediaOverlayAvailable)
			mediaOverlayPlayer.stopPlayingParallel();
		if (pageCache!=null)
			pageCache.clear();
		this.removeAllViews();
	}
	/**
	 * Normalises any index to its spread: odd indexes are left pages, even ones right pages. 5
	 * gives left 5 and right 6, 6 gives the same, and -1 gives left -1 and right 0;
	 * currentPageIndex always becomes the left index.
	 */
	private void setCurrentPage(int pageIndex) {
	    if (pageIndex%2==1){
	    	leftPageIndex = pageIndex;
	    	rightPageIndex = pageIndex+1;
	    }else{
	    	leftPageIndex = pageIndex-1;
	    	rightPageIndex = pageIndex;
	    }
		if (pageIndex==-1){
			leftPageIndex = -1;
			rightPageIndex = 0;
		}
		currentPageIndex = leftPageIndex;
	}
	
	private void loadUrl(String url){
		webView.loadUrl(url);
	}
	
	/**
	 * The functions called this way exist only in the host page from buildPageHtml, so that page
	 * must already be loaded.
	 */
	private void runJavascript(String script){
		String url = "javascript:" + script;
		loadUrl(url);
	}
	
	/**
	 * Same spread rule as setCurrentPage without touching fields. Java's % keeps the sign, so -3 %
	 * 2 is -1 and -3 takes the even branch, giving -4; only -1 is special-cased.
	 */
	private int leftSlotPage(int pageIndex) {
		int leftIndex = pageIndex;
		if (pageIndex % 2 == 1) {
			leftIndex = pageIndex;
		} else {
			leftIndex = pageIndex - 1;// maybe -1 or 0 or positive number
		}
		if (pageIndex == -1) {
			leftIndex = -1;
		}
		return leftIndex;
	}

	private int rightSlotPage(int pageIndex) {
		int rightIndex = pageIndex;
		if (pageIndex % 2 == 1) {// page is leftmost.
			rightIndex = pageIndex + 1;
		} else {// page is rightmost.
			rightIndex = pageIndex;
		}
		if (pageIndex == -1) {
			rightIndex = 0;
		}
		return rightIndex;
	}
	
	/**
	 * Creates the slot records once; -100 in leftPageIndex marks a slot as never filled. Clearing
	 * divSlots makes the next call build fresh ones.
	 */
	public void setupDivs(){
		if (divSlots.size()!=0)return;
		for (int i=0; i<pageSlotCount(); i++){
			PageSlot slot = new PageSlot(this);
			slot.divIndex = i;
			slot.leftPageIndex = -100;
			slot.rightPageIndex = -100;
			divSlots.add(slot);
		}
	}
	/**
	 * Picks a slot for pageIndex: the first never-filled one, otherwise the one whose left page is
	 * farthest from the requested left page. With slots holding left pages 1, 3, …, 13 and a
	 * request for 15, the slot holding 1 (distance 14) is reused.
	 */
	public int getEmptyDivIndexByPageIndex(int pageIndex) {
		setupDivs();
		int leftPageIndex = leftSlotPage(pageIndex);
		for (int i = 0; i < divSlots.size(); i++) {
			PageSlot slot = (PageSlot) divSlots.get(i);
			if (slot.leftPageIndex == -100) return i;
		}
		int maxDiff = -1 * 1000 * 1000 * 1000;
		int maxIndex = -10000;
		for (int i = 0; i < divSlots.size(); i++) {
			PageSlot slot = (PageSlot) divSlots.get(i);
			int diff = Math.abs(slot.leftPageIndex - leftPageIndex);
			if (maxDiff < diff) {
				maxDiff = diff;
				maxIndex = i;
			}
		}
		return maxIndex;
	}
	
	/**
	 * Looks a spread up by its left page, so 5 and 6 find the same slot; -1 means the spread is in
	 * no slot.
	 */
	public int getDivIndexByPageIndex(int pageIndex) {
		setupDivs();
		int leftPageIndex = leftSlotPage(pageIndex);

		for (int i=0; i<divSlots.size(); i++){
			PageSlot slot = (PageSlot) divSlots.get(i);
			if (slot.leftPageIndex==leftPageIndex)
				return i;
		}
		return -1;
	}


    /**
     * Single pages map through (page+1)/2, so -1 gives item 0, 1 and 2 give item 1, and 3 gives
     * item 2; spreads use the index directly. Returns null past the end of the spine.
     */
    SpineItem spineItemForPage(int page){
    	int index = page;
    	if (isSinglePaged()){
    		index = (page + 1) / 2;
    	}
    	
        if(index>=book.spine.size()){
        	return null;
        }
    	return (SpineItem) book.spine.get(index);
    }
    
	SpineItem spineItemForSlot(int slot){
		return spineItemForPage(slot);
	}

    /**
     * Low speed means below Jelly Bean, fewer than four cores, or a top frequency under 1400 MHz;
     * an unreadable frequency gives -1 and so also counts as low.
     */
    public boolean isLowSpeed(){
    	boolean low = false;
    	int mhz = getMaxCPUSpeed();
    	int count = countCpuCores();
    	if (getOSVersion()<Build.VERSION_CODES.JELLY_BEAN)low = true;
    	if (count<4)low = true;
    	else if(mhz < 1400) low=true;
    	return low;
    }
   
    /**
     * Frees the full capture and every slot's bitmaps; recycled bitmaps cannot be drawn, so
     * nothing may keep using them afterwards.
     */
    final void recycleBitmaps(){
	    if (curlBitmap!=null){
	    	if (!curlBitmap.isRecycled())
	    		curlBitmap.recycle();
	    	curlBitmap = null;
	    }
	    
	    if (divSlots==null)return;
	    if (divSlots.size()==0)return;
	    PageSlot slot;
		for (int i=0; i<pageSlotCount(); i++){
			slot = (PageSlot) divSlots.get(i);
			if (slot.leftBitmap!=null){
				if (!slot.leftBitmap.isRecycled())
					slot.leftBitmap.recycle();
				slot.leftBitmap = null;
			}
			if (slot.rightBitmap!=null){
				if (!slot.rightBitmap.isRecycled())
					slot.rightBitmap.recycle();
				slot.rightBitmap = null;
			}
		}
    }

	/**
	 * Only in Curl mode and with a listener; CachingStartedTask is posted to the calling thread's
	 * looper instead of running at once.
	 */
	private void notifyCacheStart(){
		if (pageTransition!=PageTransition.Curl)return;
		if (cacheListener!=null){
			final Handler handler = new Handler(); 
			Runnable r = new CachingStartedTask(this);
			handler.post(r);
		}		
	}
	final void notifyCacheDone(){
		if (pageTransition!=PageTransition.Curl)return;
		if (cacheListener!=null){
			final Handler handler = new Handler(); 
			Runnable r = new CachingFinishedTask(this);
			handler.post(r);
		}
	}
	
	/**
	 * Main page-change path: it clears per-page state, sets the spread, resolves its spine items
	 * and media overlays, shows the slot that holds or newly receives the spread, preloads
	 * neighbours and, in Curl mode, captures the slot bitmaps. mediaOverlayPlayer must already
	 * exist, which makeMediaOverlay ensures during openBook.
	 */
	private void showPage(int pageIndex) {
		notifyCacheStart();
		recycleBitmaps();
		
		leftPageUrl = "about:blank";
		rightPageUrl = "about:blank";
		
		leftMediaOverlay = null;
		rightMediaOverlay = null;
		mediaOverlayAvailable = false;
		
		setCurrentPage(pageIndex);

		// The left page is read when it lies inside the book, or at -1 for single pages, where -1
		// is the first spine item; a missing spine item ends showPage here, before any slot is
		// shown.
		if ((leftPageIndex >= 0 && leftPageIndex < getNumberOfPages())
		    || (leftPageIndex == -1 && isSinglePaged())) {
			SpineItem spineItem = spineItemForSlot(leftPageIndex);
			if(spineItem==null){
				return;
			}
			leftPageUrl = spineItem.path;
			if (spineItem.hasMediaOverlay){
				try{
					leftMediaOverlay = book.parseMediaOverlay(spineItem);
					mediaOverlayAvailable = true;
				}catch(Exception e){}
			}else{
				leftMediaOverlay = null;
			}
		}
		// The right page is used only for two-page spreads; an overlay that fails to parse leaves
		// that side without audio but does not stop the page.
		if (rightPageIndex < getNumberOfPages() && !isSinglePaged()) {
			SpineItem spineItem = spineItemForSlot(rightPageIndex);
			rightPageUrl = spineItem.path;
			if (spineItem.hasMediaOverlay){
				try{
					rightMediaOverlay = book.parseMediaOverlay(spineItem);
					mediaOverlayAvailable = true;
				}catch(Exception e){}
			}else{
				rightMediaOverlay = null;
			}

		}
		
		mediaOverlayPlayer.reset();
		
		int emptyIndex;
		// A spread that is in no slot is loaded into a free or evicted slot, shown, and started
		// 2500 ms later; a spread already loaded is only brought to the front.
		int loadedIndex = getDivIndexByPageIndex(pageIndex);
		if (loadedIndex==-1){
			emptyIndex = getEmptyDivIndexByPageIndex(pageIndex);
			loadContentToFrames(emptyIndex, leftPageIndex, rightPageIndex);		
			bringDivToFront(emptyIndex);
			StartPageTask startTask = new StartPageTask(this,emptyIndex);
			final Handler handler = new Handler(); 
			handler.postDelayed(startTask,500*5);
		}else{
			bringDivToFront(loadedIndex);
		}
		// The loop moves one spread at a time in steps of 2, from six indexes back to six ahead,
		// and skips the current index; a current index of 0 is treated as -1 since both name the
		// same spread. For page 5 the targets are -1, 1, 3, 7, 9 and 11: six slots that, with the
		// current one, fill all seven. Targets outside the book are still recorded in a slot, with
		// empty frame sources.
		int pushCount = 2;
		int slotCount = 0;
		int preloadLeft = leftPageSpan();
		
		int preloadRight = curlPageCount();
		if(pageIndex==0)pageIndex=-1;
		// Preload the neighbouring spreads into free slots.
		for (int targetPage = pageIndex-preloadLeft; targetPage<=pageIndex+preloadRight; targetPage += pushCount) {
			if(pageIndex>=-1 && targetPage!=pageIndex){
				slotCount++;
				loadedIndex = getDivIndexByPageIndex(targetPage);
				if(loadedIndex==-1){
					emptyIndex = getEmptyDivIndexByPageIndex(targetPage);
					loadContentToFrames(emptyIndex, leftSlotPage(targetPage), rightSlotPage(targetPage));
				}
			}
		}
		// During a reload the frames are still loading, so the capture is left to RefreshTask
		// after computeDivHeight(slotCount) ms; otherwise the slots are captured now, the curl
		// view synced and caching reported done.
		if (pageTransition!=PageTransition.Curl)return;
		if (reloading){
			notifyCacheStart();
			int delay = computeDivHeight(slotCount);
			Handler handler = new Handler();
			handler.postDelayed(new RefreshTask(this),delay);
		}else{
			captureBitmap();
			syncCurlView();
			notifyCacheDone();
		}
		fastScroll();
	}
	
	final void checkSlotIndices(){
		int pageIndex;
		for (int i=0; i<pageSlotCount(); i++){
			PageSlot slot = (PageSlot) divSlots.get(i);
			pageIndex = slot.divIndex;
		}
	}
	/**
	 * Counts the entries in the CPU sysfs directory that CpuFileFilter accepts; any failure,
	 * including a null listing, gives 1.
	 */
	private int countCpuCores() {
		try{
	        File dir = new File("/sys/devices/system/cpu/");
	        File[] files = dir.listFiles(new CpuFileFilter(this));
	        return files.length;
		}catch(Exception e){
			return 1;
		}
	}
	/**
	 * Reads cpu0 frequency statistics, one "frequency time" pair per line, and returns the highest
	 * frequency with a non-zero time, divided by 1000 to turn kHz into MHz. Returns -1 if the file
	 * cannot be read or no line qualifies; only IOException is caught.
	 */
	public static int getMaxCPUSpeed()
	{
		int maxFreq = -1;
	    try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r")) {
	        boolean done = false;
	
	        while (!done) {
	            final String line = reader.readLine();
	            if (null == line) {
	                done = true;
	                break;
	            }
	            final String[] parts = line.split("\\s+");
	            assert(parts.length == 2);
	            final int freq = Integer.parseInt(parts[1]);
	
	            if (freq > 0) {
	            	int result = Integer.parseInt(parts[0]) / 1000;
	            	if(result>maxFreq)maxFreq = result;
	            }
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	
	    return maxFreq;    
	}
	/**
	 * Assigns a spread to a slot and loads its frames. Sources are spine paths with a "-normal"
	 * suffix, or empty outside the book; the paths go inside single quotes in the script. The
	 * slot's page indexes are recorded before the script runs, so getDivIndexByPageIndex finds the
	 * slot at once.
	 */
	public void loadContentToFrames(int frameIndex, int leftPageIndex,int rightPageIndex){
		String leftSrc = "";
		String rightSrc = "";
		String srcSpeed = "-normal";
		String src;
		if ((leftPageIndex >= 0 && leftPageIndex < getNumberOfPages())
				||(leftPageIndex == -1 && isSinglePaged())) {
				SpineItem leftItem = spineItemForSlot(leftPageIndex);
				// Returning here happens before the slot is claimed, so the slot keeps its
				// previous spread.
				if(leftItem==null)return;
				src = leftItem.path+srcSpeed;
				leftSrc = src;
		}
		if (isSinglePaged())
			rightSrc = "";
		else if(rightPageIndex >= 0 && rightPageIndex < getNumberOfPages()) {
			SpineItem rightItem = spineItemForSlot(rightPageIndex);
			src = rightItem.path+srcSpeed;
			rightSrc = src;
		}
		
		PageSlot slot = (PageSlot) divSlots.get(frameIndex);
		slot.leftPageIndex = leftPageIndex;
		slot.rightPageIndex = rightPageIndex;
		
		String url = "loadContentToLeftFrame("+frameIndex+",'"+leftSrc+"');";
		runJavascript(url);
		
		url = "loadContentToRightFrame("+frameIndex+",'"+rightSrc+"');";
		if (!isSinglePaged())
			runJavascript(url);
		
	}
	/**
	 * Returns null for a null, zero-width or recycled bitmap or a negative origin; a region past
	 * the bitmap's edge makes createBitmap throw, which is printed and also gives null.
	 */
	public android.graphics.Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h) {
		try{
			if (bitmap == null)return null;
			if (bitmap.getWidth() == 0)return null;
			if (bitmap.isRecycled())return null;
            if(x < 0 || y < 0)
                return null;
             
            Bitmap ret = Bitmap.createBitmap(bitmap, x, y, w, h);
            return ret;  
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
    }  
	/**
	 * Draws the picture into an ARGB bitmap of its intrinsic size; on failure the result is null
	 * or a partly drawn bitmap.
	 */
	private static Bitmap drawableToBitmap(PictureDrawable pictureDrawable) {
		Bitmap bitmap = null;
		Canvas canvas = null; 
		try{
		    bitmap = Bitmap.createBitmap(
		        pictureDrawable.getIntrinsicWidth(),
		        pictureDrawable.getIntrinsicHeight(),
		        Bitmap.Config.ARGB_8888);
		    canvas = new Canvas(bitmap); 
		    canvas.drawPicture(pictureDrawable.getPicture());
		}catch(Exception e){
			
		}
	    return bitmap;
	}

	/**
	 * Capture scale relative to CSS pixels: 0.75, or 0.5 before KitKat when curlQuality is above
	 * 0.5.
	 */
	private double bitmapScale(){
		double scale = 0.75;
			if (getOSVersion()<Build.VERSION_CODES.KITKAT&&curlQuality>0.5)
				scale = 0.5;
		return scale;
	}
	
	/**
	 * Pre-KitKat capture: the full-content Picture is rendered, scaled to one slot width by seven
	 * slot heights and split. A live capture is kept, so recycleBitmaps must run before a new one;
	 * with slots 800 high at scale 0.75 the result is 4200 pixels tall.
	 */
	private void captureOldPicture(){
		if (curlBitmap!=null&&!curlBitmap.isRecycled())return;
		double scale = bitmapScale();
		Bitmap bitmap = null;
		try{
			Picture picture = webView.capturePicture();
			bitmap = drawableToBitmap(new PictureDrawable(picture));
		}catch(Exception e){}

		curlBitmap = Bitmap.createScaledBitmap(bitmap, (int)(totalContentWidth*scale), (int)(totalContentHeight*pageSlotCount()*scale), true);
		splitCurlBitmaps();
	}
	/**
	 * KitKat and later: the web view draws itself into a bitmap the size of its content, which is
	 * then scaled and split as on the older path.
	 */
	private void captureWebViewBitmap() {
		if (curlBitmap!=null&&!curlBitmap.isRecycled())return;
		double scale = bitmapScale();
		Bitmap bitmap = Bitmap.createBitmap(webView.getContentWidth(), webView.getContentHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		webView.draw(c);
		
		curlBitmap = Bitmap.createScaledBitmap(bitmap, (int)(totalContentWidth*scale), (int)(totalContentHeight*pageSlotCount()*scale), true);
		splitCurlBitmaps();
	}
	
	final void captureBitmap(){
		if (getOSVersion()<Build.VERSION_CODES.KITKAT){
			captureOldPicture();
		}else{
			captureWebViewBitmap();
		}
	}
	/**
	 * Slot i starts i slot heights down, and the margins are cut away. With leftMargin 40,
	 * topMargin 0, slots 1280 by 800, scale 0.75 and slot 2, the crop is x 30, y 1200, width 900,
	 * height 600.
	 */
	private Bitmap cropSlotBitmap(Bitmap bitmap,int slotIndex){
		double scale = bitmapScale();
		int viewDeltaY = (int) (slotIndex*totalContentHeight);
		Bitmap result;
		result = cropBitmap(
				bitmap,
				(int)(leftMargin*scale),
				(int)((topMargin+viewDeltaY)*scale),
				(int) ((int)(totalContentWidth-leftMargin*2)*scale),(int) ((int)(totalContentHeight-topMargin*2)*scale)
		);  

		return result;
	}
	/**
	 * Captures if needed, then takes the page's bitmap from its slot: for spreads, odd indexes are
	 * left halves and even ones right halves. Null outside Curl mode or when the spread is in no
	 * slot.
	 */
	final Bitmap getPageBitmap(int pageIndex){
		if (pageTransition!=PageTransition.Curl)return null;
		captureBitmap();
		Bitmap bitmap = null;
		int index = getDivIndexByPageIndex(pageIndex);
		if (index<0||index>pageSlotCount()-1)return null;
		PageSlot slot = (PageSlot) divSlots.get(index);

	    if (isDoublePaged()){
	    	if ((pageIndex%2)!=0){
	    		bitmap = slot.leftBitmap;
	    	}else{
	    		bitmap = slot.rightBitmap;
	    	}
	    }else{
	    	bitmap = slot.leftBitmap;
	    }
	    return bitmap;
	}
	/**
	 * Cuts the capture into one bitmap per slot, split into left and right halves for spreads; for
	 * single pages only leftBitmap is set.
	 */
	private void splitCurlBitmaps(){
	    Bitmap croppedBitmap;
	    if (divSlots==null)return;
	    if (divSlots.size()==0)return;
		for (int i=0; i<pageSlotCount(); i++){
			PageSlot slot = (PageSlot) divSlots.get(i);
			croppedBitmap = cropSlotBitmap(curlBitmap, i);
			if (isDoublePaged()){
				Bitmap leftBitmap = leftHalfBitmap(croppedBitmap);
				Bitmap rightBitmap = rightHalfBitmap(croppedBitmap);
				slot.leftBitmap = leftBitmap;
				slot.rightBitmap = rightBitmap;
			}else{
				slot.leftBitmap = croppedBitmap;
			}
		}
	}
	private Bitmap leftHalfBitmap(Bitmap src){
		return cropBitmap(src,0,0,src.getWidth()/2,src.getHeight());
	}
	private Bitmap rightHalfBitmap(Bitmap src){
		return cropBitmap(src,src.getWidth()/2,0,src.getWidth()/2,src.getHeight());
	}	

	/**
	 * currentDivIndex is set first because getDeltaY and the frustum read it. In Curl mode the
	 * slots are stacked, so the web view scrolls to slot i at i slot heights, multiplied by the
	 * zoom.
	 */
	public void bringDivToFront(int divIndex){
		currentDivIndex = divIndex;
		if (pageTransition == PageTransition.Curl){
			int viewDeltaY = (int) (divIndex*totalContentHeight);
			webView.scrollTo(0, (int) (viewDeltaY*webView.getScale()));
		}
		
		String url = "bringDivToFront(" + divIndex + ");";
		runJavascript(url);
	}
	/**
	 * Starts the slot's left frame and, for spreads, its right frame; start ignores a slot that is
	 * not in front.
	 */
	public void startPage(int divIndex){
		String url = "";
		url = "start("+divIndex+",true); ";
		if (!isSinglePaged())
			url = url + "start("+divIndex+",false); ";
		runJavascript(url);
	}
	/**
	 * Rewrites the viewport meta of the loaded page with the current scales, so it must run after
	 * computeLayoutMargins has set them.
	 */
	final void applyInitialScale(){
		String script = "document.getElementById('vp').setAttribute('content','initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes');";
		script = script.replace("INITIALSCALE", Double.toString(initialScale));
		script = script.replace("MINIMUMSCALE", Double.toString(minimumScale));
		runJavascript(script);
	}
	String htmlContent;
	/**
	 * Builds the host page into htmlContent, then loads blank.html from the left server's port.
	 */
	private void prepareLoad(){
		htmlContent = buildHtmlPage();
		int port = Setting.getPort0();
		String url = String.format("http://localhost:%d/blank.html", port);
		webView.loadUrl(url);
	}
	/**
	 * Fills the template's tokens. Margins are computed here while fitDone is false, so the
	 * geometry below always uses the current view size.
	 */
	private String buildHtmlPage(){
		leftPageUrl = "about:blank";
		rightPageUrl = "about:blank";
		
		String html = buildPageHtml();

		if(!fitDone){
			computeLayoutMargins();
			fitDone = false;
		}
		
		// Example for spreads with fixedWidth 600 and leftMargin 40: total width 1280, right page
		// at 640, right layer at 1240, right stack strip at 1228, and the 60-pixel centre image at
		// 610 so it straddles the gutter.
		int totalWidth = leftMargin + book.fixedWidth + book.fixedWidth + leftMargin;
		if (isSinglePaged()){
			totalWidth = leftMargin + book.fixedWidth + leftMargin;
		}
		int rightPageX = leftMargin + book.fixedWidth;
		int rightLayerX = leftMargin + book.fixedWidth + book.fixedWidth;
		if (isSinglePaged()){
			rightPageX = 0;
			rightLayerX = leftMargin + book.fixedWidth;
		}
		int bottomY = topMargin + book.fixedHeight;
		int bottomMargin = topMargin;
		int rightStackX = rightLayerX-stackWidth;
		int centerX = rightPageX-30;
		String stackPng = this.encodedStack;
		String centerPng = this.encodedCenter;
		
		html = html.replace("INITIALSCALE", Double.toString(initialScale));
		html = html.replace("MINIMUMSCALE", Double.toString(minimumScale));

		html = html.replace("ABSOLUTELEFTWIDTH", Integer.toString(book.fixedWidth));
		if (isSinglePaged()){
			html = html.replace("ABSOLUTERIGHTWIDTH", "0");//half page
		}else{
			html = html.replace("ABSOLUTERIGHTWIDTH", Integer.toString(book.fixedWidth));
		}
		html = html.replace("ABSOLUTEHEIGHT", Integer.toString(book.fixedHeight));
		

		html = html.replace("TOPMARGIN", Integer.toString(topMargin));
		html = html.replace("TOTALWIDTH", Integer.toString(totalWidth));
		html = html.replace("LEFTMARGIN", Integer.toString(leftMargin));
		html = html.replace("RIGHTPAGEX", Integer.toString(rightPageX));
		html = html.replace("RIGHTLAYERX", Integer.toString(rightLayerX));
		html = html.replace("RIGHTMARGIN", Integer.toString(leftMargin));
		html = html.replace("BOTTOMY", Integer.toString(bottomY));
		html = html.replace("BOTTOMMARGIN",Integer.toString(bottomMargin));
		html = html.replace("RIGHTSTACKX",Integer.toString(rightStackX));
		html = html.replace("PAGESCENTERX",Integer.toString(centerX));
		html = html.replace("STACKWIDTH",Integer.toString(stackWidth));

		html = html.replace("left.xhtml", leftPageUrl);
		html = html.replace("right.xhtml", rightPageUrl);
		html = html.replace("CENTERPNG", centerPng);
		html = html.replace("STACKPNG", stackPng);
		
		// Every #555555 in the template becomes backgroundColor as six hex digits; the mask drops
		// any alpha, so 0xff555555 also gives #555555.
		html = html.replace("#555555", String.format("#%06x", backgroundColor & 0xffffff));

		
		String key;
		int deltaY;
		// Replacing DIVPOS0 to DIVPOS6 in turn works because no key is a prefix of another; with
		// ten or more slots DIVPOS1 would also match DIVPOS10. In Curl mode slot i sits i slot
		// heights down; otherwise all slots overlap at 0.
		for (int i=0; i<pageSlotCount(); i++){
			key = "DIVPOS"+i;
			if(pageTransition==PageTransition.Curl){
				deltaY = (int) (i*totalContentHeight);
			}else
				deltaY = 0;
			html = html.replace(key, Integer.toString(deltaY));
		}		
		
		return html;
	}
	/**
	 * Uses this view's own size, so before the first layout (0 by 0) it reports landscape.
	 */
	public boolean isPortrait(){
		if (getHeight()>getWidth()){
			return true;
		}
		return false;
	}
	
	/**
	 * The cast requires the context to be an Activity. Jelly Bean and later use getRealMetrics;
	 * earlier systems call Display's getRawWidth through reflection, and any failure gives 0.
	 */
	public int getRawWidth(){
        int width = 0;
        int height = 0;

        Activity activity = (Activity) getContext();
        DisplayMetrics realDm;
        Display d = activity.getWindowManager().getDefaultDisplay();
        Method rawHeightMethod = null;
        
        try {
        	realDm = new DisplayMetrics();
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        		d.getRealMetrics(realDm);
        		width = realDm.widthPixels;
        		height = realDm.heightPixels;
        		return width;
        	}else{
            rawHeightMethod = Display.class.getMethod("getRawHeight");
            Method rawWidthMethod = Display.class.getMethod("getRawWidth");
            try {
            	width  = (Integer)rawWidthMethod.invoke(d);//hardware width
            	height = (Integer) rawHeightMethod.invoke(d);//hardware height
            	return width;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        	}
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return 0;
	}
	/**
	 * Same lookup as getRawWidth, returning the height; 0 on failure.
	 */
	public int getRawHeight(){
        int width = 0;
        int height = 0;
        
        Activity activity = (Activity) getContext();
        DisplayMetrics realDm;
        Display d = activity.getWindowManager().getDefaultDisplay();
        Method rawHeightMethod = null;
        
        try {
        	realDm = new DisplayMetrics();
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        		d.getRealMetrics(realDm);
        		width = realDm.widthPixels;
        		height = realDm.heightPixels;
        		return height;
        	}else{
        		
            rawHeightMethod = Display.class.getMethod("getRawHeight");
            Method rawWidthMethod = Display.class.getMethod("getRawWidth");
            try {
            	width  = (Integer)rawWidthMethod.invoke(d);//hardware width
            	height = (Integer) rawHeightMethod.invoke(d);//hardware height
            	return height;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        	}
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return 0;
	}
	boolean immersiveMode;
	public void setImmersiveMode(boolean immersive){
		immersiveMode = immersive;
	}
	/**
	 * Immersive mode uses the full hardware width from getRawWidth; otherwise the display-metrics
	 * width.
	 */
	public int getRealWidth(){
		int width = 0;
		if (immersiveMode){
			return getRawWidth();
		}else{
			width = this.getResources().getDisplayMetrics().widthPixels;
		}
		return width;
	}
	/**
	 * The raw height is used only in immersive mode on KitKat and later; otherwise this view's own
	 * height.
	 */
	public int getRealHeight(){
		int height = 0;
		if (immersiveMode&&getOSVersion()>=Build.VERSION_CODES.KITKAT){
			return getRawHeight();
		}else{
			height = this.getHeight();
		}
		return height;
	}
	public String getModelName(){
		return Build.MODEL;
	}
	public String getDeviceName(){
		return Build.DEVICE;
	}
	public int getDensityDPI(){
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        return densityDpi;		
	}
	
	/**
	 * fitDone gates computeLayoutMargins in buildHtmlPage, marginsApplied lets the curl margins be
	 * sent once per fit, and reloading tells showPage to defer the capture.
	 */
	boolean sizeKnown = true;
	boolean measured = true;
	boolean marginsApplied = false;
	boolean fitDone = false;
	boolean layouted = true;
	boolean reloading = false;
	// Fits the fixed-layout pages into the view and derives margins and scales from it.
	private void computeLayoutMargins() {
		// Screen pixels are divided by the measuring view's scale to give CSS pixels, and the
		// fixed page ratio is compared with the view ratio to decide between side margins and top
		// margins.
		int imageMargin = 0;
		if (getModelName().contains("Nexus 5")){
			imageMargin = 1;
		}
		int realWidth = getRealWidth();
		int realHeight = getRealHeight();
		double scale = measureWebView.getScale();
		
		int pageWidth = (int) ((float)realWidth/scale);
		int pageHeight = (int) ((float)realHeight/scale);
		
		int htmlWidth = book.fixedWidth;
		int htmlHeight = book.fixedHeight;

		double dualRatio = (float)pageWidth/pageHeight;
		double ratio = (float)(htmlWidth*2)/htmlHeight;//for double
		double singleRatio = (float)htmlWidth/htmlHeight;
		
		int designWidth = 0;
		if (!isSinglePaged())
			designWidth = book.fixedWidth*2;
		else
			designWidth = book.fixedWidth;
		if (isSinglePaged())
			ratio = singleRatio;
		
		// Landscape example with a 1280 by 800 view at scale 1 and 600 by 800 pages as a spread:
		// view ratio 1.6 is at least 1.5, so topMargin 0, leftMargin (1.6*800−1200)/2 = 40, and
		// initialScale 1280/1280 = 1.
		if (!isPortrait()){
			if (dualRatio>=ratio){
				topMargin = 0;
				leftMargin = (int) ((dualRatio*(float)htmlHeight-(float)designWidth)/2.0);
				initialScale = (float)pageWidth/(leftMargin*2+designWidth);
			}else{
				leftMargin = 0;
				topMargin = ((int)(designWidth/dualRatio)-htmlHeight)/2;
				
				initialScale = (float)getHeight()/(topMargin*2+htmlHeight);
			}
			minimumScale = 0.10f;
		}
		
		// Portrait compares against the single-page ratio; a view wider than the page gets side
		// margins and fits the height, a narrower one gets top margins and fits the width. For
		// single pages the minimum scale equals the initial scale.
		if (isPortrait()){
			if (dualRatio>=singleRatio){
				topMargin = 0;
				leftMargin = (int) ((dualRatio*(float)htmlHeight-(float)designWidth)/2.0);
				initialScale = (float)pageHeight/htmlHeight;
			}else{
				leftMargin = 0;
				topMargin = ((int)(designWidth /dualRatio)-htmlHeight )/2;
				initialScale = (float)pageWidth/htmlWidth;
			}
			if (isSinglePaged())
				minimumScale = initialScale;
			else
				minimumScale = 0.10f;
		}

		// Curl margins are fractions of the slot size: the landscape example gives 40/1280 =
		// 0.03125 left and right, and 0 top and bottom.
		curlLeftMargin = (float)leftMargin/(designWidth+leftMargin*2);
		curlRightMargin = curlLeftMargin;
		curlTopMargin = (float)topMargin/(book.fixedHeight+topMargin*2);
		curlBottomMargin = curlTopMargin;
		if (!marginsApplied){
			curlView.setMargins(curlLeftMargin, curlTopMargin, curlRightMargin, curlBottomMargin);		
			marginsApplied = true;
		}
		
		// In landscape initialScale is finally set to minimumScale, which is 0.10 there.
		if (!isPortrait()){
			initialScale = minimumScale;
		}
		totalContentWidth = leftMargin*2 + designWidth;
		totalContentHeight = topMargin*2 + book.fixedHeight;
	}
	
	/**
	 * Returns null for null or empty input and removes every "..", so "../Text/p1.xhtml" becomes
	 * "/Text/p1.xhtml".
	 */
	private String sanitizePath(String sAbsolutePath){
		if(sAbsolutePath==null)
			return null;
		
		if(sAbsolutePath.isEmpty())
		{
			return null;
		}
		
		String sResult = new String(sAbsolutePath);
		if(sResult.contains("..")){
			sResult = sResult.replace("..", "");
		}
		return sResult;
	}

	public void debug0(String msg){
	}
	public void debug1(String msg){
		
	}
	public void debug2(String msg){
		
	}

	
	/**
	 * Outgoing animations move a full parent width in 350 ms, to the right when backward is false
	 * and to the left when true; incoming ones return from the opposite side in 150 ms. There is
	 * no vertical movement.
	 */
	public Animation getTranslateAnimation(boolean backward,boolean reverse){
		float fromX = 0;
		float toX = 0;
		int duration = 500;
		if (!reverse) {
			if (!backward){
				fromX = 0f;
				toX = 1f;
			}
			else{
				fromX = 0f;
				toX = -1f;
			}
			duration = 350;
		}else{
			if(!backward){
				fromX = -1f;
				toX = 0f;
			}else{
				fromX = 1f;
				toX = 0f;
			}
			duration = 150;
		}
		TranslateAnimation animation = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, fromX , Animation.RELATIVE_TO_PARENT, toX , 
			Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,0
			);
		animation.setDuration(duration);
		return animation;
	}
	/**
	 * Starts the slide-out on the web view and hands the slide-in to the listener attached to the
	 * slide-out.
	 */
	public void animateWebView(boolean backward){
		Animation slideOut = getTranslateAnimation(backward, false);
		Animation slideIn = getTranslateAnimation(backward,true);
		slideOut.setAnimationListener(new AnimationEndListener(this,slideIn));
		webView.startAnimation(slideOut);
	}

	/**
	 * Spreads only: at the cover position -1 the web view scrolls to its right end, otherwise to
	 * its left edge, keeping the vertical offset saved by goToPage.
	 */
	public void fastScroll() {
		if (isSinglePaged()){
			return;
		}else{
			if (currentPageIndex==-1){
				scrollTo(webView.getHorizontalRange() - getWidth());
			}else{
				scrollTo(0);
			}
		}
	}
	int scrollY;
	public void scrollTo(int x){
		webView.scrollTo(x, scrollY);
	}

	PageInformation pageInformation;
	/**
	 * Clamps indexes below -1 for single pages, keeps the vertical scroll for fastScroll,
	 * normalises the spread, clears the highlight, shows the page and syncs the curl view. The
	 * moved listener gets PageInformation built from the requested index through PageMovedTask 50
	 * ms later.
	 */
	final void goToPage(int pageIndex){
		if (!isDoublePaged()){
			if (pageIndex<-1)pageIndex=-1;
		}
		scrollY = webView.getVerticalOffset();
		setCurrentPage(pageIndex);
		restoreElementColor();
		showPage(pageIndex);
		syncCurlView();
		
		if (pageMovedListener!=null){
			pageInformation = buildPageInfo(pageIndex);
			Handler handler = new Handler();
			handler.postDelayed(
				new PageMovedTask(this)
			,50);
		}		
	}
	
	/**
	 * Forgets every slot and capture, marks the load as a reload so showPage defers the capture,
	 * clears the web view cache and shows the spread again; setupDivs rebuilds the slots on first
	 * use.
	 */
	final void reloadAt(int pageIndex){
		divSlots.clear();
		recycleBitmaps();
		reloading = true;
		webView.clearCache(true);
		webView.destroyDrawingCache();
		setCurrentPage(pageIndex);
		goToPage(currentPageIndex);
	}
	
	boolean pendingReload;
	/**
	 * Full rebuild: slots and bitmaps are dropped, the host page is rebuilt and loaded, and
	 * ReloadPageTask follows 400 ms later; pendingReload marks that a reload is under way.
	 */
	final void reloadPages(){
		divSlots.clear();
		recycleBitmaps();
		reloading = true;
		pendingReload = true;
		webView.centerOnPage();
		prepareLoad();
		new Handler().postDelayed(new ReloadPageTask(this),400);
	}
	
	/**
	 * Same as reloadPages, but restores the position saved by backupPosition in the numbering of
	 * the new mode: backupIndex, clamped to -1, for single pages and backupLeftIndex for spreads;
	 * RedrawPageTask follows 400 ms later.
	 */
	final void reloadAfterRotation(){
		divSlots.clear();
		recycleBitmaps();
		reloading = true;
		pendingReload = true;
		webView.centerOnPage();
		prepareLoad();
		if (isSinglePaged()){
			currentPageIndex = backupIndex;
			if (currentPageIndex<-1)currentPageIndex=-1;
		}else{
			currentPageIndex = backupLeftIndex;
		}

		new Handler().postDelayed(new RedrawPageTask(this),400);
	}
	public int getOSVersion(){
		return android.os.Build.VERSION.SDK_INT;
	}
	
	void prepareBook(){
		
	}
	public boolean isHeavyBook(){
		if (book.isPubCoder)return true;
		return false;
	}
	
	/**
	 * Single-page index of a spine item: spine 0 gives -1 and spine 3 gives 5.
	 */
	private int pageIndexOfSpine(int spineIndex){
		return (spineIndex*2)-1;
	}
	boolean initStarted = false;
	/**
	 * Starts the servers, opens the book and sets the start page, converting a spine index for
	 * single pages. On KitKat and later the wide viewport and overview mode are switched off and
	 * WideViewportTask continues 500 ms later with the fit recomputed; older systems reload at
	 * once. Any exception is logged and init stops at that point.
	 */
	public void startInit() {
		try{
			startServers();
			openBook();
			prepareBook();
			if (isSinglePaged()){
				currentPageIndex = pageIndexOfSpine(startPageIndex);
			}else
				currentPageIndex = startPageIndex;	
			if (getOSVersion()>=Build.VERSION_CODES.KITKAT){
				marginsApplied = false;
				fitDone = false;
				webView.getSettings().setUseWideViewPort(false);
				webView.getSettings().setLoadWithOverviewMode(false);
				new Handler().postDelayed(new WideViewportTask(this),500);
			}else
				reloadPages();
		}catch(Exception e){
			logDebug("startInit failed " + e);
		}
	}

	/**
	 * Same split as startInit: KitKat and later switch the viewport settings off and continue in
	 * WideViewportResetTask after 500 ms, older systems clear the fit flags and reload at once.
	 */
	public void startRotation(){
		if (getOSVersion()>=Build.VERSION_CODES.KITKAT){
			marginsApplied = false;
			fitDone = false;
			webView.getSettings().setUseWideViewPort(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			new Handler().postDelayed(new WideViewportResetTask(this),500);
		}else{
			marginsApplied = false;
			fitDone = false;
			rotating = false;
			reloadAfterRotation();
		}
	}
	
	boolean rotating = false;
	int backupIndex;
	int backupLeftIndex;
	int backupRightIndex;
	int layoutCount =0;

	/**
	 * Initialisation starts on the second layout pass rather than the first, and initStarted keeps
	 * it to a single run.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layouted = true;
		if (layoutCount>0){
			if (!initialized){
				if (!initStarted){
					initStarted = true;
					startInit();
				}
			}else if (!stable){
			}
		}
		layoutCount++;
	}
	/**
	 * The position is backed up and the bitmaps freed before the children are rebuilt by
	 * initViews; StartRotationTask runs 500 ms later.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		backupPosition();
		recycleBitmaps();
        super.onConfigurationChanged(newConfig);
        stable = false;
        rotating = true;
        initViews();
        new Handler().postDelayed(new StartRotationTask(this),500);
    }
	boolean stable = true;

	private void logDebug(String msg){
		if (Setting.isDebug()){
			Log.w("EPub",msg);
		}
	}
	private void encodeBitmaps(){
		encodeCenterImage();
		encodeStackImage();
	}
	String bookPath;
	String savedPath;
	/**
	 * The cache folder is baseDirectory/<book name without .epub>/caches, so book.epub gives
	 * base/book/caches. Returns true only when the folder was created now; an existing folder or a
	 * failed mkdirs both give false.
	 */
	public boolean makeCacheDirectory(){
		boolean result = false;
		String extra = bookName.replace(".epub", "");
		cacheDirectory = baseDirectory +"/" + extra +"/"+"caches";
		File file = new File(cacheDirectory);
		if (!file.exists()){
			result = file.mkdirs();
		}
		return result;
	}
	

	/**
	 * Does nothing when either name is empty, and removes one trailing slash from baseDirectory.
	 * Order matters: the package is parsed before the viewport meta is read from its first spine
	 * item, the images are encoded before buildHtmlPage uses them, and the overlay player exists
	 * before showPage resets it; LoadBookTask is started last.
	 */
	private void openBook() throws BookException, IOException, ParserConfigurationException, SAXException {
		if (bookName.isEmpty()||baseDirectory.isEmpty())
			return;
		if (baseDirectory.endsWith("/")){
			baseDirectory = baseDirectory.substring(0, baseDirectory.length()-1);
		}
		book = new Book(directRead);
		book.fileName = bookName;
		book.baseDirectory = baseDirectory;
		try {
			book.parseXML(Setting.getPort0());
		} catch (Exception e) {
			throw e;
		}
		readViewportMeta();

		makeCacheDirectory();
		encodeBitmaps();
		makeMediaOverlay();
		new LoadBookTask(this).execute(null,null);
	}

	/**
	 * Reads the page width and height from the viewport meta of the first page.
	 */
	private void readViewportMeta(){
		// Parses the first spine item as XML, with external entities turned off where the parser
		// allows, finds meta name="viewport" and reads width and height from its comma-separated
		// content: "width=600, height=800" gives 600 and 800. Entries without "=" or with
		// non-numeric values are skipped; any other failure keeps the previous sizes.
		try{
			String path = spineItemForSlot(0).path;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(Exception e){
			}
			Node node;
			String nodeValue;
			NodeList metas = factory.newDocumentBuilder().parse(path).getElementsByTagName("meta");
			for(int i=0; i<metas.getLength(); i++){
				node = metas.item(i);
				try{
					nodeValue = node.getAttributes().getNamedItem("name").getNodeValue();
				}catch(Exception e){
					continue;
				}
				if(nodeValue.isEmpty()) continue;
				if(nodeValue.equals("viewport")){
					try{
						nodeValue = node.getAttributes().getNamedItem("content").getNodeValue();
					}catch(Exception e){
						continue;
					}
					String[] parts = nodeValue.split(",");
					for (int k=0; k<parts.length; k++){
						try{
							String kv = parts[k];
							String[] parts2 = kv.split("=");
							parts2[0] = parts2[0].trim();
							parts2[1] = parts2[1].trim();
							if (parts2[0].equalsIgnoreCase("width")){
								book.fixedWidth = Integer.parseInt(parts2[1]);
							}else if(parts2[0].equalsIgnoreCase("height")){
								book.fixedHeight = Integer.parseInt(parts2[1]);
							}
						}catch(Exception e){
							// a value that is not a number, or no "=": the next one is read
						}
					}
				}
			}
		}catch(Exception e){
			
		}
		// Floating-point division, so a height of 0 gives an infinite or NaN ratio instead of an
		// exception.
		book.fixedRatio = (double)book.fixedWidth/book.fixedHeight;
	}
	   
	/**
	 * Makes a MO player
	 */
	public void makeMediaOverlay() {
		// A new player is made on every call and takes the current sequenceBased flag, so
		// setSequenceBasedForMediaOverlay must be called before the book opens to have an effect.
		mediaOverlayPlayer = null;
		mediaOverlayPlayer= new MediaOverlayPlayer(getContext());
		mediaOverlayPlayer.setHost(this);
		mediaOverlayPlayer.setSequenceBased(sequenceBased);
		
	}
	
	/**
	 * returns a location within p element 
	 * @param src : pgap0004.xhtml#par0002.1 
	 * @return : pgap0004.xhtml#par0002.1 => par0002.1
	 */
	public String getHashLocation(String src){
		// Without a "#" the result is empty.
		int i = src.indexOf('#');
		String hash=new String();
		if (i!=-1)
			hash = src.substring(i+1, src.length());
		else
			hash = "";
		return hash;
	}
	

    /**
     * Each parallel's value will be set.(pageIndex,hash,parallelIndex) 
     * A ParallelGroup represents a page
     * A parallel represents an element with audio within a page
     * Parallel contains a Timing and is a node of a ParallelGroup
     */
	@Override
	public void makeParallels(ArrayList parallels) {//left and right
		// Numbers the left page's parallels first and then, for spreads, the right page's, so
		// numbering runs across both: three on the left make the right start at 3. Nothing is
		// added when the spread has no overlay.
		if (!mediaOverlayAvailable)return;
		int parallelIndex = 0;
		ArrayList flat=null;
		Parallel parallel;
		
		String opfDir = book.opfDir;
		
		if (leftMediaOverlay!=null){
			flat = leftMediaOverlay.flatten();
			for (int j=0; j<flat.size(); j++){
				parallel = (Parallel) flat.get(j);
				parallel.pageIndex = leftPageIndex;
				parallel.parallelIndex = parallelIndex;
				parallel.hash = getHashLocation(parallel.info.textSrc);
				// Every "../" is removed and the result is joined to opfDir, so "../audio/p1.mp3"
				// becomes opfDir + "/audio/p1.mp3".
				if (parallel.timing.src.indexOf("../")!=-1)
					parallel.timing.src = parallel.timing.src.replace("../", "");
				parallel.timing.path = opfDir + "/" + parallel.timing.src;
				parallels.add(parallel);
				parallelIndex++;
			}
		}
		if (rightMediaOverlay!=null&&!isSinglePaged()){
			flat = rightMediaOverlay.flatten();
			for (int j=0; j<flat.size(); j++){
				parallel = (Parallel) flat.get(j);
				parallel.pageIndex = rightPageIndex;
				parallel.parallelIndex = parallelIndex;
				parallel.hash = getHashLocation(parallel.info.textSrc);
				if (parallel.timing.src.indexOf("../")!=-1)
					parallel.timing.src = parallel.timing.src.replace("../", "");
				parallel.timing.path = opfDir + "/" + parallel.timing.src;
				parallels.add(parallel);
				parallelIndex++;
			}
		}
	}
	@Override
	public int getPageIndexForMediaOverlay() {
		// Overlays are tied to the left page of the shown spread.
		return leftPageIndex;
	}
	@Override
	public void onParallelStart(Parallel p) {
		// Playback events are forwarded only when a listener is set.
		if (mediaOverlayListener!=null){
			mediaOverlayListener.onParallelStarted(p);
		}
	}
	@Override
	public void onParallelCompleted(Parallel p) {
		if (mediaOverlayListener!=null){
			mediaOverlayListener.onParallelEnded(p);
		}
	}
	@Override
	public void onParallelsCompleted() {
		if (mediaOverlayListener!=null){
			mediaOverlayListener.onParallelsEnded();
		}
	}

	boolean hasMediaOverlay(){
		// True only when a player exists and the shown spread has an overlay; every playback
		// wrapper below does nothing otherwise, and isMediaOverlayAvailable gives the same answer.
		if (mediaOverlayPlayer==null||!mediaOverlayAvailable)
			return false;
		return true;
	}
	boolean isMediaOverlayAvailable(){
		if (!hasMediaOverlay())
			return false;
		return mediaOverlayAvailable;
	}
	
	void playFirstParallel(){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.playFirstParallel();
	}
	void pausePlayingParallel(){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.pausePlayingParallel();
	}
	void stopPlayingParallel(){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.stopPlayingParallel();
	}
	void playParallel(Parallel parallel){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.playParallel(parallel);
	}
	void playParallelByIndex(int parallelIndex){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.playParallelByIndex(parallelIndex);
	}
	Parallel getParallelByIndex(int parallelIndex){
		if (!hasMediaOverlay())return null;
		return mediaOverlayPlayer.getParallel(parallelIndex);
	}
	int parallelCount(){
		if (!hasMediaOverlay())return 0;
		return mediaOverlayPlayer.getParallelCount();
	}
	void playNextParallel(){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.playNextParallel();
	}
	void playPrevParallel(){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.playPrevParallel();
	}
	void resumePlayingParallel(){
		if (!hasMediaOverlay())return;
		mediaOverlayPlayer.resumePlayingParallel();
	}
	boolean isPlayingPaused(){
		if (!hasMediaOverlay())return false;
		return mediaOverlayPlayer.isPlayingPaused();
	}
	boolean isPlayingStarted(){
		if (!hasMediaOverlay())return false;
		return mediaOverlayPlayer.isPlayingStarted();
	}
	boolean sequenceBased;
	void setSequenceBasedForMediaOverlay(boolean sequence){
		sequenceBased = sequence;
	}

	void gotoPageFromSpine(int spineIndex) {
		// A spine index becomes a page index only for single pages, then goes through the deferred
		// jump.
		gotoPageByPageIndex(isSinglePaged() ? pageIndexOfSpine(spineIndex) : spineIndex);
	}

	void curlRightAction(){
		curlToRight();		
	}
	void curlLeftAction(){
		curlToLeft();
	}
	void changeElementColor(String color,String hash,int pageIndex){
		// Odd page indexes are left pages, so the highlight goes to the left frame of the current
		// slot. The hash and colour go into single-quoted script strings in the script function's
		// order, hash first.
		boolean isLeft = false;
		if (pageIndex%2==1)isLeft = true;
		String script = String.format("changeElementColor('%s','%s',%s);",hash,color , isLeft);
		runJavascript(script);
	}
	void restoreElementColor(){
		// Undoes the last changeElementColor; goToPage calls it before each page change.
		runJavascript("restoreElementColor();");
	}

	boolean rotationLocked;  
    int savedOrientation;  
    public void setRotationLocked(boolean locked) {  
        // Locking records the activity's requested orientation and pins the current one; unlocking
        // with false restores the free orientation.
        rotationLocked = locked;  
        if (locked) {  
            lockRotation();  
        } else {  
            unlockRotation();  
        }  
    }  
  
    public void lockRotation() {  
        // Pins the current orientation and picks the reverse variant from the display rotation:
        // portrait at 90 or 180 degrees becomes reverse portrait, and landscape at 180 or 270
        // becomes reverse landscape. Before Froyo only the plain orientations are used.
        Activity activity = (Activity) getContext();  
        savedOrientation = activity.getRequestedOrientation();  
  
        int currentOrientation = getResources().getConfiguration().orientation;  
        switch (currentOrientation) {  
            case Configuration.ORIENTATION_PORTRAIT: {  
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {  
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
                } else {  
                    int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();  
                    switch (orientation) {  
                        case Surface.ROTATION_90:  
                        case Surface.ROTATION_180:  
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);  
                            break;  
  
                        default:  
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
                    }  
                }  
                break;  
            }  
            case Configuration.ORIENTATION_LANDSCAPE:  
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {  
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
                } else {  
                    int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();  
                    switch (orientation) {  
                        case Surface.ROTATION_0:  
                        case Surface.ROTATION_90:  
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
                            break;  
  
                        default:  
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);  
                    }  
                }  
  
                break;  
        }  
    }  
  
    public void unlockRotation() {  
        // setRotationLocked(false) clears the flag before calling this, so that path requests
        // unspecified; savedOrientation is restored only when this is called directly while the
        // flag is still set.
        Activity activity = (Activity) getContext();  
        if (rotationLocked) {  
            activity.setRequestedOrientation(savedOrientation);  
        } else {  
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);  
        }  
    }  


}
