package com.syrevan.epub;

import java.util.ArrayList;

/** The highlights on a page (PageInformation.highlightsInPage). */
public class Highlights {
	private final ArrayList<Highlight> highlights = new ArrayList<Highlight>();

	public int getSize(){
		return highlights.size();
	}
	public Highlight getHighlight(int index){
		return highlights.get(index);
	}
	public void addHighlight(Highlight highlight){
		highlights.add(highlight);
	}
}
