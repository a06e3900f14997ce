/*
 * Reports the stored Highlight to highlightListener as newly inserted through onHighlightInserted
 * when the task runs.
 */
package com.syrevan.epub;

class HighlightInsertTask implements Runnable {
    final BookView bookView;
    private final Highlight item;

    HighlightInsertTask(BookView viewer, Highlight item) {
        bookView = viewer;
        this.item = item;
    }

    public void run() {
        bookView.highlightListener.onHighlightInserted(item);
    }
}
