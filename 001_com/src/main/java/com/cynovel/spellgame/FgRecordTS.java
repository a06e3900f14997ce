/*
 * Shows a leaderboard ranked by total score. onCreateView wires the tab, menu and share buttons
 * and starts a LeadPOST task that posts the LoginData email and parses the JSON reply. The reply's
 * Statistics entry gives the player's rank, and its Ranking array is turned into scorelist rows.
 * Those rows feed both the list adapter and the shared text, with share enabled only after a full
 * parse. onDestroy cancels a request still in flight so its callbacks never reach a destroyed
 * screen.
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
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovel.spellgame.popup.master.menu.QuickAction;

import java.util.ArrayList;
import java.util.HashMap;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgRecordTS extends Fragment {
	/**
	 * Row maps keyed by Success, TotScore, Name, Rank, Games and Average. TotScore is not shown in
	 * the list but is read when building the share text.
	 */
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();
	public ListView list;
	private Button btnMenu, btnShare;
	private ImageButton btnLBMonth, btnLBDay, btnLBAll;
	private MainActivity activity;
	private LeadPOST mLeadPOST;
	private TextView tvRank, tvMsg;
	private QuickAction quickAction;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a MainActivity host; the activity also supplies the share menu, the
        // screen switching and the grade lookup.
        activity = (MainActivity)getActivity();
        // One share menu per fragment instance. Selecting an item closes it before handleSharing
        // runs with that item's id.
        quickAction = activity.createShareMenu();
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				quickAction.dismiss();
				handleSharing(actionId);				
			}
		});
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling interrupts the request and stops onPostExecute from touching views of a
		// destroyed fragment; the progress dialog it would have closed is closed here.
		if (mLeadPOST != null) {
			mLeadPOST.cancel(true);
			mLeadPOST.pDialog.dismiss();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.records_ts, container, false);
		
		tvRank = (TextView) view.findViewById(R.id.tvLead_player_rank);
		tvMsg = (TextView) view.findViewById(R.id.tvLeadList_msg);
		list = (ListView) view.findViewById(R.id.scoreList_lead_ts);
		btnMenu = (Button) view.findViewById(R.id.btnMenu);
		// Menu comes back in onPostExecute on any outcome, while share comes back only after rows
		// are bound.
		btnMenu.setEnabled(false);
		btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setEnabled(false);
		btnLBMonth = (ImageButton) view.findViewById(R.id.btnLBMonth);
		btnLBDay = (ImageButton) view.findViewById(R.id.btnLBDay);
		btnLBAll = (ImageButton) view.findViewById(R.id.btnLBAll);
		
		btnMenu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				activity.replaceScreen(new FgMenu());
			}
		});	
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				quickAction.show(v);				
			}
		});	
		// btnLBMonth opens FgRecordTG, btnLBDay opens FgRecordHS and btnLBAll opens FgRecordAS,
		// each as a new instance.
		btnLBMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordTG());
			}
		});	
		btnLBDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordHS());
			}
		});	
		btnLBAll.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordAS());
			}
		});	
		
		// Every view creation fires a new request; the reference is kept so onDestroy can cancel
		// it.
		mLeadPOST = new LeadPOST(activity, LoginData.email);
		mLeadPOST.execute("");
		return view;
	}
	
	/**
	 * Ids 1, 2 and 3 are handled and any other id is ignored. The board text comes from scorelist
	 * as it stands when the item is picked.
	 */
	protected void handleSharing(int actionId) {
		String invitation = activity.getResources().getString(R.string.invitation);
	
		String strShare = getLeadersDataString();
		if (actionId == 1) // Post to Facebook
			activity.postToFb(strShare, activity.getResources().getString(R.string.app_name) + " - Android ", "");
		else if (actionId == 2) // Share
			activity.shareTo(strShare, "", "https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
		else if (actionId == 3) // Invite friends
			activity.inviteFriends(invitation);		
	}
	
	/**
	 * Header line with the current time, then one CRLF line per row. Example: Rank 2, TotScore 940
	 * and Name X give "2\t[Total Score: 940]\tX\r\n". With no rows, only the header is returned.
	 */
	private String getLeadersDataString() 
	{
		HashMap<String, String> map;
		String strLbData = "Top 100 Total Score Leaders (" + activity.getCurrentTime() + ") \r\n";				
		for (int i=0; i<scorelist.size(); i++) {
			map = scorelist.get(i);
			strLbData += map.get("Rank");
			strLbData += "\t[";
			strLbData += "Total Score: " + map.get("TotScore");
			strLbData += "]\t";
			strLbData += map.get("Name");
			strLbData += "\r\n";			
		}	
		return strLbData;
	}

	/**
	 * As an inner class, the task reaches the fragment's buttons, list and scorelist directly. Its
	 * pre and post callbacks run on the UI thread, and the HTTP work runs on a worker thread.
	 */
	public class LeadPOST extends AsyncTask<String, Void, JSONObject>
	{
		Context mContext = null;
		String strEmail = "";
		String strUsername = "";
		/**
		 * result is the raw body of the reply, still null if the request threw.
		 */
		String result, strName;
		/**
		 * errMsg feeds the error toast; a body that fails to parse as JSON is copied here whole.
		 */
		String errMsg = "";
		Exception exception = null;
		int intUID, totScore, totGames, score, rank;	
		/**
		 * successRate holds the player's own Success value from Statistics; it is read but not
		 * displayed.
		 */
		private double successRate;
		
		private ProgressDialog pDialog;
		private JSONObject jsonObject;
		private JSONArray ranking, statistics;	
		
		LeadPOST(Context context, String email) 
		{
			mContext = context;
			strEmail = email;
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Retrieving Data ...");
			pDialog.setIndeterminate(false);
			// The back key can close the dialog, but with no cancel listener the request continues
			// and the screen is still filled in.
			pDialog.setCancelable(true);
			pDialog.show();
		}
		@Override
		protected JSONObject doInBackground(String... params) 
		{
			try {    		
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("email", strEmail));
				HttpParams httpParameters = new BasicHttpParams();
				// A 15000 ms limit applies both to opening the connection and to each read, after
				// which execute throws.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_REC_TS));				
				
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpclient.execute(httppost);		        
		        
		        HttpEntity entity = response.getEntity();
		        result =  EntityUtils.toString(entity); 		        

		    } catch(Exception e){
		            // The failure is kept for onPostExecute rather than returned. Parsing still
		            // runs and cannot succeed with a null result.
		            Log.e("ClientServerDemo", "Error:", e);
		            exception = e;
		    }
		    try {
		        //Construct the JSON object that represents the body of the response    	
		        jsonObject = new JSONObject(result);		        
		    } catch (JSONException e) {
		        Log.e("ClientServerDemo", "JSONException:", e);
		        // Non-JSON bodies become the toast text unchanged.
		        errMsg = result;
		    } catch (Exception e) {
				Log.e("SSQuiz", "Error:", e);
		    	errMsg = "";
		    }
		    // This is null when parsing failed, and then exception or errMsg is set for
		    // onPostExecute to check.
		    return jsonObject;
		}
		@Override
		protected void onPostExecute(JSONObject json) 
		{
			// Closing the dialog and unlocking menu come first, so the screen is never left locked
			// after a reply.
			pDialog.dismiss();
			btnMenu.setEnabled(true);
			// Any stored failure is reported once as a toast, and the method returns with the list
			// untouched. errMsg is then reset.
			if (exception != null || errMsg != "") {
				if (exception != null) 
					errMsg += "Exception: " + exception.getMessage();
				Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				errMsg = "";
				return;
			}
			
			try 
			{				
				// The first Statistics element is the player's own record. An empty array, a
				// missing key or a non-numeric value raises JSONException, caught at the end.
				statistics = json.getJSONArray("Statistics");				
				JSONObject c = statistics.getJSONObject(0);
				score = c.getInt("HighScore");
				totGames = c.getInt("TotGame");
				totScore = c.getInt("TotScore");
				successRate = c.getDouble("Success");
				rank = c.getInt("Rank");
				
				tvRank.setText("Your Rank: " + Integer.toString(rank));
				ranking = json.getJSONArray("Ranking");
				// Old rows survive a bad Statistics block because clearing happens only here. Rows
				// added before a failing entry remain, but no adapter is set.
				scorelist.clear();
				for (int i=0; i<ranking.length(); i++)
				{
					c = ranking.getJSONObject(i);
					
					// Storing each json item in variable
					String successRate = c.getString("Success");
					String name = c.getString("Name");
					String rank = c.getString("Rank");
					String games = c.getString("TotGame");
					int intAvg = c.getInt("Average");
					int intGames = c.getInt("TotGame");
					// Example: Average 70 with TotGame 15 becomes "70 [" + getGrade(15, 70) + "]"
					// before the "Average: " prefix is added.
					String avg = c.getString("Average") + " [" + activity.getGrade(intGames, intAvg) + "]";
					
					// create new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					// adding each child node to HashMap key => value
					map.put("Success", successRate + " %");
					map.put("TotScore", c.getString("TotScore"));
					map.put("Name", name);
					map.put("Rank", rank);
					map.put("Games", "Games: " + games);
					map.put("Average", "Average: " + avg);
					// adding HashList to ArrayList
					scorelist.add(map);
				}
				// Keys used in Hashmap
				String[] from = { "Rank", "Name", "Success", "Games", "Average" };						
				// Ids of views in score_row
				int[] to = { R.id.tvRow_rank, R.id.name, R.id.highscore, R.id.tvRank02Avg, R.id.tvRank02Name };					
				// Instantiating an adapter to store each items				
				ListAdapter adapter = new SimpleAdapter(activity, scorelist,
						R.layout.score_row, from, to);										
				// Keys and ids pair by position: Success goes to R.id.highscore, Games to
				// R.id.tvRank02Avg and Average to R.id.tvRank02Name.
				list.setAdapter(adapter);
				btnShare.setEnabled(true);
			} catch (JSONException e) {
				e.printStackTrace();
				errMsg += e.getMessage();
				// A parse failure skips enabling share and shows a fixed message rather than the
				// parser's text.
				Toast.makeText(activity.getApplicationContext(), "Could not retrieve data from server", Toast.LENGTH_SHORT).show();
			}
		}			
	}
}
