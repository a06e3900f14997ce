/*
 * Calls applyResizeLayout with true on the stored BookView.
 */
package com.syrevan.epub;

class ResizeLayoutTask implements Runnable {
    final BookView bookView;

    ResizeLayoutTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.applyResizeLayout(true);
    }
}
