/*
 * Releases a backward curl drag with a touch-up mirrored across pageLayout at half its height, so
 * a width of 1000 and curlDragX 200 give x 800, then redraws and posts CurlToPrevEndTask after 10
 * ms.
 */
package com.syrevan.epub;

import android.os.Handler;

class CurlToPrevReleaseTask implements Runnable {
    final BookView bookView;

    CurlToPrevReleaseTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.sendTouchUp(bookView.pageLayout.getWidth() - bookView.curlDragX,
                bookView.pageLayout.getHeight() / 2);

        bookView.curlView.invalidate();

        Handler handler = new Handler();
        handler.postDelayed(new CurlToPrevEndTask(this), 10L);
    }
}
