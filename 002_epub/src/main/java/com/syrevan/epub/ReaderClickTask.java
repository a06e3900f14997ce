/*
 * Reports a plain tap to clickListener.onClick with the touch start point passed through convertX
 * and convertY.
 */
package com.syrevan.epub;

class ReaderClickTask implements Runnable {
    final BookView bookView;

    ReaderClickTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.clickListener.onClick(bookView.convertX(bookView.touchStartX), bookView.convertY(bookView.touchStartY));
    }
}
