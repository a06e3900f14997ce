/*
 * Asks for a redraw of pageLayout by calling its invalidate method.
 */
package com.syrevan.epub;

class MainViewInvalidateTask implements Runnable {
    final BookView bookView;

    MainViewInvalidateTask(BookView viewer) {
        bookView = viewer;
    }

    public void run() {
        bookView.pageLayout.invalidate();
    }
}
