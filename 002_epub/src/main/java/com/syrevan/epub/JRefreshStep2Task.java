/*
 * Second link of the relayout chain: calls relayoutMainPage, then schedules JRefreshStep3Task 4000
 * ms later, about 8 seconds after the first call.
 */
package com.syrevan.epub;

import android.os.Handler;

class JRefreshStep2Task implements Runnable {
    final JRefreshStartTask parent;

    JRefreshStep2Task(JRefreshStartTask task) {
        parent = task;
    }

    public void run() {
        parent.bookView.relayoutMainPage();

        Handler handler = new Handler();
        handler.postDelayed(new JRefreshStep3Task(this), 4000L);
    }
}
