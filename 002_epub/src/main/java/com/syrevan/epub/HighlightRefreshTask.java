package com.syrevan.epub;

/**
 * Makes the same onHighlightUpdated call as HighlightUpdateTask for the item.
 */
class HighlightRefreshTask implements Runnable {
    final BookView bookView;
    private final Highlight item;

    HighlightRefreshTask(BookView viewer, Highlight item) {
        bookView = viewer;
        this.item = item;
    }

    public void run() {
        bookView.highlightListener.onHighlightUpdated(item);
    }
}
