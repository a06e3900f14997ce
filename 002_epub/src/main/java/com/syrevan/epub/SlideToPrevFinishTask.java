/*
 * Last stage of the backward slide, reached through four parent links: clears isSliding, then
 * moves with movePrevPage.
 */
package com.syrevan.epub;

class SlideToPrevFinishTask implements Runnable {
    final SlideToPrevStep4Task parent;

    SlideToPrevFinishTask(SlideToPrevStep4Task task) {
        parent = task;
    }

    public void run() {
        parent.parent.parent.parent.bookView.isSliding = false;
        parent.parent.parent.parent.bookView.movePrevPage();
    }
}
