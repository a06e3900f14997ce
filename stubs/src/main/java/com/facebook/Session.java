// Stand-in for the Facebook SDK's Session: no sign-in service is reachable here, so a session is never opened.
package com.facebook;

import android.app.Activity;

public class Session {

	private static Session active;
	private final SessionState state = SessionState.CLOSED_LOGIN_FAILED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return active;
	}

	/** Tries to sign in: the stand-in always fails and tells the callback why. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		active = new Session();
		if (callback != null) {
			callback.call(active, active.state, new FacebookException("Facebook is not available: not signed in"));
		}
		return active;
	}

	public boolean isOpened() {
		return state.isOpened();
	}
}
