/*
 * Reports a tap on a link to the stored SpineItem through onLinkForLinearNoClicked, passing the
 * converted touch start point and the item's href.
 */
package com.syrevan.epub;

class LinearNoLinkClickTask implements Runnable {
    final BookView bookView;
    private final SpineItem item;

    LinearNoLinkClickTask(BookView reader, SpineItem data) {
        bookView = reader;
        item = data;
    }

    public void run() {
        bookView.clickListener.onLinkForLinearNoClicked(bookView.convertX(bookView.touchStartX),
                bookView.convertY(bookView.touchStartY), item.href);
    }
}
