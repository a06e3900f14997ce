/*
 * Forwards an iframe tap to clickListener with the stored path and the touch start point passed
 * through convertX and convertY.
 */
package com.syrevan.epub;

class IFrameClickTask implements Runnable {
    final BookView bookView;
    private final String filePath;

    IFrameClickTask(BookView viewer, String path) {
        bookView = viewer;
        filePath = path;
    }

    public void run() {
        bookView.clickListener.onIFrameClicked(bookView.convertX(bookView.touchStartX), bookView.convertY(bookView.touchStartY), filePath);
    }
}
