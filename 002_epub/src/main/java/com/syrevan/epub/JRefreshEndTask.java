/*
 * Last link of the relayout chain, reached through three parent links, makes one more
 * relayoutMainPage call.
 */
package com.syrevan.epub;

class JRefreshEndTask implements Runnable {
    final JRefreshStep3Task parent;

    JRefreshEndTask(JRefreshStep3Task task) {
        parent = task;
    }

    public void run() {
        parent.parent.parent.bookView.relayoutMainPage();
    }
}
