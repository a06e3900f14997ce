/*
 * Long-click listener that always returns true, so each long click is consumed and nothing else
 * happens.
 */
package com.syrevan.epub;

import android.view.View;

class ConsumeLongClickListener implements View.OnLongClickListener{
	final PageView owner;
	
	ConsumeLongClickListener(PageView v){
		this.owner = v;
	}
	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
