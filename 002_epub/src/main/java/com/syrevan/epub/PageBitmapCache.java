package com.syrevan.epub;

import android.graphics.Bitmap;

import java.util.HashMap;

/** Page images by page index, for the curl transition. A replaced or cleared image is recycled. */
class PageBitmapCache {
	private final HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

	void put(int index, Bitmap bitmap){
		Bitmap old = bitmaps.put(index, bitmap);
		if (old!=null && old!=bitmap && !old.isRecycled())old.recycle();
	}

	Bitmap get(int index){
		return bitmaps.get(index);
	}

	void clear(){
		for (Bitmap bitmap : bitmaps.values()){
			if (!bitmap.isRecycled())bitmap.recycle();
		}
		bitmaps.clear();
	}
}
