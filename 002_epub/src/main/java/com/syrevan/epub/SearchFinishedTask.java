/*
 * Reports the end of a search to searchListener with the SearchResult stored when this task was
 * created.
 */
package com.syrevan.epub;

class SearchFinishedTask implements Runnable {
    final BookView bookView;
    private final SearchResult resultItem;

    SearchFinishedTask(BookView viewer, SearchResult result) {
        bookView = viewer;
        resultItem = result;
    }

    public void run() {
        bookView.searchListener.onSearchFinished(resultItem);
    }
}
