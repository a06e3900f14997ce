package com.syrevan.epub;

class RedrawPageDelayedTask implements Runnable{
	final RedrawPageTask task;
	RedrawPageDelayedTask(RedrawPageTask t){
		this.task = t;
	}
	@Override
	public void run() {
		// Only when getOSVersion() is below 19, as in ReloadPageDelayedTask.
		if(task.owner.getOSVersion()<19){
			task.owner.applyInitialScale();
		}
	}
}
