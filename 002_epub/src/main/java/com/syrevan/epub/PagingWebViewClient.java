/*
 * Client of the paging web view: it takes over every navigation, sends URLs containing systemevent
 * to BookView.onPagingEvent, and applies the paging script after each finished load.
 */
package com.syrevan.epub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class  PagingWebViewClient  extends WebViewClient {
	BookView owner;
	
	PagingWebViewClient(BookView owner){
		this.owner = owner;
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		owner.pagingWebView.requestFocus();		
		if(url.contains("systemevent")){
			owner.onPagingEvent(url);
		}
		return true;
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		owner.applyPagingScript();
	}	
}
