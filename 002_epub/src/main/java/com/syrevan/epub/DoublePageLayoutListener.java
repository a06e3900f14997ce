/*
 * Switches the curl view between two-page mode (2) and one-page mode (1) on each layout change.
 * Two-page mode is used only when the view is wider than tall and the book is double-paged.
 * Margins are reset to zero in both cases, and nothing happens while curlView is null.
 */
package com.syrevan.epub;

class DoublePageLayoutListener implements SizeChangeListener{
	BookView owner;
	DoublePageLayoutListener(BookView owner){
		this.owner = owner;
	}
	@Override
    public void onLayoutChanged(int width, int height){
		if(width>height && owner.isDoublePaged()){
			//to double page
			if(owner.curlView!=null)
				owner.curlView.setViewMode(2);
			if(owner.curlView!=null){
				owner.curlView.setMargins(0.f, 0.f,.0f, 0.f);
			}
		}else{
			//to single page
			if(owner.curlView!=null)owner.curlView.setViewMode(1);
			if(owner.curlView!=null)owner.curlView.setMargins(0.f, 0.f,.0f, 0.f);
		}
	}	
}
