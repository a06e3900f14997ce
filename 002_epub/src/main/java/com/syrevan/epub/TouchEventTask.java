package com.syrevan.epub;

import android.view.MotionEvent;

class TouchEventTask implements Runnable {
    final BookView bookView;
    private final int touchX;
    private final int touchY;

    TouchEventTask(BookView reader, int x, int y) {
        bookView = reader;
        touchX = x;
        touchY = y;
    }

    public void run() {
        // Sends a synthetic event with code 1 at the stored point to mainWebView; a null event is
        // silently dropped.
        MotionEvent event = bookView.makeMotionEvent(touchX, touchY, 1);
        if (event != null) {
            bookView.mainWebView.onTouchEvent(event);
        }
    }
}
