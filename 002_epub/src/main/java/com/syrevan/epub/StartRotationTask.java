/*
 * Runnable that calls the owner's startRotation when it runs.
 */
package com.syrevan.epub;

class StartRotationTask implements Runnable{
	final PageView owner;
	StartRotationTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.startRotation();
	}
}
