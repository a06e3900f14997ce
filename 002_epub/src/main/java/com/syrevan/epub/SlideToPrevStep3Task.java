package com.syrevan.epub;

import android.os.Handler;

class SlideToPrevStep3Task implements Runnable {
    final SlideToPrevStep2Task parent;

    SlideToPrevStep3Task(SlideToPrevStep2Task task) {
        parent = task;
    }

    public void run() {
        // Third step, three fifths back: pageWidth 1000 gives -600, with each delta larger than
        // the last.
        parent.parent.bookView.systemMovePageByDelta(
                (int) (-parent.parent.bookView.pageWidth * 0.6000000238418579));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToPrevStep4Task(this), 10L);
    }
}
