/*
 * Releases a forward curl drag with a touch-up at curlDragX and one third of the view height,
 * redraws curlView, then posts CurlToNextEndTask 10 ms later.
 */
package com.syrevan.epub;

import android.os.Handler;

class CurlToNextReleaseTask implements Runnable {
    final BookView bookView;

    CurlToNextReleaseTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.sendTouchUp(bookView.curlDragX, bookView.getHeight() / 3);
        bookView.curlView.invalidate();

        Handler handler = new Handler();
        handler.postDelayed(new CurlToNextEndTask(this), 10L);
    }
}
