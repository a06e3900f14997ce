/*
 * Passes the State captured at construction to stateListener.onStateChanged when the task runs.
 */
package com.syrevan.epub;

class StateChangedTask implements Runnable {
    final BookView bookView;
    private final State state;

    StateChangedTask(BookView reader, State state) {
        bookView = reader;
        this.state = state;
    }

    public void run() {
        bookView.stateListener.onStateChanged(state);
    }
}
