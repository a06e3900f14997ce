package com.syrevan.epub;

import android.os.Handler;

class SlideToPrevStep2Task implements Runnable {
    final SlideToPrevStep1Task parent;

    SlideToPrevStep2Task(SlideToPrevStep1Task task) {
        parent = task;
    }

    public void run() {
        // Second step, two fifths back: pageWidth 1000 gives -400, then 10 ms to the next step.
        parent.bookView.systemMovePageByDelta((int) (-parent.bookView.pageWidth * 0.4000000059604645));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToPrevStep3Task(this), 10L);
    }
}
