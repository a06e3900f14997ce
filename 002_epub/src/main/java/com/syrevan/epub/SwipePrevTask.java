/*
 * Ends a simulated previous-page swipe: it releases the touch, redraws the curl view, and
 * schedules SwipePrevFinishTask for 10 ms later.
 */
package com.syrevan.epub;

import android.os.Handler;

class SwipePrevTask implements Runnable{
	final PageView owner;
	
	SwipePrevTask(PageView v){
		this.owner = v;
	}

	@Override
	public void run(){
			// The release x is four times flipStartX, so flipStartX 20 gives 80, at one third of
			// the curl view's height.
			owner.simulateUp(owner.flipStartX*4,owner.curlView.getHeight()/3);
			owner.curlView.invalidate();
			new Handler().postDelayed( new SwipePrevFinishTask(this), 10);
	}
}
