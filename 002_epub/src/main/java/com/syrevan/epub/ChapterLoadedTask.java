/*
 * Runs after page layout finishes: calls updateLayerType, then gives pageMovedListener the current
 * chapterIndex through onChapterLoaded.
 */
package com.syrevan.epub;

class ChapterLoadedTask implements Runnable {
    final PageLayoutFinishTask parent;

    ChapterLoadedTask(PageLayoutFinishTask task) {
        parent = task;
    }

    public void run() {
        parent.parent.bookView.updateLayerType();
        parent.parent.bookView.pageMovedListener.onChapterLoaded(parent.parent.bookView.chapterIndex);
    }
}
