package com.syrevan.epub;

import android.os.Handler;

class SlideToNextStep4Task implements Runnable {
    final SlideToNextStep3Task parent;

    SlideToNextStep4Task(SlideToNextStep3Task task) {
        parent = task;
    }

    public void run() {
        // Four fifths forward, giving 800 for pageWidth 1000, then a longer 25 ms pause before
        // the page changes.
        parent.parent.parent.bookView.systemMovePageByDelta((int) (parent.parent.parent.bookView.pageWidth * 0.800000011920929));

        Handler handler = new Handler();
        handler.postDelayed(new SlideToNextFinishTask(this), 25L);
    }
}
