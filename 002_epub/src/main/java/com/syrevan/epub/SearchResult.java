package com.syrevan.epub;

/**
 * One hit of a search in a reflowable book, or (with isEnd) the end of a search pass.
 */
public class SearchResult {
	public String text;
	public int chapterIndex;
	public String chapterTitle;
	public int pageIndex = -1;
	public int startIndex;
	public int startOffset;
	public int endIndex;
	public int endOffset;
	public double pagePositionInChapter;
	public double pagePositionInBook;
	public int numberOfSearched;
	public int numberOfSearchedInChapter;
	public boolean isEnd;
}
