/*
 * Ends a simulated next-page swipe: it releases the touch, redraws the curl view, and schedules
 * SwipeNextFinishTask for 10 ms later on this thread's Looper.
 */
package com.syrevan.epub;

import android.os.Handler;

class SwipeNextTask implements Runnable{
	final PageView owner;
	
	SwipeNextTask(PageView v){
		this.owner = v;
	}

	@Override
	public void run(){
		// The release x is the width minus four times flipStartX; for width 1000 and flipStartX 20
		// that is 920, at one third of the height.
		owner.simulateUp(owner.curlView.getWidth()-owner.flipStartX*4,owner.curlView.getHeight()/3);
		owner.curlView.invalidate();
		new Handler().postDelayed( new SwipeNextFinishTask(this), 10);
	}
}
