/*
 * Timer tick that waits until BookView is initialized, not reloading and not waitingPaged, then
 * posts pagingFinishedRunnable and stops its own timer.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class PagingFinishWaitTask extends TimerTask{
	BookView owner;
	PagingFinishWaitTask(BookView owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		if(!owner.isInitialized)return;
		if(owner.isReloading)return;				
		if(owner.waitingPaged)return;
		owner.delayedPoster.postDelayed(owner.pagingFinishedRunnable,1);
		owner.stopFinishWaitTimer();
	}
	
}
