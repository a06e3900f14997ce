/*
 * Rebuilds the owner's page bitmap after a reload, then unlocks rotation, signals that caching is
 * done and clears the reloading flag.
 */
package com.syrevan.epub;

class RefreshTask implements Runnable{
	final PageView owner;
	RefreshTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.recycleBitmaps();
		owner.webView.invalidate();
		owner.captureBitmap();
		owner.checkSlotIndices();
		owner.syncCurlView();
		owner.unlockRotation();
		owner.notifyCacheDone();
		owner.reloading = false;
	}
}
