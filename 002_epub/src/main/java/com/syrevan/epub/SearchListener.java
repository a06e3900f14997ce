/*
 * Receives search output, one SearchResult per onSearchFinished call.
 */
package com.syrevan.epub;

public interface SearchListener {
	void onSearchFinished(SearchResult searchResult);
}
