package com.syrevan.epub;

class DeferredLoadTask implements Runnable {
    final BookView bookView;

    DeferredLoadTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        // waitingPaged is set before loadChapterForPaging, so it is already true during the load.
        bookView.waitingPaged = true;
        bookView.loadChapterForPaging(bookView.pagingChapter);
    }
}
