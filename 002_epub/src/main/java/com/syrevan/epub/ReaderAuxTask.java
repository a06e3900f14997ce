package com.syrevan.epub;

class ReaderAuxTask implements Runnable {
    final BookView bookView;

    ReaderAuxTask(BookView reader) {
        bookView = reader;
    }

    /**
     * Finishes chapter loading on whichever thread this task is posted to.
     */
    public void run() {
        bookView.finishChapterLoad();
    }
}
