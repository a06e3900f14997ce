package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * What a PageProvider draws on one curl page, side 1 (front) and side 2 (back): colours and
 * bitmaps, painted in the order given. CurlView paints a side into a page rectangle.
 */
class CurlDrawer {
	private final ArrayList[] sides = { new ArrayList(), new ArrayList() };
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint colorPaint = new Paint();

	public void drawColor(int argb, int side){
		sides[side-1].add(Integer.valueOf(argb));
	}

	public void drawBitmap(Bitmap bitmap, int side){
		sides[side-1].add(bitmap);
	}

	void paint(Canvas canvas, RectF dst, int side){
		for (Object layer : sides[side-1]){
			if (layer instanceof Bitmap){
				Bitmap bitmap = (Bitmap) layer;
				if (!bitmap.isRecycled())canvas.drawBitmap(bitmap, null, dst, bitmapPaint);
			}else{
				colorPaint.setColor((Integer) layer);
				canvas.drawRect(dst, colorPaint);
			}
		}
	}
}
