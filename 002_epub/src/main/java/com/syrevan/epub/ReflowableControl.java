/*
 * Public reading control on top of BookView. Almost every method overrides a BookView method and
 * calls the super version with the same arguments, so all behaviour and state live in BookView.
 * Two methods give a BookView method a new public name: gotoPageByPagePositionInBook and
 * executeScript. Three setters write the inherited baseDirectory, bookName and bookCode fields
 * directly. No method here checks arguments or adds logic of its own.
 */
package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

public class ReflowableControl extends BookView {

 /**
  * Both constructors pass their arguments straight to BookView; the second also passes an int
  * port, and BookView decides what the port is used for.
  */
 public ReflowableControl( Context context){
  super(context);
 }
 
 public ReflowableControl(Context context, int port){
	  super(context,port);
	 }

 @Override
 public void changeBackgroundColor(int color){
	 super.changeBackgroundColor(color);
 }
 
 @Override
 public void changeForegroundColor(int color){
	 super.changeForegroundColor(color);
 }
 
 @Override
 public void changeFontName(String fontName){
	 super.changeFontName(fontName);
 }
 
 @Override
 public void changeFontSize(int fontSize){
	 super.changeFontSize(fontSize);
 }
 
 @Override
 public void changeLineSpacing(int lineSpacing){
  super.changeLineSpacing(lineSpacing);
 }
 
 @Override
 public void changeFont(String fontName,int fontSize){
  super.changeFont(fontName,fontSize);
 }

 @Override
 public void changeFont(String fontName,int fontSize, int lineSpacing){
  super.changeFont(fontName,fontSize,lineSpacing);
 }

 @Override
 public void setFontName(String fontName){
  super.setFontName(fontName);
 }
 
 @Override
 public void setFontSize(int fontSize){
  super.setFontSize(fontSize);
 }

 @Override
 public void setFont(String fontName,int fontSize){
	  super.setFont(fontName, fontSize);
 }

 @Override
 public void setLineSpacing(int lineSpacing){
  super.setLineSpacing(lineSpacing);
 }
 
 @Override
 public void setBackgroundColor(int color){
  super.setBackgroundColor(color);
 }

 @Override
 public void setForegroundColor(int color){
  super.setForegroundColor(color);
 }

 @Override
 public void setPagesStackImage(android.graphics.Bitmap image){
  super.setPagesStackImage(image);
 }

 @Override
 public void setPagesCenterImage(android.graphics.Bitmap image){
	 super.setPagesCenterImage(image);
 }
 
 @Override
 public void setHorizontalGapRatio(double ratio){
	 super.setHorizontalGapRatio(ratio);
 }

 @Override
 public void setVerticalGapRatio(double ratio){
	 super.setVerticalGapRatio(ratio);
 }

 @Override
 public void setNavigationAreaWidthRatio(float ratio){
	 super.setNavigationAreaWidthRatio(ratio);
 }

 @Override
 public void useDOMForHighlight(boolean mode){
	 super.useDOMForHighlight(mode);
 }

 @Override
 public void setHighlightListener(HighlightListener listener){
  super.setHighlightListener(listener);
 }

 @Override
 public void setPageMovedListener(PageMovedListener pageMovedListener){
  super.setPageMovedListener(pageMovedListener);
 }
 
 @Override
 public void setSelectionListener(SelectionListener listener){
	 super.setSelectionListener(listener);
 }

 @Override
 public void setSearchListener(SearchListener listener){
	 super.setSearchListener(listener);
 }

 @Override
 public void setStateListener(StateListener listener){
	 super.setStateListener(listener);
 }

 @Override
 public void setClickListener(ClickListener listener){
	 super.setClickListener(listener);
 }
 
 @Override
 public void setContentListener(ContentListener listener){
	 super.setContentListener(listener);
 }

 @Override
 public void searchKey(String key){
	 super.searchKey(key);
 }
 
 @Override
 public void stopSearch(){
	 super.stopSearch();
 }
 
 @Override
 public void pauseSearch(){
	 super.pauseSearch();
 }

 @Override
 public void searchMore(){
	 super.searchMore();
 }
 
 @Override
 public void gotoPageByNavPointIndex(int navPointIndex){
  super.gotoPageByNavPointIndex(navPointIndex);
 }
 
 @Override
 public void gotoPageByHighlight(Highlight highlight){
  super.gotoPageByHighlight(highlight);
 }

 @Override
 public void gotoPageByNavPoint(NavPoint navPoint){
  super.gotoPageByNavPoint(navPoint);
 }
 
 @Override
 public void markSelection(int rgba, String comment){
	 super.markSelection(rgba, comment);
 }
 
 /**
  * Not an override: it gives BookView.gotoPageByPosition a new name and passes the double position
  * straight through.
  */
 public void gotoPageByPagePositionInBook(double pagePositionInBook){
  super.gotoPageByPosition(pagePositionInBook);
 }

