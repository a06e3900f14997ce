// Stand-in for the Facebook SDK's FacebookDialog (share dialog): nothing is posted, no Facebook app exists here.
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

public class FacebookDialog {

	public static class PendingCall {}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);
		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {}

		public ShareDialogBuilder setName(String name) { return this; }
		public ShareDialogBuilder setDescription(String description) { return this; }
		public ShareDialogBuilder setLink(String link) { return this; }
		public FacebookDialog build() { return new FacebookDialog(); }
	}

	public PendingCall present() {
		return new PendingCall();
	}
}
