/*
 * Receives the new width and height when a layout changes.
 */
package com.syrevan.epub;

interface SizeChangeListener {
	void onLayoutChanged(int width, int height);
}
