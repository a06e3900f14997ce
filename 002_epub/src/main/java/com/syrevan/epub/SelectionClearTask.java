/*
 * Tells selectionListener that the selection is gone by passing null for all three arguments.
 */
package com.syrevan.epub;

class SelectionClearTask implements Runnable {
    final BookView bookView;

    SelectionClearTask(BookView viewer) {
        bookView = viewer;
    }

    public void run() {
        bookView.selectionListener.selectionChanged(null, null, null);
    }
}
