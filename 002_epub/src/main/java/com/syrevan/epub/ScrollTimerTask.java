package com.syrevan.epub;

import java.util.TimerTask;

/** FixedWebView's timer tick: runs its ScrollRunnable on the web view's thread. */
class ScrollTimerTask extends TimerTask {
	final FixedWebView webView;

	ScrollTimerTask(FixedWebView v){
		this.webView = v;
	}

	@Override
	public void run(){
		webView.handler.post(webView.postRunnable);
	}
}
