package com.syrevan.epub;

import android.os.Message;

import java.util.TimerTask;

class LongPressTimerTask extends TimerTask {
    final BookView bookView;

    LongPressTimerTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        // Runs on the Timer thread; the empty Message hands control to longPressHandler's thread.
        Message message = new Message();
        bookView.longPressHandler.sendMessage(message);
    }
}
