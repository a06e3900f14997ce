/*
 * Reports a highlight tap to highlightListener with the converted touch start point and the start
 * and end HighlightRect values, each turned into a Rect through toRect when the task runs.
 */
package com.syrevan.epub;

class HighlightHitTask implements Runnable {
    final BookView bookView;
    private final Highlight highlightItem;
    private final HighlightRect startRect;
    private final HighlightRect endRect;

    HighlightHitTask(BookView viewer, Highlight item, HighlightRect start, HighlightRect end) {
        bookView = viewer;
        highlightItem = item;
        startRect = start;
        endRect = end;
    }

    public void run() {
        bookView.highlightListener.onHighlightHit(highlightItem,
                bookView.convertX(bookView.touchStartX), bookView.convertY(bookView.touchStartY),
                startRect.toRect(), endRect.toRect());
    }
}
