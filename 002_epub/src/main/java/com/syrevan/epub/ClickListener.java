package com.syrevan.epub;

/** Taps on the page and on its links, images and media, reported by the readers. */
public interface ClickListener {
	void onClick(int x, int y);
	void onLinkClicked(int x, int y, String url);
	boolean ignoreLink(int x, int y, String url);
	void onImageClicked(int x, int y, String src);
	void onLinkForLinearNoClicked(int x, int y, String href);
	void onAudioClicked(int x, int y, String src);
	void onIFrameClicked(int x, int y, String src);
	void onVideoClicked(int x, int y, String src);
}
