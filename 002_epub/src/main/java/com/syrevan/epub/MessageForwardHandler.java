/*
 * Handler whose handleMessage only defers to the base Handler implementation and adds no handling
 * of its own.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

class MessageForwardHandler extends Handler {
    final BookView bookView;

    MessageForwardHandler(BookView reader) {
        bookView = reader;
    }

    public void handleMessage(Message message) {
        super.handleMessage(message);
    }
}
