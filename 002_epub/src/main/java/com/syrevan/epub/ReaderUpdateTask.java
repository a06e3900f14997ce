package com.syrevan.epub;

class ReaderUpdateTask implements Runnable {
    final BookView bookView;

    ReaderUpdateTask(BookView reader) {
        bookView = reader;
    }

    /**
     * Calls emptyHook on whichever thread this task is posted to.
     */
    public void run() {
        bookView.emptyHook();
    }
}
