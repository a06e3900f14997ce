/*
 * Reports the stored Highlight to highlightListener as deleted through onHighlightDeleted when the
 * task runs.
 */
package com.syrevan.epub;

class HighlightDeleteTask implements Runnable {
    final BookView bookView;
    private final Highlight item;

    HighlightDeleteTask(BookView viewer, Highlight item) {
        bookView = viewer;
        this.item = item;
    }

    public void run() {
        bookView.highlightListener.onHighlightDeleted(item);
    }
}
