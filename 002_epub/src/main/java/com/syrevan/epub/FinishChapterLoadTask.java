/*
 * Calls finishChapterLoad on the stored BookView when the task runs.
 */
package com.syrevan.epub;

class FinishChapterLoadTask implements Runnable {
    final BookView bookView;

    FinishChapterLoadTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.finishChapterLoad();
    }
}
