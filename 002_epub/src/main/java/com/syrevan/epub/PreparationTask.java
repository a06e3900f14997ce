package com.syrevan.epub;

/** Posted by Setting.prepare() on the caller's Looper; there is nothing to prepare yet. */
class PreparationTask implements Runnable {
	@Override
	public void run(){
	}
}
