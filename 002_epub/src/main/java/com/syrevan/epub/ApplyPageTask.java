/*
 * Runnable that reloads the owner at its pending page index, then syncs the curl view.
 */
package com.syrevan.epub;

class ApplyPageTask implements Runnable{
	final PageView owner;
	ApplyPageTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.reloadAt( owner.pendingPageIndex);
		owner.syncCurlView();
	}
}
