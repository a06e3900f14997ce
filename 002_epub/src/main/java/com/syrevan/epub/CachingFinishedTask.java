/*
 * Runnable that unlocks rotation, then tells the caching listener that caching finished, passing
 * the owner's page slot count.
 */
package com.syrevan.epub;

class CachingFinishedTask implements Runnable{
	final PageView owner;
	CachingFinishedTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.unlockRotation();
		owner.cacheListener.onCachingFinished(owner.pageSlotCount());
	}
}
