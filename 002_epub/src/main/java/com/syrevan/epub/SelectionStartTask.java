/*
 * Reports the start of a text selection to selectionListener with the first Highlight and its
 * start and end HighlightRect values, each converted to a Rect by toRect.
 */
package com.syrevan.epub;

class SelectionStartTask implements Runnable {
    final BookView bookView;
    private final Highlight beginItem;
    private final HighlightRect startRect;
    private final HighlightRect endRect;

    SelectionStartTask(BookView viewer, Highlight item, HighlightRect start, HighlightRect end) {
        bookView = viewer;
        beginItem = item;
        startRect = start;
        endRect = end;
    }

    public void run() {
        bookView.selectionListener.selectionStarted(beginItem, startRect.toRect(), endRect.toRect());
    }
}
