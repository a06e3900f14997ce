/*
 * Third link of the relayout chain: calls relayoutMainPage, then schedules JRefreshEndTask 4000 ms
 * later, about 12 seconds after the first call.
 */
package com.syrevan.epub;

import android.os.Handler;

class JRefreshStep3Task implements Runnable {
    final JRefreshStep2Task parent;

    JRefreshStep3Task(JRefreshStep2Task task) {
        parent = task;
    }

    public void run() {
        parent.parent.bookView.relayoutMainPage();

        Handler handler = new Handler();
        handler.postDelayed(new JRefreshEndTask(this), 4000L);
    }
}
