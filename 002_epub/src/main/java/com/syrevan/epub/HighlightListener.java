package com.syrevan.epub;

import android.graphics.Rect;

/**
 * Hears what happens to the highlights of a reflowable book (BookView).
 */
public interface HighlightListener {
	void onHighlightInserted(Highlight highlight);
	void onHighlightDeleted(Highlight highlight);
	void onHighlightUpdated(Highlight highlight);
	void onHighlightHit(Highlight highlight, int x, int y, Rect startRect, Rect endRect);
	void onNoteIconHit(Highlight highlight);
}
