/*
 * Starts a chain of four relayoutMainPage calls spaced 4000 ms apart: it runs the first and
 * schedules JRefreshStep2Task.
 */
package com.syrevan.epub;

import android.os.Handler;

class JRefreshStartTask implements Runnable {
    final BookView bookView;

    JRefreshStartTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.relayoutMainPage();

        Handler handler = new Handler();
        handler.postDelayed(new JRefreshStep2Task(this), 4000L);
    }
}
