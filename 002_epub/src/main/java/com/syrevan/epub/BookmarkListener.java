package com.syrevan.epub;

public interface BookmarkListener {
	void onBookmarkHit(PageInformation pageInformation, boolean isBookmarked);
}
