package com.syrevan.epub;

import android.os.Handler;

class SlideToPrevStep1Task implements Runnable {
    final BookView bookView;

    SlideToPrevStep1Task(BookView reader) {
        bookView = reader;
    }

    public void run() {
        // Moves back one fifth of pageWidth; pageWidth 1000 gives a delta of -200.
        bookView.systemMovePageByDelta((int) (-bookView.pageWidth * 0.20000000298023224));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToPrevStep2Task(this), 10L);
    }
}
