/*
 * Timer task that acts once: unless bringStopped is already set, it sends message 1 to the owner's
 * bringHandler and asks for a redraw. It then sets bringStopped and stops the bring task.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class BringTimerTask extends TimerTask {
	
	final PageView owner;
	
	BringTimerTask(PageView v){
		this.owner = v;
	}
	
	@Override
	public void run(){
		
		// This check makes a run that was queued after stopping do nothing.
		if( owner.bringStopped == true  ){
			return;
		}
		
		owner.bringHandler.obtainMessage(1).sendToTarget();
		owner.postInvalidate();
		owner.bringStopped = true;
		owner.stopBringTask();
	}

}
