package com.syrevan.epub;

/** Told when a reader starts and finishes caching its page images for the curl transition. */
public interface CacheListener {
	void onCachingStarted(int slotCount);
	void onCachingFinished(int slotCount);
}
