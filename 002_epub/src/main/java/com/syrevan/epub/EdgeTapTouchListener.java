/*
 * Turns pages on touches near either side edge of coverImage, animated unless pageTransition is
 * None, and returns false so the view still handles the event.
 */
package com.syrevan.epub;

import android.view.MotionEvent;
import android.view.View;

class EdgeTapTouchListener implements View.OnTouchListener {
    final BookView bookView;

    EdgeTapTouchListener(BookView reader) {
        bookView = reader;
    }

    public boolean onTouch(View view, MotionEvent event) {
        int touchX = (int) event.getX();

        // Left fifth: with a width of 1000, x below 200 goes back.
        if (touchX < bookView.coverImage.getWidth() / 5) {
            if (bookView.pageTransition != PageTransition.None) {
                bookView.turnPageLeft();
            } else {
                bookView.movePrevPage();
            }
        }
        // Right fifth: x above 800 goes forward, and x from 200 to 800 does nothing.
        if (touchX > (int) (bookView.coverImage.getWidth() * 0.8f)) {
            if (bookView.pageTransition != PageTransition.None) {
                bookView.turnPageRight();
            } else {
                bookView.moveNextPage();
            }
        }
        return false;
    }
}
