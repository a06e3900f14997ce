/*
 * Runs 10 ms after a previous-page swipe: it clears the flipping and auto-curl flags, records the
 * backward move, then starts the bring task.
 */
package com.syrevan.epub;

class SwipePrevFinishTask implements Runnable{
	final SwipePrevTask task;
	
	SwipePrevFinishTask(SwipePrevTask t){
		this.task = t;
	}

	@Override
	public void run(){
		task.owner.flipping = false;
		task.owner.curlView.autoCurling = false;
		task.owner.movedToPrev();
		task.owner.startBringTask();
	}
}
