/*
 * Handler bound to a PageView; for each message it reads the message's data bundle and does
 * nothing further with it.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

class DataMessageHandler extends Handler{
	final PageView owner;
	
	DataMessageHandler(PageView v){
		this.owner = v;
	}
	@Override
	public void  handleMessage(Message msg){
		msg.getData();
	}

}
