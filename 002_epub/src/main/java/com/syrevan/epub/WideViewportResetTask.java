/*
 * Turns wide viewport and overview mode back on, clears the rotating flag, then reloads the owner
 * after rotation.
 */
package com.syrevan.epub;

class WideViewportResetTask implements Runnable{
	final PageView owner;
	WideViewportResetTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.webView.getSettings().setUseWideViewPort(true);
		owner.webView.getSettings().setLoadWithOverviewMode(true);
		owner.rotating = false;
		owner.reloadAfterRotation();
	}
}
