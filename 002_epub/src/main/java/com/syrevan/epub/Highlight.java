/*
 * Holds a highlight or note with its location and display data. equals takes a Highlight rather
 * than an Object, so it overloads instead of overriding equals(Object), and it compares only the
 * start and end index and offset.
 */
package com.syrevan.epub;

public class Highlight {
    public int code;
    public int bookCode;
	public int chapterIndex;
	public int startIndex;
	public int endIndex;
	public int startOffset;
	public int endOffset;
	public String text;
    public String datetime;
	public int color;
	public int style;
	public String note;
	public boolean isNote;
	public boolean isOpen;
	public int left;
	public int top;

    public double pagePositionInBook;
    public double pagePositionInChapter;

    public boolean forSearch;

	public boolean equals(Highlight ho)
	{
		if(this.startIndex!=ho.startIndex)return false;
		else if(this.endIndex!=ho.endIndex)return false;
		else if(this.startOffset!=ho.startOffset)return false;
		else if(this.endOffset!=ho.endOffset)return false;		
		return true;
	}


}