 @Override
 public void setDoublePagedForLandscape(boolean mode){
  super.setDoublePagedForLandscape(mode);
 }
 
 
 public void setStartPositionInBook(float startPositionInBook){
  super.setStartPositionInBook(startPositionInBook);
 }
 
 @Override
 public NavPoints getNavPoints(){
  return super.getNavPoints();
 }

 @Override
 public void setLayoutParams(android.view.ViewGroup.LayoutParams params){
  super.setLayoutParams(params);
 }

 
 /**
  * Writes the inherited field directly instead of calling a setter, so nothing else runs when the
  * directory changes.
  */
 public void setBaseDirectory(String baseDir){
  this.baseDirectory = baseDir;
 }
 
 /**
  * Like setBaseDirectory, it assigns the inherited field and does nothing more.
  */
 public void setBookName(String bookName){
  this.bookName = bookName;
 }
 
 /**
  * Returns whatever BookView.execute returns for the script; only the name differs.
  */
 public String executeScript(String script){
  return super.execute(script);
 }
 
 /**
  * Assigns the inherited bookCode field directly, with no other step.
  */
 public void setBookCode(int bookCode){
 	this.bookCode = bookCode;
 }

 @Override
 public String getNodeName(int pointX, int pointY){
	 return super.getNodeName(pointX, pointY);
 }
 
 @Override
 public String getNodeText(int pointX, int pointY){
	 return super.getNodeText(pointX, pointY);
 }

 @Override
 public String getNodeSource(int pointX, int pointY){
	 return super.getNodeSource(pointX, pointY);
 }

 @Override
 public void reload(){
	 super.reload();
 }
 
 @Override
 public void lockRotation(){
	 super.lockRotation();
 }

 @Override
 public void unlockRotation(){
	 super.unlockRotation();
 }

 @Override
 public void gotoPageInChapter(int pageIndex){
	 super.gotoPageInChapter(pageIndex);
 }
 
 @Override
 public void gotoNextPageInChapter(){
	 super.gotoNextPageInChapter();
 }

 @Override
 public void gotoPrevPageInChapter(){
	 super.gotoPrevPageInChapter();
 }
 
 @Override
 public int pageCountInChapter(){
	 return super.pageCountInChapter();
 }
 
 @Override
 public int pageIndexInChapter(){
	 return super.pageIndexInChapter();
 }
 
 //media overlay
 @Override
 public boolean isMediaOverlayAvailable(){
	 return super.isMediaOverlayAvailable();
 }
 
