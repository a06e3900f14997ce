/*
 * Places customView at the rectangle from getPageRect, using its left and top as position and its
 * width and height as size.
 */
package com.syrevan.epub;

import android.graphics.Rect;

class CustomViewRefreshTask implements Runnable {
    final BookView bookView;

    CustomViewRefreshTask(BookView viewer) {
        bookView = viewer;
    }

    public void run() {
        Rect pageRect = bookView.getPageRect();

        bookView.placeView(bookView.customView, pageRect.left, pageRect.top,
                pageRect.width(), pageRect.height());
    }
}
