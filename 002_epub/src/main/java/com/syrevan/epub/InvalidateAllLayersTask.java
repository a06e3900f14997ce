/*
 * Refreshes the selection overlay and then the highlight overlay, and finally calls repaintAll.
 */
package com.syrevan.epub;

class InvalidateAllLayersTask implements Runnable {
    final BookView bookView;

    InvalidateAllLayersTask(BookView viewer) {
        bookView = viewer;
    }

    public void run() {
        bookView.selectionOverlay.refresh();
        bookView.highlightOverlay.refresh();
        bookView.repaintAll();
    }
}