 @Override
 public void playFirstParallelInPage() {
	 super.playFirstParallelInPage();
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
 public void playParallelByIndex(int parallelIndex){
	 super.playParallelByIndex(parallelIndex);
 }
	 
 @Override
 public Parallel getParallelByIndex(int parallelIndex){
	 return super.getParallelByIndex(parallelIndex);
 }

 @Override
 public int parallelCountInChapter(){
	 return super.parallelCountInChapter();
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
 
 @Override
 public void changeElementColor( String name, String color){
	 super.changeElementColor(name,color);
 }
 
 @Override
 public void restoreElementColor(){
	 super.restoreElementColor();
 }
 
 @Override
 public void setSequenceBasedForMediaOverlay(boolean mode){
	 super.setSequenceBasedForMediaOverlay(mode);
 }
 
 @Override
 public Rect getStartRect(Highlight highlight){
	return super.getStartRect(highlight);
 }
 
 @Override
 public Rect getEndRect(Highlight highlight){
	return super.getEndRect(highlight);
 }

 
 @Override
 public void debug0(String log){
	 super.debug0(log);
 }

 @Override
 public void debug1(String log){
	 super.debug1(log);
 }

 @Override
 public void debug2(String log){
	 super.debug2(log);
 }
 
 @Override
 public void debug3(String log){
	 super.debug3(log);
 }
	 
 @Override
 public void debug4(String log){
	 super.debug4(log);
 }
 
 @Override
 public void debug5(String log){
	 super.debug5(log);
 }
 
 @Override
 public boolean isRTL(){
	 return super.isRTL();
 }
	 
 @Override
 public boolean isVerticalWriting(){
	 return super.isVerticalWriting();
 }
 
 @Override
 public void setImmersiveMode(boolean immersiveMode){
	 super.setImmersiveMode(immersiveMode);
 }
 
 @Override
 public void setSelectorColor(int color){
	 super.setSelectorColor(color);
 }

 @Override
 public void setSelectionColor(int color){
	 super.setSelectionColor(color);
 }
 
 @Override
 public void setRotationLocked(boolean rotationLocked){
 	super.setRotationLocked(rotationLocked);
  }
 

 @Override
 public void setLicenseKey(String key){
	 super.setLicenseKey(key);
 }
 
 @Override
 public boolean isLicensed(){
	 return super.isLicensed();
 }

 @Override
 public String getVersion(){
	 return super.getVersion();
 }
 
 @Override
 public void setPageTransition(PageTransition pageTransition){
	 super.setPageTransition(pageTransition);
 }
 
 @Override
 public void setPagingListener(PagingListener listener){
	 super.setPagingListener(listener);
 }

 @Override
 public void setGlobalPagination(boolean globalPagination){
	 super.setGlobalPagination(globalPagination);
 }
 
 @Override
 public boolean isGlobalPagination(){
	 return super.isGlobalPagination();
 }
 
 @Override
 public void setMediaOverlayListener(MediaOverlayListener listener){
	 super.setMediaOverlayListener(listener);
 }
	 
 @Override
 public void setBookmarkListener(BookmarkListener listener){
	 super.setBookmarkListener(listener);
 }
 
 @Override
 public void repaint(){
	 super.repaint();
 }

 @Override
 public void repaintAll(){
	 super.repaintAll();
 }

 @Override
 public void setFingerTractionForSlide(boolean ft){
	 super.setFingerTractionForSlide(ft);
 }
 
 @Override
 public boolean isFingerTraction(){
	 return super.isFingerTraction();
 }

 @Override
 public void setCurlQuality(double curlQuality){
	 super.setCurlQuality(curlQuality);
 }
 
 @Override
 public void changeHighlightColor(Highlight highlight, int color){
	 super.changeHighlightColor(highlight,color);
 }
 
 @Override
 public void changeHighlightNote(Highlight highlight, String note){
	 super.changeHighlightNote(highlight,note);
 }
 
 @Override
 public int getStartIndexInPage(){
	 return super.getStartIndexInPage();
 }
 
 @Override
 public int getEndIndexInPage(){
	 return super.getEndIndexInPage();
 }
 
 @Override
 public String getNodeTextByUniqueIndex(int uniqueIndex){
	 return super.getNodeTextByUniqueIndex(uniqueIndex);
 }
 
 @Override
 public String getNodeNameByUniqueIndex(int uniqueIndex){
	 return super.getNodeNameByUniqueIndex(uniqueIndex);
 }
 
 @Override
 public String getChapterTitle(int pageIndex){
	 return super.getChapterTitle(pageIndex);
 }
 
 @Override
 public int getPageIndexInBook(){
	 return super.getPageIndexInBook();
 }

 @Override
 public int getNumberOfPagesInBook(){
	 return super.getNumberOfPagesInBook();
 }

 @Override
 public int getPageIndexInChapter(){
	 return super.getPageIndexInChapter();
 }
 
 @Override
 public int getNumberOfPagesInChapter(){
	 return super.getNumberOfPagesInChapter();
 }

 @Override
 public int getNumberOfChaptersInBook(){
	 return super.getNumberOfChaptersInBook();
 }
 
 @Override
 public int getChapterIndex(){
	 return super.getChapterIndex();
 }
 
 @Override
 public PageInformation getPageInformation(double pagePositionInBook){
	 return super.getPageInformation(pagePositionInBook);
 }

 @Override
 public PageInformation getPageInformationByPageIndex(int pageIndex){
	 return super.getPageInformationByPageIndex(pageIndex);
 }
	 
 @Override
 public void setBackgroundForLandscape(Bitmap leftBackground, Rect leftRect, Rect rightRect){
	 super.setBackgroundForLandscape(leftBackground,leftRect,rightRect);
 }
	 
 @Override
 public void setBackgroundForPortrait(Bitmap leftBackground, Rect leftRect, Rect rightRect){
	 super.setBackgroundForPortrait(leftBackground,leftRect,rightRect);
 }

	 
 @Override
 public void deleteHighlight(Highlight highlight){
	 super.deleteHighlight(highlight);
 }
 

 @Override
 public boolean areHighlighsForSearchResultsDisplayed(){
	 return super.areHighlighsForSearchResultsDisplayed();
 }
 @Override
 public void clearHighlightsForSearchResults(){
	 super.clearHighlightsForSearchResults();
 }	 
 
	@Override
	public void gotoPageBySearchResult(SearchResult searchResult){
		 super.gotoPageBySearchResult(searchResult);
	}
	
	@Override
	public void gotoPageBySearchResult(SearchResult searchResult,ArrayList codes){
		super.gotoPageBySearchResult(searchResult,codes);
	}

	@Override
	public void gotoPageBySearchResult(SearchResult searchResult,int currentHighlightIndex){
		super.gotoPageBySearchResult(searchResult,currentHighlightIndex);
	}
	
	@Override
	public void gotoPageBySearchResult(SearchResult searchResult,ArrayList codes,int currentHighlightIndex){
		super.gotoPageBySearchResult(searchResult,codes,currentHighlightIndex);
	}
	
	@Override
	public PagingInformation makePagingInformation(int pageIndex){
		return super.makePagingInformation(pageIndex);
	}
}
