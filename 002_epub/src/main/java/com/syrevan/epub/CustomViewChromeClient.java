/*
 * Chrome client for the book's web view. It accepts every JavaScript alert at once, and returning
 * true keeps the WebView from showing its own dialog. For full-screen video, it stores the custom
 * view and its callback on the owner and tells the owner's video listener. Both show and hide do
 * nothing when there is no listener, and hide also does nothing when no full-screen view is
 * stored.
 */
package com.syrevan.epub;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class CustomViewChromeClient  extends WebChromeClient {
	BookView owner;
	CustomViewChromeClient(BookView owner){
		this.owner = owner;
	}
	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		result.confirm();    
		return true;
	}	
	//For video 
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if(owner.videoListener==null){
			return;	
		}else{
			owner.logDebug("onShowCustomView called");
			owner.customViewCallback = callback;
			owner.fullscreenView = view;
			owner.videoListener.onVideoEntersFullScreen(owner.fullscreenView);
		}
    }
	@Override
    public void onHideCustomView() {
    	if(owner.videoListener==null){
			return;	
		}else if(owner.fullscreenView==null){
			return;
		}
    	owner.logDebug("onHideCustomView called");
    	owner.videoListener.onVideoExitsFromFullScreen();
    	// The view is cleared before the callback, so a second hide call returns early at the null
    	// check above.
    	owner.fullscreenView = null;
    	owner.customViewCallback.onCustomViewHidden();
    }		
}
