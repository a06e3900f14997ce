/*
 * Backs a settings screen that restores three checkbox states from the "spellgamePref" preferences
 * in onResume and, on Save, writes them back, copies two of them into LoginData and either
 * schedules or cancels the notification alarm. The name field is filled from LoginData.name, and
 * its submit button only shows a message. The inner AsyncTask posts an email and name as a form on
 * a background thread. It then shows the server reply and adopts the new name, or toasts the
 * error. onDestroy cancels a task held in mChangeNamePOST and closes its dialog.
 */
package com.cynovel.spellgame;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class FgUserSetting extends Fragment {
	
	private Button btnSubmit, btnMenu, btnSave;
	private EditText inputName;
	private TextView tvMsg;
	private CheckBox chkAutoPost, chkAutoFbLogin, chkNotifOnOff; 

	private ChangeNamePOST mChangeNamePOST;
		
	private MainActivity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cached once so click handlers and preference calls can reach MainActivity methods; a
		// host of another type throws ClassCastException here.
		activity = (MainActivity) getActivity();
	
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// cancel(true) stops onPostExecute from running, so the progress dialog it would have
		// dismissed has to be dismissed here.
		if(mChangeNamePOST != null) {
			mChangeNamePOST.cancel(true);
			mChangeNamePOST.pDialog.dismiss();
		}
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting, container, false);
        
        inputName = (EditText) view.findViewById(R.id.etChangeName);
        tvMsg = (TextView) view.findViewById(R.id.tvSet_msg);
        // Shows whatever name LoginData holds when the view is built, so later changes appear only
        // after the view is recreated.
        inputName.setText(LoginData.name);
        
        chkAutoPost = (CheckBox) view.findViewById(R.id.chkAutoPost);
        chkAutoFbLogin = (CheckBox) view.findViewById(R.id.chkAutoFbLogin);
        chkNotifOnOff = (CheckBox) view.findViewById(R.id.chkNotifyOnOff);
        
        btnMenu = (Button) view.findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	activity.replaceScreen(new FgMenu());
            }
        });
        
        btnSubmit = (Button) view.findViewById(R.id.btChangeName_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	changeName();
            }
        });
        
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	saveSettings();
            }
        });
        
        return view;
    }
	
	 protected void saveSettings() {
		// The static flags change at once, while the preference keys below persist the same values
		// for onResume to restore.
		LoginData.autoFbLogin = chkAutoFbLogin.isChecked(); 
		LoginData.autoPost = chkAutoPost.isChecked();
		// Checked schedules the alarm through MainActivity; unchecked cancels it here.
		if(chkNotifOnOff.isChecked())
			activity.setNotificationAlarm();
		else
			cancelNotifyAlarm();
		 
		 SharedPreferences settings= activity.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE); 
		 SharedPreferences.Editor editor= settings.edit();
		 editor.putBoolean("CheckAutoPost", chkAutoPost.isChecked());
		 editor.putBoolean("CheckAutoFbLogin", chkAutoFbLogin.isChecked());
		 editor.putBoolean("CheckNotifyOnOff", chkNotifOnOff.isChecked());
		 // commit writes synchronously, so the values are stored before the toast appears.
		 editor.commit();
		 
		 Toast.makeText(activity.getApplicationContext(), "Settings saved successfully", Toast.LENGTH_SHORT).show();
	}
	 
	 private void cancelNotifyAlarm(){
	     AlarmManager am=(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
         Intent i=new Intent(activity,RcvNotification.class);
         // AlarmManager cancels only an alarm whose PendingIntent matches this one (same request
         // code 0 and an equal intent for RcvNotification); if none matches, nothing happens.
         PendingIntent pi=PendingIntent.getBroadcast(activity,0,i,0);
         am.cancel(pi);     
	 }
	

	protected void changeName() {
		tvMsg.setText("This feature is not available");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences settings = activity.getSharedPreferences("spellgamePref", Context.MODE_PRIVATE);
    	// Every key defaults to true, so until Save is first pressed all three boxes show as
    	// checked; onResume runs after onCreateView, so the checkboxes already exist.
    	chkAutoPost.setChecked(settings.getBoolean("CheckAutoPost", true));
    	chkAutoFbLogin.setChecked(settings.getBoolean("CheckAutoFbLogin", true));
    	chkNotifOnOff.setChecked(settings.getBoolean("CheckNotifyOnOff", true));
	}
	@Override
	public void onPause() {
		
		super.onPause();
	}
	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground sends the request off it, and
	 * onPostExecute reports back on the UI thread; the String arguments given to execute are not
	 * read.
	 */
	public class ChangeNamePOST extends
    AsyncTask<String, Void, Boolean> {

		Context mContext = null;
		String strEmail = "", strPassword="";
		String strName;
		int intUID;
		String result;
		String errMsg = "";
		Exception exception = null;
private ProgressDialog pDialog;
		/**
		 * The email is copied from LoginData at construction, so a later change to LoginData.email
		 * does not affect this request.
		 */
		ChangeNamePOST(Context context, String name) {
		mContext = context;
		strName = name;
		strEmail = LoginData.email;
		}
		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage("Submitting changes ...");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {
		    try{
		        // form parameters sent to the server
		        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("email", strEmail));
		        nameValuePairs.add(new BasicNameValuePair("username", strName));
		        HttpParams httpParameters = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established.
		        int timeoutConnection = 15000;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        // Set the default socket timeout (SO_TIMEOUT)
		        // in milliseconds which is the timeout for waiting for data.
		        int timeoutSocket = 15000;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		        HttpClient httpclient = new DefaultHttpClient(httpParameters);
		        HttpPost httppost = new HttpPost("http://api.example/QuizAPI/ChangeUserName.php");
		             httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		             HttpResponse response = httpclient.execute(httppost);
		             final HttpEntity entity = response.getEntity();
		             // The whole response body becomes result as one string.
		             result = EntityUtils.toString(entity);

}

catch(Exception e){
    // Any failure is kept in exception instead of being thrown, so onPostExecute decides the
    // outcome from it.
    Log.e("ClientServerDemo", "Error:", e);
    exception = e;
}


		// Returns true on both paths; onPostExecute does not read this value.
		return true;
}

		@Override
		protected void onPostExecute(final Boolean valid) {
		pDialog.dismiss();

		// With no exception and an empty errMsg, an empty body shows "Error", while any other body
		// is shown and its name is adopted locally.
		if(exception == null && errMsg == ""){
			if (result.equals("")) {
				tvMsg.setText("Error");
			} else {
				tvMsg.setText(result);
				LoginData.name = strName; 
			}
		} else {
			// The exception message is added to errMsg for the toast, and errMsg is then cleared
			// so the next run starts empty.
			if(exception != null) {
		 errMsg += "Exception: " + exception.getMessage();
			}
			Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
			errMsg="";
		}
		}
	}
}
