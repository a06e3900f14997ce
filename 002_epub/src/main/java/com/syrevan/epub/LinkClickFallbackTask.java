package com.syrevan.epub;

class LinkClickFallbackTask implements Runnable {
    final BookView bookView;
    private final String href;

    LinkClickFallbackTask(BookView reader, String href) {
        bookView = reader;
        this.href = href;
    }

    /**
     * Makes the same onLinkClicked call as LinkClickTask with the given href.
     */
    public void run() {
        bookView.clickListener.onLinkClicked(bookView.convertX(bookView.touchStartX),
                bookView.convertY(bookView.touchStartY), href);
    }
}
