// Stand-in for the Facebook SDK's WebDialog (app requests): a plain dialog saying that Facebook is not available.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

public class WebDialog {

	public static class RequestsDialogBuilder {
		private final Context context;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
		}

		public android.app.Dialog build() {
			return new AlertDialog.Builder(context).setMessage("Facebook is not available").create();
		}
	}
}
