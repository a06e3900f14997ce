package com.syrevan.epub;

import android.os.Message;

import java.util.TimerTask;

class MessageSendTimerTask extends TimerTask {
    final BookView bookView;

    MessageSendTimerTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        // Runs on the Timer thread; the empty Message hands control to delayedHandler's thread.
        Message message = new Message();
        bookView.delayedHandler.sendMessage(message);
    }
}
