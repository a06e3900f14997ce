/*
 * Reports the end of a text selection to selectionListener with the selected Highlight and its
 * start and end HighlightRect values, each converted to a Rect by toRect.
 */
package com.syrevan.epub;

class SelectionEndTask implements Runnable {
    final BookView bookView;
    private final Highlight highlightItem;
    private final HighlightRect startRect;
    private final HighlightRect endRect;

    SelectionEndTask(BookView viewer, Highlight item, HighlightRect start, HighlightRect end) {
        bookView = viewer;
        highlightItem = item;
        startRect = start;
        endRect = end;
    }

    public void run() {
        bookView.selectionListener.selectionEnded(highlightItem, startRect.toRect(), endRect.toRect());
    }
}
