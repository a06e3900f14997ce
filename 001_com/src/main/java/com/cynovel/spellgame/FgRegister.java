/*
 * Shows a registration form, checks its fields locally, and posts them to the register endpoint on
 * a background task. A submit click hides the keyboard and runs registerUser. registerUser stops
 * at the first failing check with a toast, and only when every check passes does it start RegPOST
 * and disable the submit button. RegPOST shows a progress dialog and sends the form. On completion
 * it re-enables the button, then either swaps the form panel for the message panel when the server
 * body is SUCCESS, or writes the server text or the exception message into the error label. Back
 * replaces this screen with the login screen.
 */
package com.cynovel.spellgame;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class FgRegister extends Fragment{
	/**
	 * Host activity, cast once in onCreate; the click handlers and the task use it for the
	 * keyboard, screen swaps and resources.
	 */
	private MainActivity activity;
	LinearLayout pnlReg, pnlMsg;
	EditText etRegEmail, etName, etPass1, etPass2;
	Button btnSubmit, btnBack;
	TextView regErrorMsg;
	
	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// The cast assumes the host is a MainActivity; any other host throws ClassCastException
 		// here.
 		activity = (MainActivity) getActivity();
 	}
 	@Override
 	public void onDestroy() {
 		super.onDestroy();
 	}
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		 View view = inflater.inflate(R.layout.register, container, false);
 		 etRegEmail = (EditText) view.findViewById(R.id.etRegEmail);
 		 etName = (EditText) view.findViewById(R.id.etName);
 		 etPass1 = (EditText) view.findViewById(R.id.etPass1);
 		 etPass2 = (EditText) view.findViewById(R.id.etPass2);
 		 regErrorMsg = (TextView) view.findViewById(R.id.regErrorMsg);
 		 pnlReg = (LinearLayout) view.findViewById(R.id.regPanel);
 		 pnlMsg = (LinearLayout) view.findViewById(R.id.pnlMsg);
 		 // INVISIBLE keeps the message panel's layout space while hiding it until a SUCCESS reply.
 		 pnlMsg.setVisibility(View.INVISIBLE);
 		 
 		 btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
 		 btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				registerUser();
			}
		 });
 		 
 		 btnBack = (Button) view.findViewById(R.id.btnBack);
 		 btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideKeyboard();
				activity.replaceScreen(new FgLogin());
			}
		 });
 		 
 		 return view;
 	}
 	
 	protected void registerUser(){
 		// Checks run in the order name, email, password, confirmation, and only the first failure
 		// is reported. Empty means zero characters, so a field of spaces passes. Example: name
 		// filled and email empty gives the toast "Email field empty", and the password checks
 		// never run.
 		if(etName.getText().toString().equals(""))
 			Toast.makeText(activity, "Name field empty", Toast.LENGTH_SHORT).show();
 		else if(etRegEmail.getText().toString().equals(""))
 			Toast.makeText(activity, "Email field empty", Toast.LENGTH_SHORT).show();
 		else if(etPass1.getText().toString().equals(""))
 			Toast.makeText(activity, "Password field empty", Toast.LENGTH_SHORT).show();
 		else if(!etPass2.getText().toString().equals(etPass1.getText().toString()))
 			Toast.makeText(activity, "Password mismatched", Toast.LENGTH_SHORT).show();
 		else{
 			// Arguments bind in the order e, p, n, u: the email, the confirmation field as the
 			// password, the name, and the first password field as the username. The two passwords
 			// are equal here because of the check above.
 			RegPOST mRegPOST = new RegPOST(activity, etRegEmail.getText().toString(), etPass2.getText().toString(), etName.getText().toString(), etPass1.getText().toString());
 			// The string argument is ignored; doInBackground reads only the task's fields.
 			mRegPOST.execute("");
 			// Stays disabled until onPostExecute, so a second tap cannot start a second request
 			// while one is running.
 			btnSubmit.setEnabled(false);
 			// Clears any error text left from an earlier attempt.
 			regErrorMsg.setText("");
 		}
 	}
 	/**
 	 * A new instance is built for each submit, since an AsyncTask can execute only once.
 	 */
 	public class RegPOST extends AsyncTask<String, Void, Boolean>{
		Context mContext = null;
		private ProgressDialog pDialog;
		int intUID;
		String strEmail = "", strPassword = "", strUsername = "", strName = "";
		/**
		 * result holds the response body and exception holds whatever the request threw; these
		 * fields are how doInBackground hands its outcome to onPostExecute.
		 */
		String result;
		String errMsg = "";
		Exception exception = null;
	    
		RegPOST(Context c, String e, String p, String n, String u) {
			this.mContext = c;
			strEmail = e;
			strPassword = p;
			strName = n;
			strUsername = u;
		}
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cancelable means back closes the dialog, but the request keeps running and the
			// button stays disabled until it ends.
			pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Submitting...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
		}
	    @Override
	    protected Boolean doInBackground(String... params) {
	        try {
	            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("email", strEmail));
	            nameValuePairs.add(new BasicNameValuePair("password", strPassword));
	            nameValuePairs.add(new BasicNameValuePair("displayname", strName));
	            // The username parameter is filled with the email, not with strUsername.
	            nameValuePairs.add(new BasicNameValuePair("username", strEmail));
	            
	            HttpParams httpParameters = new BasicHttpParams();
	            // A 15000 ms limit applies to connecting and to each socket read; a timeout throws
	            // and is caught below.
	            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
	            HttpConnectionParams.setSoTimeout(httpParameters, 15000);
	            HttpClient httpclient = new DefaultHttpClient(httpParameters);
	            HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_REGISTER));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            // Reads the whole body into a string using the entity's charset, falling back to
	            // ISO-8859-1 when none is given.
	            result = EntityUtils.toString(entity);
	        } catch (Exception e) {
	        	// Any failure is stored rather than rethrown, so onPostExecute still runs and can
	        	// report it.
	        	Log.e("ShalaSetuQuiz", "Error:" + e.getMessage(), e);
	        	exception = e;
	        }
	        // Always returns true; the outcome travels in result and exception, not in this value.
	        return true;
	    }

		@Override
		protected void onPostExecute(Boolean valid) {
			// The dialog and button are restored before branching, so every outcome leaves the
			// form usable again.
			pDialog.dismiss();
			btnSubmit.setEnabled(true);
			// errMsg is only ever assigned "" in this task, so the stored exception is what picks
			// the branch.
			if(exception == null && errMsg == ""){
				// The body must equal SUCCESS exactly; any other text, trailing whitespace
				// included, is shown as an error. Example: a body of "Email exists" appears in
				// regErrorMsg unchanged.
				if(result.contentEquals("SUCCESS")){
					pnlMsg.setVisibility(View.VISIBLE);
					pnlReg.setVisibility(View.INVISIBLE);
				}else{
					regErrorMsg.setText(result);
					// An empty body carries no reason to show, so a generic "Error" replaces it.
					if(result.contentEquals(""))
						regErrorMsg.setText("Error");
				}
			}else{
				// Example: a connect timeout yields "Exception: " followed by that exception's
				// message.
				if(exception != null)
					errMsg = errMsg + "Exception: " + exception.getMessage();						
				regErrorMsg.setText(errMsg);
				// Reset so the next outcome starts from an empty message.
				errMsg = "";
			}
		}
	}
 	
}
