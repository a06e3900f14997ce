/*
 * Calls updateBackgroundImage, then logs the current recalcDelay value through logDebug.
 */
package com.syrevan.epub;

class BackgroundUpdateTask implements Runnable {
    final BookView bookView;

    BackgroundUpdateTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.updateBackgroundImage();
        bookView.logDebug("recalcDelayTime " + bookView.recalcDelay);
    }
}
