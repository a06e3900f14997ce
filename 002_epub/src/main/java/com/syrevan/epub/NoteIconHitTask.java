/*
 * Reports a tap on a highlight's note icon to highlightListener, and does nothing if that listener
 * is null when the task runs.
 */
package com.syrevan.epub;

class NoteIconHitTask implements Runnable {
    final BookView bookView;
    private final Highlight highlightItem;

    NoteIconHitTask(BookView viewer, Highlight item) {
        bookView = viewer;
        highlightItem = item;
    }

    public void run() {
        if (bookView.highlightListener != null) {
            bookView.highlightListener.onNoteIconHit(highlightItem);
        }
    }
}
