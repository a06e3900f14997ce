/*
 * Reports the stored Highlight to highlightListener as changed through onHighlightUpdated when the
 * task runs.
 */
package com.syrevan.epub;

class HighlightUpdateTask implements Runnable {
    final BookView bookView;
    private final Highlight item;

    HighlightUpdateTask(BookView viewer, Highlight item) {
        bookView = viewer;
        this.item = item;
    }

    public void run() {
        bookView.highlightListener.onHighlightUpdated(item);
    }
}
