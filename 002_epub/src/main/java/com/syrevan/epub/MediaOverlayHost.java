package com.syrevan.epub;

import java.util.ArrayList;

/** The reader a MediaOverlayPlayer plays for: it lists the parallels of its pages and hears the player's progress. */
interface MediaOverlayHost {
	void makeParallels(ArrayList parallels);
	int getPageIndexForMediaOverlay();
	void onParallelStart(Parallel parallel);
	void onParallelCompleted(Parallel parallel);
	void onParallelsCompleted();
}
