/*
 * Counterpart of the finished task: it locks rotation, then reports that caching started, with the
 * slot count.
 */
package com.syrevan.epub;

class CachingStartedTask implements Runnable{
	final PageView owner;
	CachingStartedTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.lockRotation();
		owner.cacheListener.onCachingStarted(owner.pageSlotCount());
	}
}
