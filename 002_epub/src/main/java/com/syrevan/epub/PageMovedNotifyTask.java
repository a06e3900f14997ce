/*
 * Gives pageMovedListener the currentPageInformation as it stands when this task runs, not when it
 * was posted.
 */
package com.syrevan.epub;

class PageMovedNotifyTask implements Runnable {
    final PageMovedCheckTask parent;

    PageMovedNotifyTask(PageMovedCheckTask task) {
        parent = task;
    }

    public void run() {
        parent.bookView.pageMovedListener.onPageMoved(parent.bookView.currentPageInformation);
    }
}
