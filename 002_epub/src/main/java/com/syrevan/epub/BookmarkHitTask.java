/*
 * Reports a bookmark hit to bookmarkListener with the stored page information, passing the inverse
 * of the reverse flag given at construction.
 */
package com.syrevan.epub;

class BookmarkHitTask implements Runnable {
    final BookView bookView;
    private final PageInformation info;
    private final boolean reverseFlag;

    BookmarkHitTask(BookView viewer, PageInformation info, boolean reverse) {
        bookView = viewer;
        this.info = info;
        reverseFlag = reverse;
    }

    public void run() {
        bookView.bookmarkListener.onBookmarkHit(info, !reverseFlag);
    }
}
