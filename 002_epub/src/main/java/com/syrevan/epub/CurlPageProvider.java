/*
 * Supplies the curl page-turn view with its page count and with the bitmaps for each curl index,
 * reading both from the owning BookView. Before the book is initialized the count is a fixed 2.
 * After that it is the chapter's page count plus 3 in double-page mode, or plus 2 otherwise.
 * drawPages paints side 1 (front) and side 2 (back) of a page. It uses plain background colour
 * unless all four hold: curl transition, NORMAL state, no pending orientation change, and
 * initialized.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;

class CurlPageProvider implements PageProvider{
	BookView owner;
	CurlPageProvider(BookView owner){
		this.owner = owner;
	}
	@Override
	public int getPageCount(){
		if(!owner.isInitialized)
			return 2;
		else{
			int count = 0;
			if(owner.isDoublePaged())
				count = owner.numberOfPagesInChapter+3;
			else
				count = owner.numberOfPagesInChapter+2;
			return count;
		}
	}
	
	@Override
	public void drawPages(CurlDrawer dr, int left, int top, int index){
		// Tint for the back of a single page: the alpha byte of the background is ORed with 0x30
		// and each colour byte with 0xa0, so no channel falls below those values.
		int frontColor = owner.backgroundColor | 0x30000000 | 0xa0a0a0;

		if(owner.pageTransition!=PageTransition.Curl){
			dr.drawColor(owner.backgroundColor, 1);
			dr.drawColor(owner.backgroundColor, 2);
			return;
		}
		// Each of these early exits still fills both sides, so the curl view never shows a stale
		// bitmap while the book is busy, rotating or not yet set up.
		if(owner.state!=State.NORMAL){
			dr.drawColor(owner.backgroundColor, 1);
			dr.drawColor(owner.backgroundColor, 2);
			return;
		}
		
		if(owner.orientationChanged){
			dr.drawColor(owner.backgroundColor, 1);
			dr.drawColor(owner.backgroundColor, 2);
			return;
		}
		
		if(!owner.isInitialized){
			dr.drawColor(owner.backgroundColor, 1);
			dr.drawColor(owner.backgroundColor, 2);
			return;
		}		
		
		Bitmap frontBitmap = owner.getFrontBitmapByCurlIndex(index);
		Bitmap backBitmap = owner.getBackBitmapByCurlIndex(index);

		// A recycled bitmap can no longer be drawn, so it is treated the same as a missing one.
		if(frontBitmap!=null && !frontBitmap.isRecycled()){
			dr.drawBitmap(frontBitmap, 1);
		}else{
			dr.drawColor(owner.backgroundColor, 1);					
		}

		// In single-page mode with no back bitmap, the front bitmap is mirrored onto the back and
		// tinted. In double-page mode the back falls back to plain background.
		if(backBitmap!=null && !backBitmap.isRecycled()){
			dr.drawBitmap(backBitmap, 2);
		}else if(!owner.isDoublePaged() && frontBitmap!=null){
			// Back side shows the front page covered with a translucent tint.
			dr.drawBitmap(frontBitmap, 2);
			dr.drawColor(frontColor, 2);
		}else{
			dr.drawColor(owner.backgroundColor, 2);
		}
	}	
}
