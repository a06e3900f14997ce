/*
 * Requests redraws of both overlays through postInvalidate, which Android allows from any thread,
 * then calls repaintAll.
 */
package com.syrevan.epub;

class PostInvalidateAllTask implements Runnable {
    final BookView bookView;

    PostInvalidateAllTask(BookView viewer) {
        bookView = viewer;
    }

    public void run() {
        bookView.selectionOverlay.postInvalidate();
        bookView.highlightOverlay.postInvalidate();

        bookView.repaintAll();
    }
}
