package com.syrevan.epub;

class LinkClickTask implements Runnable {
    final BookView bookView;
    private final String href;

    LinkClickTask(BookView reader, String href) {
        bookView = reader;
        this.href = href;
    }

    /**
     * Reports a link tap with its href and the touch start point.
     */
    public void run() {
        bookView.clickListener.onLinkClicked(bookView.convertX(bookView.touchStartX),
                bookView.convertY(bookView.touchStartY), href);
    }
}
