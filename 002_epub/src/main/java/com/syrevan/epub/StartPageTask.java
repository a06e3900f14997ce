/*
 * Runnable that starts the owner at the page index that was fixed when the task was created.
 */
package com.syrevan.epub;

class StartPageTask implements Runnable{
	final PageView owner;
	private final int pageIndex;
	StartPageTask(PageView v, int pageIndex){
		this.owner = v;
		this.pageIndex = pageIndex;
	}
	@Override
	public void run() {
		owner.startPage(this.pageIndex);
	}
}
