package com.syrevan.epub;

import android.graphics.Bitmap;

/** One div slot of PageView's generated page: the pages loaded into it (-100: none) and their images for the curl. */
class PageSlot {
	final PageView owner;
	int divIndex;
	int leftPageIndex = -100;
	int rightPageIndex = -100;
	Bitmap leftBitmap;
	Bitmap rightBitmap;

	PageSlot(PageView v){
		this.owner = v;
	}
}
