package com.syrevan.epub;

/** On each timer tick: when the zoom has changed with no scroll, the view is held inside the page again. */
class ScrollRunnable implements Runnable {
	final FixedWebView webView;

	ScrollRunnable(FixedWebView v){
		this.webView = v;
	}

	@Override
	public void run(){
		PageView pageView = webView.pageView;
		if (pageView==null || !pageView.initialized || pageView.book==null)return;
		float scale = webView.getScale();
		if (scale==webView.scale)return;
		webView.scale = scale;
		webView.clampScrollToPage();
		pageView.calcGlFactors();
	}
}
