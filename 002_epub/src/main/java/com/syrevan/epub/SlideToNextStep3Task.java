package com.syrevan.epub;

import android.os.Handler;

class SlideToNextStep3Task implements Runnable {
    final SlideToNextStep2Task parent;

    SlideToNextStep3Task(SlideToNextStep2Task task) {
        parent = task;
    }

    public void run() {
        // Third step, three fifths forward: pageWidth 1000 gives 600, each delta larger than the
        // last.
        parent.parent.bookView.systemMovePageByDelta((int) (parent.parent.bookView.pageWidth * 0.6000000238418579));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToNextStep4Task(this), 10L);
    }
}
