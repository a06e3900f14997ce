/*
 * Last stage of the forward slide, reached through four parent links: clears isSliding, then moves
 * with moveNextPage.
 */
package com.syrevan.epub;

class SlideToNextFinishTask implements Runnable {
    final SlideToNextStep4Task parent;

    SlideToNextFinishTask(SlideToNextStep4Task task) {
        parent = task;
    }

    public void run() {
        parent.parent.parent.parent.bookView.isSliding = false;
        parent.parent.parent.parent.bookView.moveNextPage();
    }
}
