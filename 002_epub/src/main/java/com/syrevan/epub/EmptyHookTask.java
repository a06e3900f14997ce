/*
 * Runs only the emptyHook call on the stored BookView.
 */
package com.syrevan.epub;

class EmptyHookTask implements Runnable {
    final BookView bookView;

    EmptyHookTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.emptyHook();
    }
}
