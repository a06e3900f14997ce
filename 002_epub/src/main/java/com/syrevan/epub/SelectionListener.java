package com.syrevan.epub;

import android.graphics.Rect;

/**
 * Hears the text selection of a reflowable book; selectionChanged with nulls means it was cleared.
 */
public interface SelectionListener {
	void selectionStarted(Highlight highlight, Rect startRect, Rect endRect);
	void selectionChanged(Highlight highlight, Rect startRect, Rect endRect);
	void selectionEnded(Highlight highlight, Rect startRect, Rect endRect);
}
