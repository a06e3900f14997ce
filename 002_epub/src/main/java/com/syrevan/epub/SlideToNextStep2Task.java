package com.syrevan.epub;

import android.os.Handler;

class SlideToNextStep2Task implements Runnable {
    final SlideToNextStep1Task parent;

    SlideToNextStep2Task(SlideToNextStep1Task task) {
        parent = task;
    }

    public void run() {
        // Second step, two fifths forward: pageWidth 1000 gives 400, then 10 ms to the next step.
        parent.bookView.systemMovePageByDelta((int) (parent.bookView.pageWidth * 0.4000000059604645));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToNextStep3Task(this), 10L);
    }
}
