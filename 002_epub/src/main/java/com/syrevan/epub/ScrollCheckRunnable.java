package com.syrevan.epub;

/** Runs after a scroll has settled: holds the view inside the current page. */
class ScrollCheckRunnable implements Runnable {
	final FixedWebView webView;

	ScrollCheckRunnable(FixedWebView v){
		this.webView = v;
	}

	@Override
	public void run(){
		if (webView.pageView==null || webView.pageView.book==null)return;
		webView.clampScrollToPage();
	}
}
