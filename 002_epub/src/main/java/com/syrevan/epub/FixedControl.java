/*
 * Wraps PageView as a public control for fixed-layout books. Most overrides pass straight through
 * to the superclass. It adds a few names of its own: gotoPage goes to a spine index, gotoNextPage
 * and gotoPrevPage run the curl actions, and getPageCount and getPageIndex read counts from the
 * base class. setBaseDirectory and setBookName write inherited fields directly, so they should be
 * called before content is loaded.
 */
package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;

public class FixedControl extends PageView{

	/**
	 * Each constructor forwards its size and count arguments unchanged to the matching PageView
	 * constructor.
	 */
	public FixedControl(Context context) {
		super(context);
	}
	
	public FixedControl(Context context, int width) {
		super(context,width);
	}
	
	public FixedControl(Context context, int width, int height) {
		super(context,width,height);
	}
	
	public FixedControl(Context context, int width, int height, int inMaxCount) {
		super(context,width,height,inMaxCount);
	}
	
	@Override
	public void setClickListener(ClickListener clickListener)
	{
		super.setClickListener(clickListener);
	}
	@Override
	public void setPageMovedListener(PageMovedListener listener)
	{
		super.setPageMovedListener(listener);
	}
	
	@Override
	public void setContentListener(ContentListener cl)
	{
		super.setContentListener(cl);
	}
	
	@Override
	public void setStartPageIndex(int index)
	{
		super.setStartPageIndex(index);
	}
	
	@Override
	public void setPagesStackImage(Bitmap bm){
		super.setPagesStackImage(bm);
	}
	
	
	@Override
	public void setPagesCenterImage(Bitmap bm){
		super.setPagesCenterImage(bm);
	}

    public void removeCaches()
    {

    }
	
	
	@Override
	public void gotoPageByPageIndex(int index)
	{
		super.gotoPageByPageIndex(index);
	}
	
	public void setBaseDirectory(String inBaseDirectory){
		baseDirectory = inBaseDirectory;
	}

    public void setBookName(String name)
    {
        bookName = name;
    }
	
	//parallel
	@Override
	public boolean isMediaOverlayAvailable(){
		return super.isMediaOverlayAvailable();
	}
	
	@Override
	public void playFirstParallel(){
		super.playFirstParallel();
	}

	@Override
	public void pausePlayingParallel(){
		super.pausePlayingParallel();
	}

	@Override
	public void stopPlayingParallel(){
		super.stopPlayingParallel();
	}

	@Override
	public void playParallel(Parallel parallel){
		super.playParallel(parallel);
	}
	
	@Override
	public void playParallelByIndex(int index){
		super.playParallelByIndex(index);
	}

	@Override
	public Parallel getParallelByIndex(int index){
		return super.getParallelByIndex(index);
	}

	@Override
	public int parallelCount(){
		return super.parallelCount();
	}

	@Override
	public void playNextParallel(){
		super.playNextParallel();
	}
	
	@Override
	public void playPrevParallel(){
		super.playPrevParallel();
	}
	
	@Override
	public void resumePlayingParallel(){
		super.resumePlayingParallel();
	}
	
	@Override
	public boolean isPlayingPaused(){
		return super.isPlayingPaused();
	}
	
	@Override
	public boolean isPlayingStarted(){
		return super.isPlayingStarted();
	}

	/**
	 * The index is a spine position, passed to gotoPageFromSpine rather than to
	 * gotoPageByPageIndex.
	 */
	public void gotoPage(int index)
	{
		super.gotoPageFromSpine(index);
	}
	
	/**
	 * Turns the page through the curl action in either direction, whatever transition is set.
	 */
	public void gotoNextPage(){
		super.curlRightAction();
	}

	public void gotoPrevPage(){
		super.curlLeftAction();
	}

	public int getPageCount(){
		return super.getNumberOfPages();
	}

	/**
	 * Reports the index kept for media overlay playback.
	 */
	public int getPageIndex(){
		return super.getPageIndexForMediaOverlay();
	}	

	@Override
	public void setSequenceBasedForMediaOverlay(boolean b){
		super.setSequenceBasedForMediaOverlay(b);
	}

	/**
	 * Swaps the first two arguments, because the superclass takes the color before the element id.
	 */
	@Override
	public void changeElementColor(String elementId,String colorCode,int pageIndex){
		// The third argument is the element's page index: its parity picks the left or right frame.
		super.changeElementColor(colorCode, elementId, pageIndex);
	}

	@Override
	public void restoreElementColor(){
		super.restoreElementColor();
	}

}
