/*
 * Handler that brings the owner's views to the front for each message it receives, whatever the
 * message's what code.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler{
	final PageView owner;
	
    UpdateHandler(PageView v) {
    	this.owner = v;
   }

    @Override
    public void handleMessage(Message msg) {
    	owner.bringViewsToFront();
    }
}
