package com.syrevan.epub;

/** Told when a reader shows another page, and (reflowable books) when a chapter has loaded. */
public interface PageMovedListener {
	void onPageMoved(PageInformation pageInformation);
	void onChapterLoaded(int chapterIndex);
}
