/*
 * Runs once a chapter is laid out: sets the curl view's first-chapter and last-chapter flags,
 * clears pageLoading and the page cache, and returns to pageIndex. It unlocks rotation when that
 * is allowed, then chooses a delay and posts PageLayoutFinishTask. The delay is minDelay by
 * default, extraDelay after an orientation change, initial load or pending rotation, and 10 ms for
 * any transition other than Curl.
 */
package com.syrevan.epub;

import android.os.Handler;

class PageLayoutTask implements Runnable {
    final BookView bookView;

    PageLayoutTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        if (bookView.isFirstChapter()) {
            bookView.curlView.atFirstChapter = true;
        } else {
            bookView.curlView.atFirstChapter = false;
        }
        if (bookView.isLastChapter()) {
            bookView.curlView.atLastChapter = true;
        } else {
            bookView.curlView.atLastChapter = false;
        }
        if (bookView.pageLoading) {
            bookView.pageLoading = false;
        }
        if (bookView.pageCache != null) {
            bookView.pageCache.clear();
        }

        if (bookView.mainWebView != null) {
            bookView.gotoPageIndex(bookView.pageIndex);
        }
        if (!bookView.rotationLocked && !bookView.isPagingInProgress) {
            bookView.unlockRotation();
        }

        // Example: Curl with orientationChanged set waits extraDelay, while any other transition
        // waits 10 ms whatever the flags are.
        int delay = bookView.minDelay;
        if (bookView.orientationChanged || bookView.isInitLoading || bookView.rotationPending) {
            delay = bookView.extraDelay;
        }
        if (bookView.pageTransition != PageTransition.Curl) {
            delay = 10;
        }

        // Cleared only after the delay is chosen, because the choice above reads them.
        bookView.orientationChanged = false;
        bookView.isReloading = false;
        bookView.rotationPending = false;
        bookView.isInitLoading = false;

        Handler handler = new Handler();
        handler.postDelayed(new PageLayoutFinishTask(this), delay);
    }
}
