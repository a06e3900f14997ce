/*
 * Prefills the form from LoginData and, after checking that neither field is empty, runs a
 * LoginPOST task that posts both values as a URL-encoded form. The task's onPostExecute runs on
 * the UI thread: it closes the progress dialog, enables the button again, and then either writes
 * an error into loginErrorMsg or copies the reply's fields into LoginData and moves to FgMenu.
 * onDestroy cancels a task that is still running and closes its dialog, so leaving the screen
 * mid-request leaves no dialog on screen.
 */
package com.cynovel.spellgame;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. It shows the stored login, posts e-mail and password to URL_LOGIN and, on success,
 * fills LoginData from the reply, keeps or forgets the login and opens the menu.
 */
public class FgLogin extends Fragment {
	/**
	 * Cast in onCreate, so the host must be a MainActivity; the click listeners and the task both
	 * reach it through this field.
	 */
	private MainActivity activity;
	EditText etEmail, etPass;
	CheckBox chkRemember;
	TextView loginErrorMsg;
	Button btnLogin, btnRegister;
	/**
	 * The task started last; it stays set after the task ends, so onDestroy may cancel and dismiss
	 * a finished one.
	 */
	private LoginPOST mLoginPOST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// pDialog is always set here, because execute runs onPreExecute on the calling thread
		// before it returns.
		if (mLoginPOST != null) {
			mLoginPOST.cancel(true);
			mLoginPOST.pDialog.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login, container, false);
		etEmail = (EditText) view.findViewById(R.id.etRegEmail);
		etPass = (EditText) view.findViewById(R.id.etPass2);
		chkRemember = (CheckBox) view.findViewById(R.id.chkRemember);
		loginErrorMsg = (TextView) view.findViewById(R.id.loginErrorMsg);
		etEmail.setText(LoginData.email);
		etPass.setText(LoginData.password);
		// The box starts checked only when a login was stored; an empty stored email leaves it
		// unchecked.
		chkRemember.setChecked(!LoginData.email.equals(""));

		btnLogin = (Button) view.findViewById(R.id.login_button);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				login();
			}
		});
		btnRegister = (Button) view.findViewById(R.id.btRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgRegister());
			}
		});
		return view;
	}

	/**
	 * The email check comes first, so with both fields empty only "Email field empty" is shown.
	 */
	protected void login() {
		if (etEmail.getText().toString().equals(""))
			Toast.makeText(activity, "Email field empty", Toast.LENGTH_SHORT).show();
		else if (etPass.getText().toString().equals(""))
			Toast.makeText(activity, "Password field empty", Toast.LENGTH_SHORT).show();
		else {
			// The task keeps copies of the typed values, so editing the fields while it runs does
			// not change the request.
			mLoginPOST = new LoginPOST(etEmail.getText().toString(), etPass.getText().toString(), chkRemember.isChecked());
			mLoginPOST.execute("");
			// Disabled so a second tap cannot start a second request; onPostExecute enables it
			// again on every path.
			btnLogin.setEnabled(false);
			loginErrorMsg.setText("");
		}
	}

	/**
	 * Non-static, so it can use the fragment's activity, button and error label when it finishes.
	 */
	public class LoginPOST extends AsyncTask<String, Void, JSONObject> {
		private ProgressDialog pDialog;
		String strEmail, strPassword;
		boolean remember;
		/**
		 * result keeps the raw body for the non-JSON case; exception records any other failure.
		 */
		String result;
		Exception exception = null;

		LoginPOST(String email, String password, boolean remember) {
			strEmail = email;
			strPassword = password;
			this.remember = remember;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(activity);
			pDialog.setMessage("Logging in...");
			pDialog.setIndeterminate(false);
			// Cancelling the dialog with Back only closes it; the request keeps running.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("email", strEmail));
				nameValuePairs.add(new BasicNameValuePair("password", strPassword));
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect and the read timeout are 15000 ms, so a silent server ends in
				// the generic catch below.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_LOGIN));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// Set before parsing, so the JSONException path can still show the body.
				result = EntityUtils.toString(entity);
				return new JSONObject(result);
			} catch (JSONException e) {
				// Not JSON: the body itself is the message.
				return null;
			} catch (Exception e) {
				// Network, timeout and I/O failures land here; result may still be null then.
				Log.e("FgLogin", "Error:" + e.getMessage(), e);
				exception = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			pDialog.dismiss();
			btnLogin.setEnabled(true);
			try {
				// exception is tested first because result can be null on that path; an empty
				// non-JSON body shows "Error".
				if (exception != null)
					loginErrorMsg.setText("Exception: " + exception.getMessage());
				else if (json == null)
					loginErrorMsg.setText(result.equals("") ? "Error" : result);
				else if (json.has("Error"))
					loginErrorMsg.setText(json.getString("Error"));
				else {
					// getInt and getString throw JSONException on a missing key, which is caught
					// below; values assigned before the missing key keep their new contents. The
					// password kept is the typed one, not one from the reply.
					LoginData.setData(json.getInt("UserID"), json.getString("Name"), json.getString("Email"), strPassword);
					LoginData.versionName = json.getString("VersionName");
					LoginData.versionCode = json.getInt("VersionCode");
					LoginData.totQue = json.getInt("TotalQue");
					LoginData.totQueHindi = json.getInt("TotalQueHindi");
					LoginData.players = json.getInt("Players");
					LoginData.played = json.getInt("Played");
					// Not remembering deletes the stored file, so a login kept earlier is no
					// longer prefilled.
					if (remember)
						LoginData.save();
					else
						LoginData.deleteFile();
					FgMenu menu = new FgMenu();
					Bundle bundle = new Bundle();
					bundle.putString("Msg", "Logged in as " + LoginData.email);
					menu.setArguments(bundle);
					activity.replaceScreen(menu);
				}
			} catch (JSONException e) {
				loginErrorMsg.setText("Could not retrieve data from server. " + e.getMessage());
			}
		}
	}
}
