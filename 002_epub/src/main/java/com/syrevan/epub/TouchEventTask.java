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
        // Sends a synthetic ACTION_UP event at the stored point to mainWebView; a null event is
        // silently dropped.
        MotionEvent event = bookView.makeMotionEvent(touchX, touchY, MotionEvent.ACTION_UP);
        if (event != null) {
            bookView.mainWebView.onTouchEvent(event);
        }
    }
}
