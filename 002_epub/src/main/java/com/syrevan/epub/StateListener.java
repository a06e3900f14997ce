/*
 * Called with a reader's State, NORMAL or BUSY, when it changes.
 */
package com.syrevan.epub;

public interface StateListener {
	void onStateChanged(State state);
}
