/*
 * WebView subclass that turns off long clicks, can hold a BookView reference, and exposes its
 * horizontal scroll range to other classes.
 */
package com.syrevan.epub;

import android.content.Context;
import android.webkit.WebView;

class SkyWebView extends WebView {
	private BookView owner;
	
	public SkyWebView( Context context )
	{
		super(context);
		setLongClickable(false);
	}
	
	public void setOwner(BookView v){
		this.owner = v;
	}

	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
	    super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public int getHorizontalScrollRange(){
		// computeHorizontalScrollRange is protected in View, so this public wrapper lets other
		// classes read it.
		return computeHorizontalScrollRange();
	}

}
