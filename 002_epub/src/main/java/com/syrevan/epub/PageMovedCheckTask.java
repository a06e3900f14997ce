/*
 * Returns to pageIndex when the view is initialized and not reloading, then always posts
 * PageMovedNotifyTask to report the move.
 */
package com.syrevan.epub;

import android.os.Handler;

class PageMovedCheckTask implements Runnable {
    final BookView bookView;

    PageMovedCheckTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        if (bookView.isInitialized && !bookView.isReloading) {
            bookView.gotoPageIndex(bookView.pageIndex);
        }

        Handler handler = new Handler();
        handler.post(new PageMovedNotifyTask(this));
    }
}
