package com.syrevan.epub;

import android.os.Handler;

class SlideToNextStep1Task implements Runnable {
    final BookView bookView;

    SlideToNextStep1Task(BookView reader) {
        bookView = reader;
    }

    public void run() {
        // Moves forward one fifth of pageWidth; pageWidth 1000 gives a delta of 200.
        bookView.systemMovePageByDelta((int) (bookView.pageWidth * 0.20000000298023224));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToNextStep2Task(this), 10L);
    }
}
