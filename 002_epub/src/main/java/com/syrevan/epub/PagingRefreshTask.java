package com.syrevan.epub;

class PagingRefreshTask implements Runnable {
    final BookView bookView;

    PagingRefreshTask(BookView reader) {
        bookView = reader;
    }

    /**
     * Hides the cover first, then the indicator layer.
     */
    public void run() {
        bookView.hideCover();
        bookView.hideIndicatorLayer();
    }
}
