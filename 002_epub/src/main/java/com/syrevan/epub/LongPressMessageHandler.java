/*
 * Calls processLongClick for every message it receives and ignores the message's what field and
 * contents.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

class LongPressMessageHandler extends Handler {
    final BookView bookView;

    LongPressMessageHandler(BookView reader) {
        bookView = reader;
    }

    public void handleMessage(Message message) {
        bookView.processLongClick();
    }
}
