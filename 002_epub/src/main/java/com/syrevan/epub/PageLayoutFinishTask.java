/*
 * Runs after PageLayoutTask's delay: updates the curl pages, re-enables touch and computes
 * parallel pages when there is a media overlay. It posts ChapterLoadedTask if pageMovedListener is
 * set, and checks chapter pagination only under global pagination with a pagingListener and no
 * paging in progress.
 */
package com.syrevan.epub;

import android.os.Handler;

class PageLayoutFinishTask implements Runnable {
    final PageLayoutTask parent;

    PageLayoutFinishTask(PageLayoutTask task) {
        parent = task;
    }

    public void run() {
        parent.bookView.updateCurlPages();
        parent.bookView.setTouchEnabled(true);
        if (parent.bookView.hasMediaOverlay) {
            parent.bookView.calcParallelPages();
        }
        if (parent.bookView.pageMovedListener != null) {
            Handler handler = new Handler();
            handler.post(new ChapterLoadedTask(this));
        }
        if (!parent.bookView.isPagingInProgress && parent.bookView.globalPagination
                && parent.bookView.pagingListener != null) {
            parent.bookView.checkChapterPagination();
        }
    }
}
