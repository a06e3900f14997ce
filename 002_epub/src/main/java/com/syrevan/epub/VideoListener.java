package com.syrevan.epub;

import android.view.View;

/**
 * Hears a video of the page entering and leaving full screen.
 */
public interface VideoListener {
	void onVideoEntersFullScreen(View view);
	void onVideoExitsFromFullScreen();
}
