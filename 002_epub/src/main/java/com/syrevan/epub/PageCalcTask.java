/*
 * Stores the synchronous page count in numberOfPagesInChapter and clears isReloading, then calls
 * processSearchResults once both are updated.
 */
package com.syrevan.epub;

class PageCalcTask implements Runnable {
    final BookView bookView;

    PageCalcTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.numberOfPagesInChapter = bookView.getTotalPageCountSync();
        bookView.isReloading = false;
        bookView.processSearchResults();
    }
}
