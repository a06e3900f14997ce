package com.syrevan.epub;

import android.os.Handler;

class SlideToPrevStartTask implements Runnable {
    final BookView bookView;

    SlideToPrevStartTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        // Releases the drag mirrored from the right edge at half the height: width 1080 and
        // curlDragX 100 give x 980.
        bookView.sendTouchUp(bookView.pageLayout.getWidth() - bookView.curlDragX,
                bookView.pageLayout.getHeight() / 2);

        bookView.curlView.invalidate();

        Handler handler = new Handler();
        handler.postDelayed(new SlideToPrevEndTask(this), 10L);
    }
}
