/*
 * Forwards an image tap to clickListener with the stored path and the touch start point passed
 * through convertX and convertY.
 */
package com.syrevan.epub;

class ImageClickTask implements Runnable {
    final BookView bookView;
    private final String filePath;

    ImageClickTask(BookView viewer, String path) {
        bookView = viewer;
        filePath = path;
    }

    public void run() {
        bookView.clickListener.onImageClicked(bookView.convertX(bookView.touchStartX), bookView.convertY(bookView.touchStartY), filePath);
    }
}
