package com.syrevan.epub;

/**
 * The page count of one chapter.
 */
public class PagingInformation {
	public int bookCode;
	public int chapterIndex;
	public int numberOfPagesInChapter;
}
