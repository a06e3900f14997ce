/*
 * Ends a backward curl by clearing both dragging flags, then calling movedToPrev to finish the
 * move to the previous page.
 */
package com.syrevan.epub;

class CurlToPrevEndTask implements Runnable {
    final CurlToPrevReleaseTask parent;

    CurlToPrevEndTask(CurlToPrevReleaseTask task) {
        parent = task;
    }

    public void run() {
        parent.bookView.curlDragging = false;
        parent.bookView.curlView.isDragging = false;
        parent.bookView.movedToPrev();
    }
}
