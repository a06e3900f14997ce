package com.syrevan.epub;

class ReaderResumeTask implements Runnable {
    final BookView bookView;

    ReaderResumeTask(BookView reader) {
        bookView = reader;
    }

    /**
     * Reapplies the layout for the current size, passing true to applyResizeLayout.
     */
    public void run() {
        bookView.applyResizeLayout(true);
    }
}
