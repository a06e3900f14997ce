/*
 * Shows fixed-layout page content for a PageView, whose fields it reads and writes, so pageView
 * must be set before scroll or touch events arrive. Each scroll change recaches the scale and
 * offsets, reapplies the scale, keeps the view inside the current page, recomputes GL factors and
 * posts a ScrollCheckRunnable. Touches become page turns: taps in the side navigation strips, or
 * horizontal drags at the scroll edges, either through curlView or by direct curl calls. A Timer
 * runs ScrollTimerTask every 10 ms from construction until stopTimer.
 */
package com.syrevan.epub;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Timer;

class FixedWebView extends WebView {
	/**
	 * Cached zoom scale, refreshed by scroll and touch handling; centerOnPage uses this cached
	 * value without reading it again.
	 */
	float scale;
    public PageView pageView;

	Timer timer = null;
	Handler handler = new Handler();
	Runnable postRunnable = new ScrollRunnable(this); 
			

	
	
	public FixedWebView(Context context) {
		super(context);
		startTimer();
	}	

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns true whatever the superclass returns, so parent views always see the event as
        // handled.
        super.dispatchTouchEvent(ev);
        return true;
    }
	
	public MotionEvent createMotionEvent(int x,int y,int action)
	{
		// Down time and event time are the same instant, and metaState is 0.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}
	

	 /**
	  * Snapshots refreshed in onScrollChanged and the touch methods.
	  */
	 public int horizontalOffset = 0;
	 public int verticalOffset = 0;
	 public int horizontalRange = 0;
	 public int verticalRange = 0;

	 
	
	public int getHorizontalOffset()
	{
		return computeHorizontalScrollOffset();
	}
	public int getVerticalOffset()
	{
		return computeVerticalScrollOffset();
	}
	
	public int getHorizontalRange()
	{
		return computeHorizontalScrollRange();
	}
	
	public int getVerticalRange()
	{
		return computeVerticalScrollRange();
	}
	
	public int getContentWidth()
	{
		return getHorizontalRange();
	}
	
	@Override
	public int getContentHeight(){
		return getVerticalRange();
	}


	
	
	
	public void centerOnPage()
	{
		// For example, a height of 1000 at scale 2 is 500 page units; with fixedHeight 800 and
		// topMargin 50, offset is 450-250=200, so scrollY is 400.
		int canvasHeight = (int)(((double)this.getHeight()/scale));
		int pageHeight = pageView.book.fixedHeight;	
		int offset = (pageHeight + pageView.topMargin*2)/2 - canvasHeight/2;
		int scrollY = (int)(offset*scale);
		scrollTo (horizontalOffset, scrollY);
		pageView.scrollY = scrollY;
	}

	/**
	 * Treats the content as large when its height in page units is more than twice
	 * totalContentHeight; 4000 px at scale 2 is 2000, which exceeds 2*900.
	 */
	public boolean isContentLarge()
	{
		double s = getScale();
		int canvasHeight = (int)(((double)getContentHeight()/s));
		int fullOccupied = (int)(pageView.totalContentHeight)*2;
		if(canvasHeight>fullOccupied)
		{
			return true;
		}
		return false;
	}
	
	public int getCurrentDivOffset(){
		int div = 0;
		if(!isContentLarge())
		{
			div = 0;
		}
		else{
			// For example, currentDivIndex 1 with totalContentHeight 900 gives a div of 900.
			div = (int)(pageView.currentDivIndex*pageView.totalContentHeight);
		}
		return div;	
	}


    // keeps the visible area inside the current page; returns false when it had to scroll
    boolean clampScrollToPage(){
		int div = getCurrentDivOffset();
        double s = getScale();
        int scrolledPositionX = computeHorizontalScrollOffset();

    	int canvasHeight = (int)(getHeight()/s);

        int canvasY = (int)(computeVerticalScrollOffset()/s);
        int pageBottomY = pageView.topMargin + pageView.book.fixedHeight + div;


        //page
        int expectedCanvasY = pageView.topMargin + div;
		int canvasBottomY = canvasY + (int)(getHeight()/s);
		
		
		if(canvasHeight > pageView.book.fixedHeight)
		{
			int offset = (pageView.topMargin*2 + pageView.book.fixedHeight)/2 - canvasHeight/2 + div;
			int scrollY = (int)(offset*s);
			scrollTo (scrolledPositionX, scrollY);
            return false;
		}

        if(canvasBottomY >= pageBottomY)
        {
            //need to move up
            int canvasYAdjusted = pageBottomY - canvasHeight;
			int scrollY = (int)(canvasYAdjusted*s);
			scrollTo (scrolledPositionX, scrollY);
            pageView.scrollY = scrollY;
            return false;
        }
        else if(canvasY<=expectedCanvasY)
        {
            int canvasYAdjusted = pageView.topMargin + div;
            int scrollY = (int)(canvasYAdjusted*s);
            scrollTo (scrolledPositionX, scrollY);
            pageView.scrollY = scrollY;
            return false;
        }
        return true;

	}
	


	
	
	private void startTimer(){
		timer = new Timer();
		ScrollTimerTask task = new ScrollTimerTask(this);
		int delay = 10;	
		int period = 10;	
		// First run comes after 20 ms, then one every 10 ms.
		timer.schedule(task, delay*2, period);
	}
	
	/**
	 * The null check lets stopTimer be called more than once.
	 */
	public void stopTimer(){
		if(timer!=null){
			timer.cancel();
		}
		timer = null;
	}		


	@Override
	protected void onScrollChanged(int newHorizontalOffset, int newVerticalOffset, int oldHorizontalOffset, int oldVerticalOffset) {
	    super.onScrollChanged(newHorizontalOffset, newVerticalOffset, oldHorizontalOffset, oldVerticalOffset);

        scale = getScale();
        horizontalOffset = this.computeHorizontalScrollOffset();
        verticalOffset = this.computeVerticalScrollOffset();
        horizontalRange = this.computeHorizontalScrollRange();
        verticalRange = this.computeVerticalScrollRange();

        pageView.fixedControlView.applyScale(null,getScale(),true);
        clampScrollToPage();

        pageView.calcGlFactors();

        // Stores the offset read last: when clampScrollToPage scrolled, the onScrollChanged its
        // scrollTo caused has read the clamped offset into verticalOffset already.
        pageView.scrollY = verticalOffset;

		// A fresh Handler posts one delayed check for each scroll change.
		new Handler().postDelayed(new ScrollCheckRunnable (this),10);
	}
	
	
	
	
	@Override
	public boolean zoomIn()
	{
		return super.zoomIn();
	}
	
	/**
	 * Zooms out the WebView.
	 * 
	 * @return true if the zoom out succeeds, false if no zoom changes
	 */
	@Override
	public boolean zoomOut() {
		return super.zoomOut();
	}
	
	
	
	
	int lastX = 0;
	int lastY = 0;
	int downX = 0;
	int downY = 0;

	private int lastHorizontalOffset;
	private int lastVerticalOffset;
	
	private int moveCount = 0;	
	private boolean hasMoved = false;
	private boolean curlStarted = false;
	
	
	public boolean isInLeftNavArea(int x,int y)
	{
		scale = getScale();
		horizontalOffset = this.computeHorizontalScrollOffset();
		verticalOffset = this.computeVerticalScrollOffset();
		// For example, x 100 at scale 2 with no offset is 50; leftMargin 20, fixedWidth 600 and
		// ratio 0.2 give a limit of 140, so the touch counts as left.
		int offsetX = (int)((horizontalOffset + x)/scale);
		if((offsetX <= pageView.leftMargin + pageView.book.fixedWidth*pageView.navigationAreaWidthRatio)  && hasMoved == false)
		{
			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean isInRightNavArea(int x,int y)
	{
		scale = getScale();
		horizontalOffset = this.computeHorizontalScrollOffset();
		verticalOffset = this.computeVerticalScrollOffset();
		
		int offsetX = (int)((horizontalOffset + x)/scale);
		// A two-page spread doubles the width; with leftMargin 20, fixedWidth 600 and ratio 0.2,
		// the right strip starts at 1100.
		int width = pageView.book.fixedWidth*2;
		if(pageView.isSinglePaged())
		{
			width = pageView.book.fixedWidth;
		}
				
		
		if((offsetX >= pageView.leftMargin + width - pageView.book.fixedWidth*pageView.navigationAreaWidthRatio)  && hasMoved == false)
		{
			return true;
		}
		else{
			return false;
		}		
	}
	

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// The WebView handles the event first, so zoom and scroll still work while pageView is
    	// uninitialized.
    	super.onTouchEvent(ev);
    	if(!pageView.initialized)
    	{
    		return false;
    	}
    	
        int touchCount = ev.getPointerCount();        
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        scale = getScale();
        horizontalOffset = this.computeHorizontalScrollOffset();
        verticalOffset = this.computeVerticalScrollOffset();
        horizontalRange = this.computeHorizontalScrollRange();
        verticalRange = this.computeVerticalScrollRange();
        int rangeHorizontal = horizontalRange - horizontalOffset;
        // touch x in page coordinates
        int offsetX = (int)((horizontalOffset + x)/scale);

        switch (action) {
	        case MotionEvent.ACTION_DOWN:
				hasMoved = false;
	    		lastX = x;
	    		lastY = y;
				downX = x;
				downY = y;
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        	// moveCount is reset only here, so drag counting starts over with each gesture.
	        	moveCount = 0;        	
				
				if(pageView.pageTransition == PageTransition.Curl)
				{
					// Curl mode: a still tap in a side strip curls unless the book is already at
					// that end; any other release goes to curlView to finish a drag.
					if((offsetX <= pageView.leftMargin + pageView.book.fixedWidth*pageView.navigationAreaWidthRatio)  && hasMoved == false && !pageView.isFirstPage() )
					{		
						pageView.calcGlFactors();
						pageView.curlToLeft();
						hasMoved = false;
						return false;
					}
					
					else if((offsetX >= pageView.leftMargin + pageView.book.fixedWidth*(pageView.isSinglePaged() ? 1 : 2) - pageView.book.fixedWidth*pageView.navigationAreaWidthRatio)  && hasMoved == false  && !pageView.isLastPage())
					{	
						pageView.calcGlFactors();
						pageView.curlToRight();
						hasMoved = false;
						return false;
					}		        	
		        	
		        	 
		        	if(pageView.curlView!=null)
		        	{
		        		pageView.curlView.handleTouchEvent(ev);
		        	}
					
				}
				else{
					
					// Other transitions use the drag direction from the down point: a finger that
					// moved left curls right.
					if(hasMoved && (downX - x)>0)
					{
						pageView.curlToRight();
					}
					
					else if(hasMoved && (downX - x)<0)
					{
						pageView.curlToLeft();
					}
				}				

	            
	        	if(hasMoved==false)
	        	{
	        		if(pageView.clickListener!=null)
	        		{
		        		// A click needs the exact down coordinates; a one-pixel drift suppresses
		        		// it.
		        		if(downX==x && downY==y)
		        		{
		        			pageView.clickListener.onClick(downX,downY);
		        		}		        		
	        		}
	        	}				
				
				// The bring task restarts on every release and is stopped on every move.
				pageView.startBringTask();
				curlStarted = false;
				hasMoved = false;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	pageView.stopBringTask();
	        	int dx = Math.abs(lastX - x);

				int rangeHorizontalMargin = 15 ;
	        	// A page drag counts only when the WebView did not scroll since the last move, one
	        	// finger is down, and the view is within 15 px of either horizontal end. Example:
	        	// range 2000, offset 990, width 1000 gives 1010, within 10 of the width.
	        	if( 	(horizontalOffset==lastHorizontalOffset && verticalOffset==lastVerticalOffset) && 
	        			(touchCount==1) && (horizontalOffset<rangeHorizontalMargin || Math.abs(rangeHorizontal - getWidth()) < rangeHorizontalMargin) 
	        	)
	        	{
	        		int threshold = 5;
		            boolean isLargeEnoughMovement = (Math.abs(lastX - x)>threshold);
					
		            // The number of qualifying moves required before a turn starts: 2, or 3 in
		            // portrait.
		            int target = 2;
		            if(pageView.isPortrait())
		            {
		            	target = 3;
		            }
                    if(moveCount>=target && isLargeEnoughMovement)
		            {
						hasMoved = true;
                    	pageView.calcGlFactors();

						int pointerCount = ev.getPointerCount();
		            	if(pageView.pageTransition == PageTransition.Curl)
		            	{
			            	if(!curlStarted)
			            	{
			                	if(pointerCount==1)
			            		{
				            		pageView.bringCurlViewToFront();
			                	}
		                		
			                	// The first qualifying move sends a synthetic down at the current
			                	// point, so the curl begins under the finger.
			                	MotionEvent down = createMotionEvent(x,y,MotionEvent.ACTION_DOWN);
			                	if(pageView.curlView!=null)
			                	{
			                		pageView.curlView.handleTouchEvent(down);
			                	}
			                	curlStarted = true;		            		
			            	}
			            	else{
		                    	if(pageView.curlView!=null)
		                    	{
		                    		pageView.curlView.handleTouchEvent(ev);
		                    	}				            	
		                    	curlStarted = true;
			            	}		            					
		            	}
						lastX = x;
						lastY = y;

						// This early return skips updating the last scroll offsets.
						return true;
		            }
		            else{
			            moveCount++;
		            }					
	        	}	
	    		lastX = x;
	    		lastY = y;	
				lastHorizontalOffset = horizontalOffset;
				lastVerticalOffset = verticalOffset;

	            break;
	        default :
	            break;
        }
        // the event is always consumed here
        return true;
    }
    
	
	
	
	
	
}
