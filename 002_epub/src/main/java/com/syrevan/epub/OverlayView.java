package com.syrevan.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

/**
 * The transparent layer over BookView's page that draws the selection or the highlight rectangles
 * the page's script reports.
 */
class OverlayView extends View {
	final ArrayList rects = new ArrayList();
	final ArrayList colors = new ArrayList();
	final Paint paint = new Paint();

	OverlayView(Context context) {
		super(context);
	}

	void refresh() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < rects.size(); i++) {
			paint.setColor((Integer) colors.get(i));
			canvas.drawRect((Rect) rects.get(i), paint);
		}
	}
}
