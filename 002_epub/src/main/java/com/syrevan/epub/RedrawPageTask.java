/*
 * Runnable that shows the owner's current page again, syncs the curl view, then schedules the
 * scale check for 400 ms later.
 */
package com.syrevan.epub;

import android.os.Handler;

class RedrawPageTask implements Runnable{
	final PageView owner;

	RedrawPageTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.goToPage( owner.currentPageIndex);
		owner.syncCurlView();
		// new Handler() binds to the calling thread's Looper, so run must be called on a thread
		// that has one.
		new Handler().postDelayed(new RedrawPageDelayedTask(this), 400);
	}
}
