/*
 * Runs 400 ms after a reload; below KitKat it reapplies the owner's initial scale, and on newer
 * versions it does nothing.
 */
package com.syrevan.epub;

import android.os.Build;

class ReloadPageDelayedTask implements Runnable{
	final ReloadPageTask task;
	ReloadPageDelayedTask(ReloadPageTask t){
		this.task = t;
	}
	@Override
	public void run() {
		if(task.owner.getOSVersion()<Build.VERSION_CODES.KITKAT){
			task.owner.applyInitialScale();
		}
	}
}
