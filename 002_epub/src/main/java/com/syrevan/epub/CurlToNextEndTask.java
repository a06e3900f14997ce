/*
 * Ends a forward curl by clearing the dragging flags on the view and the curl view, then calling
 * movedToNext.
 */
package com.syrevan.epub;

class CurlToNextEndTask implements Runnable {
    final CurlToNextReleaseTask parent;

    CurlToNextEndTask(CurlToNextReleaseTask task) {
        parent = task;
    }

    public void run() {
        parent.bookView.curlDragging = false;
        parent.bookView.curlView.isDragging = false;
        parent.bookView.movedToNext();
    }
}
