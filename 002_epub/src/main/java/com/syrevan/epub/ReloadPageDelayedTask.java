package com.syrevan.epub;

class ReloadPageDelayedTask implements Runnable{
	final ReloadPageTask task;
	ReloadPageDelayedTask(ReloadPageTask t){
		this.task = t;
	}
	@Override
	public void run() {
		// The legacy refresh runs only when getOSVersion() is below 19.
		if(task.owner.getOSVersion()<19){
			task.owner.applyInitialScale();
		}
	}
}
