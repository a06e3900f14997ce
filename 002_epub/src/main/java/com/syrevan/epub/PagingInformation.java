package com.syrevan.epub;

/**
 * The page count of one chapter and the settings it was counted with.
 */
public class PagingInformation {
	public int bookCode;
	public int chapterIndex;
	public int numberOfPagesInChapter;
	public String fontName;
	public int fontSize;
	public int lineSpacing;
	public int width;
	public int height;
	public boolean isPortrait;
	public boolean isDoublePagedForLandscape;
}
