/*
 * Places pageLayout at the rectangle from getPageRect, using its left and top as position and its
 * width and height as size.
 */
package com.syrevan.epub;

import android.graphics.Rect;

class MainViewRefreshTask implements Runnable {
    final BookView bookView;

    MainViewRefreshTask(BookView viewer) {
        bookView = viewer;
    }

    public void run() {
        Rect pageRect = bookView.getPageRect();

        bookView.placeView(bookView.pageLayout, pageRect.left, pageRect.top,
                pageRect.width(), pageRect.height());
    }
}
