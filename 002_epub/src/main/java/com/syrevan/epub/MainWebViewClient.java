/*
 * Routes every URL load in the main web view and always returns true, so the WebView never
 * navigates by itself. "systemevent:pagingEnd" goes to processSystemEvent. A "systemevent:link" is
 * dropped while a link navigation is in progress, and otherwise handled 100 ms later through
 * LinkClickRunnable, but only on KitKat and later or below Jelly Bean. URLs containing "msg:"
 * become toasts, and anything else is treated as a real link. A finished page starts chapter
 * post-processing.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class  MainWebViewClient extends WebViewClient {
	BookView owner;
	MainWebViewClient(BookView owner){
		this.owner = owner;
	}
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {		
		owner.mainWebView.requestFocus();
		if(url.contains("systemevent:pagingEnd")){
			owner.processSystemEvent(url);
		}else if(url.contains("systemevent:link")){
			if(owner.linkNavigating)return true;
			
			if(owner.getOSVersion()>=Build.VERSION_CODES.KITKAT || owner.getOSVersion()<Build.VERSION_CODES.JELLY_BEAN){
				// The link is handled after a short delay.
				owner.lastUrl = url;
				// The Handler is created on the thread calling this method and posts the runnable
				// back to it.
				new Handler().postDelayed(new LinkClickRunnable(this),100);
			}
		}else if(url.contains("msg:")){
			owner.showToast(url);
		}else{
			owner.handleLink(url);  // real link
		}
		return true;
	}
	@Override
	public void onLoadResource(WebView view,final String url){
		owner.logDebug("onLoadResource "+url);
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon){
		owner.logDebug("onPageStarted "+url);
	}			
	@Override
	public void onPageFinished(WebView view, String url) {		
		owner.logDebug("onPageFinished "+url);
					
		// Loads of a fixZoomRate URL or about:blank return early and do not trigger chapter
		// post-processing.
		if(url.contains("fixZoomRate")||url.contains("about:blank"))return;//corner-case
					
		owner.postProcessChapter();
	}	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		owner.showToast("Error "+ description);
	}
}
