/*
 * Keeps the search web view from navigating by returning true for every URL, and gives it focus
 * first. Each finished page load starts the owner's script application and search.
 */
package com.syrevan.epub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class  SearchWebViewClient  extends WebViewClient {
	BookView owner;
	SearchWebViewClient(BookView owner){
		this.owner = owner;
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		owner.searchWebView.requestFocus();		
		if(url.contains("systemevent")){
		}
		return true;
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		// apply script
		owner.applyScriptAndSearch();
	}
}
