package com.syrevan.epub;

class RefreshTask implements Runnable{
	final PageView owner;
	RefreshTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.prepareRefresh();
		owner.webView.invalidate();
		owner.refreshPageViews();
		owner.refreshOverlays();
		owner.syncCurlView();
		owner.unlockRotation();
		owner.finishRefresh();
		// Cleared last, so reloading stays true through every refresh step above.
		owner.reloading = false;
	}
}
