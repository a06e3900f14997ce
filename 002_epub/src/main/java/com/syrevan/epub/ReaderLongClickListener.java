/*
 * Calls processLongClick and returns true, which tells Android the long click was consumed.
 */
package com.syrevan.epub;

import android.view.View;

class ReaderLongClickListener implements View.OnLongClickListener {
    final BookView bookView;

    ReaderLongClickListener(BookView viewer) {
        bookView = viewer;
    }

    public boolean onLongClick(View view) {
        bookView.processLongClick();
        return true;
    }
}
