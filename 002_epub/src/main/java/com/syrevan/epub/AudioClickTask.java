/*
 * Forwards an audio tap to clickListener with the stored path and the touch start point passed
 * through convertX and convertY.
 */
package com.syrevan.epub;

class AudioClickTask implements Runnable {
    final BookView bookView;
    private final String filePath;

    AudioClickTask(BookView viewer, String path) {
        bookView = viewer;
        filePath = path;
    }

    public void run() {
        bookView.clickListener.onAudioClicked(bookView.convertX(bookView.touchStartX), bookView.convertY(bookView.touchStartY), filePath);
    }
}
