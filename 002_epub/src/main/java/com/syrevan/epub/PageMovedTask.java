/*
 * Runnable that passes the owner's current pageInformation to its page-moved listener.
 */
package com.syrevan.epub;

class PageMovedTask implements Runnable{
	final PageView owner;
	PageMovedTask(PageView v){
		this.owner = v;
	}
	@Override
	public void run() {
		owner.pageMovedListener.onPageMoved(owner.pageInformation);
	}
}
