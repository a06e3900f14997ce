package com.syrevan.epub;

/**
 * Told by a CurlView when a drag it follows ends: a move to the next or previous page, or a
 * cancel, then moveDone. curlAvailable is asked first whether that side may be turned (toLeft
 * means toward the previous page).
 */
interface CurlMoveListener {
	void movedToPrev();
	void movedToNext();
	void moveCancelled();
	boolean curlAvailable(boolean toLeft);
	void moveDone();
}
