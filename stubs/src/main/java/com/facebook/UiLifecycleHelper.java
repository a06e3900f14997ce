// Stand-in for the Facebook SDK's UiLifecycleHelper: it takes the host's lifecycle calls and tracks dialog calls; with no session there is nothing to forward to.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {}

	public void onCreate(Bundle savedInstanceState) {}

	public void onResume() {}

	public void onSaveInstanceState(Bundle outState) {}

	public void onPause() {}

	public void onDestroy() {}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	/** A tracked dialog call ends here with an error: no Facebook app answers. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
		if (pendingCall != null && facebookDialogCallback != null) {
			facebookDialogCallback.onError(pendingCall, new FacebookException("Facebook is not available"), new Bundle());
		}
		pendingCall = null;
	}
}
