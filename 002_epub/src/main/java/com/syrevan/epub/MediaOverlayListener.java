package com.syrevan.epub;

/** Told by a reader while its media overlay plays: each parallel's start and end, and the end of all. */
public interface MediaOverlayListener {
	void onParallelStarted(Parallel parallel);
	void onParallelEnded(Parallel parallel);
	void onParallelsEnded();
}
