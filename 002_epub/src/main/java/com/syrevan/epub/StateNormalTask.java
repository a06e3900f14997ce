/*
 * Switches the BookView back to State.NORMAL through changeState.
 */
package com.syrevan.epub;

class StateNormalTask implements Runnable {
    final BookView bookView;

    StateNormalTask(BookView reader) {
        bookView = reader;
    }

    public void run() {
        bookView.changeState(State.NORMAL);
    }
}
