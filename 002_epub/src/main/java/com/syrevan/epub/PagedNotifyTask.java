/*
 * Hands the PagingInformation captured at construction to pagingListener through onPaged when the
 * task runs.
 */
package com.syrevan.epub;

class PagedNotifyTask implements Runnable {
    final BookView bookView;
    private final PagingInformation information;

    PagedNotifyTask(BookView reader, PagingInformation info) {
        bookView = reader;
        information = info;
    }

    public void run() {
        bookView.pagingListener.onPaged(information);
    }
}
