/*
 * Each timer tick gives BookView the next chapter that still needs a page count, one chapter per
 * tick, and stops the paging task once none remain.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class NextChapterPagingTask extends TimerTask{
	BookView owner;
	NextChapterPagingTask(BookView owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		if(!owner.isInitialized)return;
		if(owner.isReloading)return;
		
		// The tick is skipped while waitingPaged is set, so the counter does not move on.
		if(owner.waitingPaged)return;
		int counter = owner.pagingCounter;
		if(counter>=owner.chaptersWithoutPages.size()){
			//finish
			owner.stopPagingTask();
			return;
		}
		int chapterIndex         = (Integer)owner.chaptersWithoutPages.get(counter);
		owner.pagingChapter     = chapterIndex;
		owner.delayedPoster.postDelayed(owner.pagingLoadRunnable,1);
		owner.pagingCounter++;		
	}
}
