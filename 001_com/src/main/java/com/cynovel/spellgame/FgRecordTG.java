/*
 * Shows a leaderboard ranked by total games. onCreateView wires the navigation buttons and starts
 * a LeadPOST task that posts the email held in LoginData to a server and expects a JSON reply. The
 * task shows a progress dialog, fetches and parses on a worker thread, then fills scorelist and
 * binds it to the list on the UI thread. Both the list adapter and the share text read scorelist.
 * The menu and share buttons stay disabled until the reply is handled, and onDestroy cancels a
 * request that is still running.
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

public class FgRecordTG extends Fragment {
	/**
	 * One map per board row, keyed by Rank, Name, TotGame, HighScore and Average. The list is
	 * rebuilt after each successful reply and is read again by getLeadersDataString when the user
	 * shares.
	 */
	ArrayList<HashMap<String, String>> scorelist = new ArrayList<HashMap<String, String>>();
	public ListView list;
	private Button btnMenu, btnShare;
	private ImageButton btnLBDay, btnLBWeek, btnLBAll;
	private MainActivity activity;
	private TextView tvRank, tvMsg;
	private LeadPOST mLeadPOST;
	private QuickAction quickAction;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity or this cast throws ClassCastException. Every screen
        // change, share call and grade lookup below goes through this field.
        activity = (MainActivity)getActivity();
        // The share menu is built once per fragment instance. Choosing an item closes the menu
        // first, then handleSharing acts on the item id.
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
		// cancel(true) interrupts the request. AsyncTask then skips onPostExecute, so nothing
		// writes into this fragment's views after it is destroyed; the progress dialog it would
		// have closed is closed here.
		if (mLeadPOST != null) {
			mLeadPOST.cancel(true);
			mLeadPOST.pDialog.dismiss();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.records_tg, container, false);
		tvRank = (TextView) view.findViewById(R.id.tvLead_player_rank);
		tvMsg = (TextView) view.findViewById(R.id.tvLeadList_msg);
		list = (ListView) view.findViewById(R.id.scoreList_lead_tg);
		btnMenu = (Button) view.findViewById(R.id.btnMenu);
		// Menu is re-enabled in onPostExecute whatever the outcome, but share only after the list
		// has been bound, so the share text is built from parsed rows.
		btnMenu.setEnabled(false);
		btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setEnabled(false);
		btnLBDay = (ImageButton) view.findViewById(R.id.btnLBDay);
		btnLBWeek = (ImageButton) view.findViewById(R.id.btnLBWeek);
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
		// Each of the three tab buttons replaces this screen with a fresh instance of another
		// leaderboard fragment through the activity.
		btnLBDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordHS());				
			}
		});	
		btnLBWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordTS());				
			}
		});	
		btnLBAll.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				activity.replaceScreen(new FgRecordAS());				
			}
		});	
		
		// A new request starts every time the view is created. The handle is kept so that
		// onDestroy can cancel it and close its dialog.
		mLeadPOST = new LeadPOST(activity, LoginData.email);
		mLeadPOST.execute("");
		return view;
	}

	/**
	 * Only item ids 1, 2 and 3 lead to an action; any other id does nothing. The board text is
	 * built before the branch from whatever scorelist holds at that moment.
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
	 * Builds the plain-text board: a header with the current time, then one CRLF-terminated line
	 * per row in list order. Example: a row with Rank 3, TotGame 12 and Name X gives "3\t[Total
	 * Games: 12]\tX\r\n". An empty scorelist yields the header alone.
	 */
	private String getLeadersDataString() 
	{
		HashMap<String, String> map;
		String strLbData = "Top 100 Total Games Leaders (" + activity.getCurrentTime() + ") \r\n";				
		for (int i=0; i<scorelist.size(); i++) {
			map = scorelist.get(i);
			strLbData += map.get("Rank");
			strLbData += "\t[";
			strLbData += "Total Games: " + map.get("TotGame");
			strLbData += "]\t";
			strLbData += map.get("Name");
			strLbData += "\r\n";			
		}	
		return strLbData;
	}

	/**
	 * This is an inner, non-static class, so its callbacks write straight into the fragment's
	 * views and scorelist. AsyncTask runs onPreExecute and onPostExecute on the UI thread and
	 * doInBackground on a worker thread.
	 */
	public class LeadPOST extends AsyncTask<String, Void, JSONObject>
	{
		Context mContext = null;
		String strEmail = "";
		String strUsername = "";
		/**
		 * result holds the raw response body; it stays null when the request itself throws.
		 */
		String result, strName;
		/**
		 * errMsg is the text of the error toast. It is set to the whole body when that body is not
		 * valid JSON.
		 */
		String errMsg = "";
		Exception exception = null;
		int intUID, totScore, totGames, score, rank;		
		
		/**
		 * pDialog is read by the fragment's onDestroy as well as by onPostExecute.
		 */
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
			// Cancelable lets the back key close the dialog. No cancel listener is set, so the
			// request goes on and onPostExecute still updates the screen.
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
				// Connect and read timeouts are both 15000 ms, so an unresponsive server ends the
				// attempt with an exception after about 15 s on either step.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_REC_TG));				
				
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpclient.execute(httppost);		        
		        
		        HttpEntity entity = response.getEntity();
		        result =  EntityUtils.toString(entity); 		        

		    } catch(Exception e){
		            // Network or I/O failures are only recorded here, and parsing is still
		            // attempted below. If the request failed, result is still null, so that parse
		            // cannot succeed and onPostExecute reports the stored exception.
		            Log.e("ClientServerDemo", "Error:", e);
		            exception = e;
		    }
		    try {
		        //Construct the JSON object that represents the body of the response    	
		        jsonObject = new JSONObject(result);		        
		    } catch (JSONException e) {
		        Log.e("ClientServerDemo", "JSONException:", e);
		        // A body that is not JSON, such as a server error page, is shown to the user
		        // whole.
		        errMsg = result;
		    } catch (Exception e) {
				Log.e("SSQuiz", "Error:", e);
		    	errMsg = "";
		    }
		    // The return value is null whenever parsing failed; in that case errMsg or exception
		    // is what onPostExecute checks first.
		    return jsonObject;
		}
		@Override
		protected void onPostExecute(JSONObject json) 
		{
			// The dialog and the menu button are released before the error check, so the user can
			// leave the screen whether or not the request worked.
			pDialog.dismiss();
			btnMenu.setEnabled(true);
			// A recorded failure shows one toast and returns, leaving the rank text and list as
			// they were. errMsg is reset after the toast.
			if (exception != null || errMsg != "") {
				if (exception != null) 
					errMsg += "Exception: " + exception.getMessage();
				Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				errMsg = "";
				return;
			}
			
			try 
			{				
				// Index 0 of Statistics is the player's own entry, and of the numbers read from it
				// only rank reaches the screen. A missing key, a non-numeric value or an empty
				// array throws JSONException and lands in the catch below.
				statistics = json.getJSONArray("Statistics");			
				
				JSONObject c = statistics.getJSONObject(0);
				score = c.getInt("HighScore");
				totGames = c.getInt("TotGame");
				totScore = c.getInt("TotScore");
				rank = c.getInt("Rank");
				
				tvRank.setText("Your Rank: " + Integer.toString(rank));				
				ranking = json.getJSONArray("Ranking");
				// Clearing here, after Statistics has parsed, keeps older rows if the reply is
				// bad. If a later row fails, the rows already added stay in scorelist but no
				// adapter is set.
				scorelist.clear();
				for (int i=0; i<ranking.length(); i++)
				{
					c = ranking.getJSONObject(i);
					
					// Storing each json item in variable
					String totGame = c.getString("TotGame");
					String name = c.getString("Name");
					// This local String rank shadows the int field rank, which holds the player's
					// own rank.
					String rank = c.getString("Rank");
					String highScore = c.getString("HighScore");
					int intAvg = c.getInt("Average");
					int intGames = c.getInt("TotGame");
					// Example: Average 85 and TotGame 20 give "85 [" + getGrade(20, 85) + "]",
					// which is stored below behind an "Average: " prefix.
					String avg = c.getString("Average") + " [" + activity.getGrade(intGames, intAvg) + "]";					
					// create new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					// adding each child node to HashMap key => value
					map.put("TotGame", totGame);
					map.put("Name", name);
					map.put("Rank", rank);
					map.put("HighScore", "Highscore: " + highScore);
					map.put("Average", "Average: " + avg);
					// adding HashList to ArrayList
					scorelist.add(map);
				}
				// Keys used in Hashmap
				String[] from = { "Rank", "Name", "TotGame", "HighScore", "Average" };						
				// Ids of views in score_row
				int[] to = { R.id.tvRow_rank, R.id.name, R.id.highscore, R.id.tvRank02Avg, R.id.tvRank02Name };					
				// Instantiating an adapter to store each items				
				ListAdapter adapter = new SimpleAdapter(activity, scorelist,
						R.layout.score_row, from, to);										
				// The adapter pairs keys and view ids by position. So TotGame fills
				// R.id.highscore, HighScore fills R.id.tvRank02Avg and Average fills
				// R.id.tvRank02Name.
				list.setAdapter(adapter);
				btnShare.setEnabled(true);
			} catch (JSONException e) {
				e.printStackTrace();
				errMsg += e.getMessage();
				// On a parse failure the enabling line above is skipped, so share stays disabled
				// and the user sees only the fixed message.
				Toast.makeText(activity.getApplicationContext(), "Could not retrieve data from server", Toast.LENGTH_SHORT).show();
			}
		}			
	}	
}
