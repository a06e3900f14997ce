/*
 * Deferred link handling: it turns on the hardware layer, then handles the URL that
 * MainWebViewClient stored in owner.lastUrl before posting this.
 */
package com.syrevan.epub;

class LinkClickRunnable implements Runnable{
	MainWebViewClient client;
	LinkClickRunnable(MainWebViewClient client){
		this.client = client;				
	}
	@Override
	public void run(){
		client.owner.enableHardwareLayer();
		client.owner.handleLink(client.owner.lastUrl);				
	}
}
