/*
 * Runs 400 ms after a redraw; below KitKat it reapplies the owner's initial scale, and on newer
 * versions it does nothing.
 */
package com.syrevan.epub;

import android.os.Build;

class RedrawPageDelayedTask implements Runnable{
	final RedrawPageTask task;
	RedrawPageDelayedTask(RedrawPageTask t){
		this.task = t;
	}
	@Override
	public void run() {
		if(task.owner.getOSVersion()<Build.VERSION_CODES.KITKAT){
			task.owner.applyInitialScale();
		}
	}
}
