/*
 * Runs 10 ms after a next-page swipe: it clears the flipping and auto-curl flags, records the
 * forward move, then starts the bring task.
 */
package com.syrevan.epub;

class SwipeNextFinishTask implements Runnable{
	final SwipeNextTask task;
	
	SwipeNextFinishTask(SwipeNextTask t){
		this.task = t;
	}

	@Override
	public void run(){
		task.owner.flipping = false;
		task.owner.curlView.autoCurling = false;
		task.owner.movedToNext();
		task.owner.startBringTask();
	}
}
