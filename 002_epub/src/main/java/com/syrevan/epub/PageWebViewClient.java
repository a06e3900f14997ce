package com.syrevan.epub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** PageView's web view client: once the generated page (blank.html) has loaded, the page takes touches. */
class PageWebViewClient extends WebViewClient {
	PageView pageView;

	PageWebViewClient(PageView v){
		this.pageView = v;
	}

	void setPageView(PageView v){
		this.pageView = v;
	}

	@Override
	public void onPageFinished(WebView view, String url){
		super.onPageFinished(view, url);
		if (url!=null && url.endsWith("/blank.html"))pageView.initialized = true;
	}
}
