package com.syrevan.epub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The handler BookInformation gives its server. On the main Looper, so any thread may open a book. */
class UiHandler extends Handler {
	final BookInformation owner;

	UiHandler(BookInformation owner){
		super(Looper.getMainLooper());
		this.owner = owner;
	}
	@Override
	public void handleMessage(Message msg){
		// The server posts nothing that BookInformation acts on.
		msg.getData();
	}
}
