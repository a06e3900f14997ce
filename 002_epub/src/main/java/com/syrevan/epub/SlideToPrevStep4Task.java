package com.syrevan.epub;

import android.os.Handler;

class SlideToPrevStep4Task implements Runnable {
    final SlideToPrevStep3Task parent;

    SlideToPrevStep4Task(SlideToPrevStep3Task task) {
        parent = task;
    }

    public void run() {
        // Four fifths back, giving -800 for pageWidth 1000, then a longer 25 ms pause before the
        // real page change.
        parent.parent.parent.bookView.systemMovePageByDelta(
                (int) (parent.parent.parent.bookView.pageWidth * -0.800000011920929));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToPrevFinishTask(this), 25L);
    }
}
