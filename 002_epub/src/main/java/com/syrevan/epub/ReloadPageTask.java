/*
 * Runnable that goes to the owner's current page again, syncs the curl view, then schedules the
 * scale check for 400 ms later.
 */
package com.syrevan.epub;

import android.os.Handler;

class ReloadPageTask implements Runnable{
	final PageView owner;

	ReloadPageTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.goToPage( owner.currentPageIndex);
		owner.syncCurlView();
		// new Handler() binds to the calling thread's Looper, so run needs a thread that has one.
		new Handler().postDelayed(new ReloadPageDelayedTask(this), 400);
	}
}
