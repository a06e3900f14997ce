/*
 * Logs a debug line, then loads pendingChapter, as read when the task runs, through loadUrlHidden.
 */
package com.syrevan.epub;

class ReaderLoadTask implements Runnable {
    final BookView bookView;

    ReaderLoadTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.logDebug("runnableForLoad");
        bookView.loadUrlHidden(bookView.pendingChapter);
    }
}
