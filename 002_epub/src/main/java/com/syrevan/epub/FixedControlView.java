package com.syrevan.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * A see-through overlay over PageView's page, brought to the front with the web view or the curl
 * view; it takes no touches. It outlines the page's frame (view pixels) while the curl view is in
 * front, and drops the outline when the web view scrolls or zooms.
 */
class FixedControlView extends View {
	private PageView pageView;
	private Rect frame;
	private boolean hidden = true;
	private final Paint paint = new Paint();

	FixedControlView(Context context){
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
	}

	void setPageView(PageView pageView){
		this.pageView = pageView;
	}

	void updateFrame(Rect frame, float scale, boolean hidden){
		this.frame = frame;
		this.hidden = hidden;
		invalidate();
	}

	/** FixedWebView's zoom: the outline is dropped until the next updateFrame. */
	void applyScale(Rect frame, float scale, boolean hidden){
		updateFrame(frame, scale, hidden);
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (hidden || frame==null)return;
		// a darker shade of the page's background colour
		paint.setColor(0xff000000 | ((pageView.backgroundColor>>1) & 0x7f7f7f));
		canvas.drawRect(frame, paint);
	}
}
