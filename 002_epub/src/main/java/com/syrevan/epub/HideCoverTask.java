/*
 * Hides the cover and then the indicator layer, in that order.
 */
package com.syrevan.epub;

class HideCoverTask implements Runnable {
    final BookView bookView;

    HideCoverTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.hideCover();
        bookView.hideIndicatorLayer();
    }
}
