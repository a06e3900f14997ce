/*
 * Timer callback that does nothing while bringStopped or curlDragging is set; otherwise it sends
 * message 1 to bringHandler, asks for a redraw, sets bringStopped and calls stopBringTask.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class AutoHideTimerTask extends TimerTask {
    final BookView bookView;

    AutoHideTimerTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        if (bookView.bringStopped) {
            return;
        }
        if (bookView.curlDragging) {
            return;
        }
        bookView.bringHandler.obtainMessage(1).sendToTarget();
        bookView.postInvalidate();
        bookView.bringStopped = true;
        bookView.stopBringTask();
    }
}
