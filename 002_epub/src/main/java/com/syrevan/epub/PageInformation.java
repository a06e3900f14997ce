/*
 * Describes one page: its indices, page and chapter counts, positions, the index and offset range
 * it spans, and the highlights on it.
 */
package com.syrevan.epub;

public class PageInformation {

    public int code;
    public int bookCode;
    public int pageIndex;
    public int numberOfPagesInBook;
    public int numberOfPagesInChapter;
    public int chapterIndex;
    public int numberOfChaptersInBook;
    public String chapterTitle;
    public double pagePositionInBook;
    public double pagePositionInChapter;
    public String pageDescription;
    public int startIndex;
    public int endIndex;
    public int startOffset;
    public int endOffset;
    public String datetime;


    public Highlights highlightsInPage;

    public int pageIndexInBook;



}
