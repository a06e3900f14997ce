package com.syrevan.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The page-turn view of both readers: a plain View (drawn on a Canvas) that shows the pages of
 * its PageProvider and follows a drag with the turning page. On release it decides between the
 * next page (a drag to the left of more than a tenth of its width), the previous page (the same
 * to the right) and a cancel, and tells its CurlMoveListener, then moveDone.
 * View mode 1 shows one page; view mode 2 a spread: the back of curl page index-1 on the left,
 * the front of curl page index on the right. The current index stays as it is until the owner
 * sets it again, so the listener reads the index the move started from.
 * While autoCurling is set, the owner simulates the drag and reports the move itself: the
 * listener is not told. atFirstChapter/atLastChapter keep curl page 0 / the last one (the
 * neighbouring chapters' pages) from being turned to.
 */
class CurlView extends View {
	public boolean evenPages;
	public boolean autoCurling;
	public boolean isDragging;
	public boolean atFirstChapter;
	public boolean atLastChapter;

	private PageProvider pageProvider;
	private CurlMoveListener moveListener;
	private View.OnTouchListener touchListener;
	private int currentIndex;
	private int viewMode = 1;
	private final RectF margins = new RectF();
	private final float[] frustum = new float[4];
	private float downX;
	private float dragX;

	public CurlView(Context context, boolean transparent){
		super(context);
		if (!transparent)setBackgroundColor(0xff000000);
	}

	public void setPageListener(PageProvider provider){
		this.pageProvider = provider;
		invalidate();
	}

	public void setMoveListener(CurlMoveListener listener){
		this.moveListener = listener;
	}

	/** Touches on this view go to the listener instead of handleTouchEvent. */
	public void setTouchListener(View.OnTouchListener listener){
		this.touchListener = listener;
	}

	/** A plain View draws when asked (invalidate): mode 0, the only one its caller sets. */
	public void setRenderMode(int mode){
	}

	public void setViewMode(int mode){
		this.viewMode = mode;
		invalidate();
	}

	/** Margins around the page area, as fractions of the view's width and height. */
	public void setMargins(float left, float top, float right, float bottom){
		margins.set(left, top, right, bottom);
		invalidate();
	}

	/**
	 * The part of the view's space that is shown: x from -w/h to w/h and y from -1 (bottom) to 1
	 * (top) show it all. An empty or undefined frustum shows it all.
	 */
	public void setFrustum(float left, float right, float bottom, float top){
		frustum[0] = left;
		frustum[1] = right;
		frustum[2] = bottom;
		frustum[3] = top;
		invalidate();
	}

	public void setCurrentIndex(int index){
		this.currentIndex = index;
		invalidate();
	}

	public int getCurrentIndex(){
		return currentIndex;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if (touchListener!=null)return touchListener.onTouch(this, ev);
		return handleTouchEvent(ev);
	}

	public boolean handleTouchEvent(MotionEvent ev){
		float x = ev.getX();
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				downX = x;
				dragX = x;
				isDragging = true;
				break;
			case MotionEvent.ACTION_MOVE:
				dragX = x;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!isDragging)break;
				dragX = x;
				isDragging = false;
				release(ev.getAction()==MotionEvent.ACTION_UP ? x-downX : 0);
				break;
		}
		invalidate();
		return true;
	}

	private void release(float dx){
		if (autoCurling || moveListener==null)return;
		float threshold = getWidth()/10f;
		if (dx < -threshold && canTurn(false))
			moveListener.movedToNext();
		else if (dx > threshold && canTurn(true))
			moveListener.movedToPrev();
		else
			moveListener.moveCancelled();
		moveListener.moveDone();
	}

	private boolean canTurn(boolean toLeft){
		int count = pageProvider==null ? 0 : pageProvider.getPageCount();
		boolean inside;
		if (toLeft)inside = currentIndex > (atFirstChapter ? 1 : 0);
		else inside = currentIndex < count-(atLastChapter ? 2 : 1);
		return inside && moveListener.curlAvailable(toLeft);
	}

	private RectF pageRect(){
		float w = getWidth(), h = getHeight();
		RectF r = new RectF(w*margins.left, h*margins.top, w*(1-margins.right), h*(1-margins.bottom));
		float fw = frustum[1]-frustum[0], fh = frustum[3]-frustum[2];
		if (!(fw>0 && fh>0) || Float.isInfinite(fw) || Float.isInfinite(fh) || h==0)return r;
		float ratio = w/h;
		// view pixels -> view space -> pixels of the shown part
		float sx = 2*ratio/fw, sy = 2/fh;
		float ox = (-ratio-frustum[0])/fw*w, oy = (frustum[3]-1)/fh*h;
		return new RectF(ox+r.left*sx, oy+r.top*sy, ox+r.right*sx, oy+r.bottom*sy);
	}

	private void paintSide(Canvas canvas, int index, int side, RectF dst, float clipLeft, float clipRight){
		if (index<0 || index>=pageProvider.getPageCount() || clipRight<=clipLeft)return;
		CurlDrawer drawer = new CurlDrawer();
		pageProvider.drawPages(drawer, (int) dst.width(), (int) dst.height(), index);
		canvas.save();
		canvas.clipRect(clipLeft, dst.top, clipRight, dst.bottom);
		drawer.paint(canvas, dst, side);
		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (pageProvider==null)return;
		RectF page = pageRect();
		if (page.width()<1 || page.height()<1)return;
		int c = currentIndex;
		boolean next = dragX < downX;
		float x = Math.max(page.left, Math.min(page.right, dragX));
		if (viewMode==2){
			float mid = page.centerX();
			RectF left = new RectF(page.left, page.top, mid, page.bottom);
			RectF right = new RectF(mid, page.top, page.right, page.bottom);
			paintSide(canvas, isDragging && !next ? c-2 : c-1, 2, left, left.left, left.right);
			paintSide(canvas, isDragging && next ? c+1 : c, 1, right, right.left, right.right);
			// the turning sheet is fixed at the spine and reaches to the finger
			int sheet = next ? c : c-1;
			if (isDragging && x>=mid)paintSide(canvas, sheet, 1, right, mid, x);
			else if (isDragging)paintSide(canvas, sheet, 2, left, x, mid);
		}else{
			paintSide(canvas, isDragging && next ? c+1 : c, 1, page, page.left, page.right);
			// the turning page is fixed at the left edge and reaches to the finger
			if (isDragging)paintSide(canvas, next ? c : c-1, 1, page, page.left, x);
		}
	}
}
