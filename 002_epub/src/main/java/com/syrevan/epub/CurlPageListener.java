package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * PageView's pages for its CurlView. Curl page c is the spread whose left page index is 2c-3
 * (see syncCurlView). Single paged, its front is that page and its back the same page tinted;
 * double paged, its front is the right page of spread c and its back the left page of spread c+1.
 */
class CurlPageListener implements PageProvider {
	final PageView owner;

	CurlPageListener(PageView v){
		this.owner = v;
	}

	@Override
	public int getPageCount(){
		if (owner.book==null)return 0;
		return owner.getNumberOfPages()/2 + (owner.isSinglePaged() ? 1 : 2);
	}

	@Override
	public void drawPages(CurlDrawer drawer, int width, int height, int index){
		int color = owner.backgroundColor | 0xff000000;
		int left = index*2-3;
		Bitmap front, back;
		if (owner.isSinglePaged()){
			front = owner.getPageBitmap(left);
			back = front;
		}else{
			front = owner.getPageBitmap(left+1);
			back = owner.getPageBitmap(left+2);
		}
		if (front!=null)drawer.drawBitmap(front, 1);
		else drawer.drawColor(color, 1);
		if (back!=null)drawer.drawBitmap(back, 2);
		else drawer.drawColor(color, 2);
		if (owner.isSinglePaged() && front!=null)drawer.drawColor(0x30a0a0a0, 2);
	}
}
