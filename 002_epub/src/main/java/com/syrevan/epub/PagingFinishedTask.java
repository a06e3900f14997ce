/*
 * Ends a paging run only while isPagingInProgress is set. It recalculates page numbers and reports
 * bookCode when a pagingListener exists, then clears both paging flags and unlocks rotation unless
 * rotation is locked.
 */
package com.syrevan.epub;

class PagingFinishedTask implements Runnable {
    final BookView bookView;

    PagingFinishedTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        if (bookView.isPagingInProgress) {
            if (bookView.pagingListener != null) {
                bookView.recalcPageNumbersInBook();
                bookView.pagingListener.onPagingFinished(bookView.bookCode);
            }

            bookView.isPagingInProgress = false;
            bookView.waitingPaged = false;

            if (!bookView.rotationLocked) {
                bookView.unlockRotation();
            }
        }
    }
}
