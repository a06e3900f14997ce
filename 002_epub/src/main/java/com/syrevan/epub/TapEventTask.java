/*
 * Sends a synthetic ACTION_UP at the fixed point 60, 60 to mainWebView, and skips the call when
 * makeMotionEvent returns null.
 */
package com.syrevan.epub;

import android.view.MotionEvent;

class TapEventTask implements Runnable {
    final BookView bookView;

    TapEventTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        MotionEvent event = bookView.makeMotionEvent(60, 60, MotionEvent.ACTION_UP);
        if (event != null) {
            bookView.mainWebView.onTouchEvent(event);
        }
    }
}
