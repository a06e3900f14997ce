package com.syrevan.epub;

import android.graphics.Rect;

/**
 * A rectangle as the page's script reports it, in view pixels.
 */
class HighlightRect {
	int left;
	int top;
	int right;
	int bottom;

	HighlightRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	Rect toRect() {
		return new Rect(left, top, right, bottom);
	}
}
