package com.syrevan.epub;

/**
 * Hears the global pagination: one onPaged per chapter counted, then onPagingFinished.
 */
public interface PagingListener {
	void onPaged(PagingInformation pagingInformation);
	void onPagingFinished(int bookCode);
}
