/*
 * Turns on wide viewport and overview loading for the owner's web view, then reloads its pages.
 */
package com.syrevan.epub;

class WideViewportTask implements Runnable{
	final PageView owner;
	WideViewportTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.webView.getSettings().setUseWideViewPort(true);
		owner.webView.getSettings().setLoadWithOverviewMode(true);
		owner.reloadPages();
	}
}
