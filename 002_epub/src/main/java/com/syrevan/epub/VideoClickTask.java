/*
 * Forwards a video tap to clickListener with the stored path and the touch start point passed
 * through convertX and convertY.
 */
package com.syrevan.epub;

class VideoClickTask implements Runnable {
    final BookView bookView;
    private final String filePath;

    VideoClickTask(BookView viewer, String path) {
        bookView = viewer;
        filePath = path;
    }

    public void run() {
        bookView.clickListener.onVideoClicked(bookView.convertX(bookView.touchStartX), bookView.convertY(bookView.touchStartY), filePath);
    }
}
