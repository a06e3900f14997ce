package com.syrevan.epub;

/** A reader's state: NORMAL while its pages are shown, BUSY while it turns or loads them. */
public enum State {
	NORMAL,
	BUSY
}
