/*
 * Timer task that refreshes the curl pages once, then sets syncStopped and stops the sync task.
 * Any later run returns at once.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class FinishSyncTask extends TimerTask{
	BookView owner;
	FinishSyncTask(BookView owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		if(owner.syncStopped)return;
		owner.updateCurlPages();
		owner.syncStopped = true;
		owner.stopSyncTask();		
	}
}
