package com.syrevan.epub;

import android.view.MotionEvent;
import android.view.View;

/** Touches on PageView's curl view, while it is in front, go to the page's web view, which decides. */
class CurlTouchListener implements View.OnTouchListener {
	final PageView owner;

	CurlTouchListener(PageView v){
		this.owner = v;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event){
		return owner.webView.onTouchEvent(event);
	}
}
