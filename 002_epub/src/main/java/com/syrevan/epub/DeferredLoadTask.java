package com.syrevan.epub;

class DeferredLoadTask implements Runnable {
    final BookView bookView;

    DeferredLoadTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        // waitingPaged is set before gotoPageSilent, so it is already true during the jump.
        bookView.waitingPaged = true;
        bookView.gotoPageSilent(bookView.pagingProgress);
    }
}
