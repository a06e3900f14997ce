/*
 * Loads the signed-in player's statistics from the performance endpoint, fills labels and a line
 * chart of per-game scores and averages, and offers sharing. onCreate wires the Facebook lifecycle
 * helper and the share menu, then starts StatePOST at once with the email from LoginData.
 * onCreateView builds the views with both buttons disabled. When StatePOST finishes it enables the
 * menu button. Only if the JSON reads fully does it fill the labels, copy totals into LoginData,
 * add the chart and enable sharing. A share menu choice goes through handleSharing, which formats
 * the stored score, rank, games and average for the chosen target.
 */
package com.cynovel.spellgame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.cynovel.spellgame.popup.master.menu.QuickAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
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

public class FgStatistics extends Fragment{
	/**
	 * Bundle key that keeps the reauthorization flag across recreation.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	protected static final String TAG = "FgStatisticSharing";
	/**
	 * handleSharing compares the clicked item's id with these three values; any other id does
	 * nothing.
	 */
	private static final int MENU1 = 1;
	private static final int MENU2 = 2;
	private static final int MENU3 = 3;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	
	private MainActivity activity;
	ArrayList<HashMap<String, String>> scorelist =
	        new ArrayList<HashMap<String, String>>();
	public ListView list;
	private TextView tvPlayed, tvHighscore, tvTotGames, tvTotScore, tvRank, tvAvg, tvMsg, tvName;
	/**
	 * Set by StatePOST from the first Statistics entry and read by handleSharing; they stay 0
	 * until a load succeeds, which is why share starts disabled.
	 */
	int score, totGames, totScore, avg, rank;
	String strName;
	private GraphicalView mChartView;
	private Button btnMenu, btnShare;
	LinearLayout layout;
	QuickAction quickAction;
	private StatePOST mStatePOST;
	private UiLifecycleHelper uiHelper;
	/**
	 * Routes Facebook session changes to onSessionStateChange, whose body is empty.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	private boolean pendingPost = false, pendingPublishReauthorization = false;
	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		activity = (MainActivity) getActivity();
 		// The helper must receive each lifecycle call for the session to track state; the
 		// overrides below forward create, resume, pause, save, destroy and activity results to it.
 		uiHelper = new UiLifecycleHelper(activity, callback);
 		uiHelper.onCreate(savedInstanceState);
 		
 		quickAction = activity.createShareMenu();
 		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
 			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
 				// The menu is dismissed before acting, so a share screen does not open on top of
 				// it.
 				quickAction.dismiss();
 				handleSharing(actionId);
 			}
 		});
 		
 		// Starts loading as soon as the fragment is created; all results are applied in
 		// onPostExecute.
 		mStatePOST = new StatePOST(activity, LoginData.email);
	    mStatePOST.execute("");
 	}
	
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		View view = inflater.inflate(R.layout.player_statistics, container, false);
 		if (savedInstanceState != null) {
			// Restores flags from a saved state; a missing key yields false.
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
			pendingPost = savedInstanceState.getBoolean("pendingPost", false);
		}
 		tvPlayed = (TextView) view.findViewById(R.id.tvPlayed_state);
 		tvName = (TextView) view.findViewById(R.id.tvState_Nm);
 		tvHighscore = (TextView) view.findViewById(R.id.tvState_highscore);
 		tvTotGames = (TextView) view.findViewById(R.id.tvState_TotalGames);
 		tvTotScore = (TextView) view.findViewById(R.id.tvState_TotalScore);
 		tvRank = (TextView) view.findViewById(R.id.tvState_rank);
 		tvAvg = (TextView) view.findViewById(R.id.tvState_avg);
 		
 		btnMenu = (Button) view.findViewById(R.id.btnMenu);
 		// The menu button is enabled after any outcome of the load, the share button only after a
 		// full parse.
 		btnMenu.setEnabled(false);
 		btnShare = (Button) view.findViewById(R.id.btnShare);
 		btnShare.setEnabled(false);
 		
 		layout = (LinearLayout) view.findViewById(R.id.stat_chart);
 		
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
		return view;
 	}
 	
 	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
 	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}
 	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
 	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// A cancelled task never calls onPostExecute, so it cannot touch this fragment's views
		// after destruction; the progress dialog it would have closed is closed here.
		if(mStatePOST != null) {
			mStatePOST.cancel(true);
			mStatePOST.pDialog.dismiss();
		}
	}
 	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the helper finish a pending Facebook dialog; results are only logged.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}
 	      	@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}
 	
 	private void onSessionStateChange(Session session, SessionState state, Exception exception){}
 	
 	/**
 	 * Both texts are built from fields set by StatePOST. Example: rank 3 with highscore 1200 gives
 	 * "My Rank is 3 with Highscore: 1200. What is yours?". MENU1 posts the summary to Facebook,
 	 * MENU2 hands it with the store link to shareTo, and MENU3 sends the invitation.
 	 */
 	protected void handleSharing(int action) {
		String strShare = "--- " + LoginData.name + "'s Performance ---\r\n";
		strShare = strShare + "[Highscore: " + Integer.toString(score) + "] \r\n";
		strShare = strShare + "[Rank: " + Integer.toString(rank) + "] \r\n";
		strShare = strShare + "[Games: " + Integer.toString(totGames) + "] \r\n";
		strShare = strShare + "[Average: " + Integer.toString(avg) + "] \r\n";
		
		String invitation = "My Rank is " + Integer.toString(rank);
		invitation = invitation + " with Highscore: " + Integer.toString(score) + ". What is yours?";
		if(action == MENU1){
			activity.postToFb(strShare, activity.getResources().getString(R.string.app_name) + " - Android ", "");
		}else if(action == MENU2){
			activity.shareTo(strShare, activity.getResources().getString(R.string.app_name) + " - Android ", "https://play.google.com/store/apps/details?id=com.cynovel.spellgame");
		}else if(action == MENU3){
			activity.inviteFriends(invitation);
		}		
	}
 	/**
 	 * Returns false at the first element of subset not found in superset; an empty subset gives
 	 * true.
 	 */
 	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses scaledDensity so text follows the user's font-size setting; 8 sp at scaledDensity 2.0
     * gives 16 px.
     */
    private float pxFromSp(float sp) {
	    return sp * activity.getResources().getDisplayMetrics().scaledDensity;
	}
	/**
	 * Uses density only; 3 dp at density 1.5 gives 4.5 px.
	 */
	private float pxFromDp(float dp) {
	    return dp * activity.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Fetches the statistics JSON off the UI thread and builds the labels and chart from it on
	 * completion; onDestroy cancels it and closes its dialog.
	 */
	public class StatePOST extends AsyncTask<String, Void, JSONObject> {
	    	Context mContext = null;
			private ProgressDialog pDialog;
			int intUID;
			String strEmail = "";
			String strUsername = "";
			String result;
			private JSONObject jsonObject;
			String errMsg = "";
			Exception exception = null;
			
			private JSONArray statistics;
			private JSONArray ranking;
			private double successRate;
		    
			StatePOST(Context c, String email) {
				this.mContext = c;
				strEmail = email;
			}
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(mContext);
        	 	pDialog.setMessage("Retrieving Statistics ...");
        	 	pDialog.setIndeterminate(false);
        	 	// Cancelable means back closes the dialog while the request continues, and the
        	 	// menu button stays disabled until it ends.
        	 	pDialog.setCancelable(true);
        	 	pDialog.show();
			}
		    @Override
		    protected JSONObject doInBackground(String... params) {
		        try {
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		            nameValuePairs.add(new BasicNameValuePair("email", strEmail));		            
		            
		            HttpParams httpParameters = new BasicHttpParams();
		            // A 15000 ms limit applies to connecting and to each read; a timeout is caught
		            // and stored below.
		            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		            HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		            HttpClient httpclient = new DefaultHttpClient(httpParameters);
		            HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.URL_PERFORMENCE));
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            
		            HttpResponse response = httpclient.execute(httppost);
		            HttpEntity entity = response.getEntity();
		            result = EntityUtils.toString(entity);
		        } catch (Exception e) {
		        	Log.e("ClientServerDemo", "Error:", e);
		        	// When the request fails, result keeps whatever it held before and the stored
		        	// exception decides the branch in onPostExecute.
		        	exception = e;
		        }try {
		            // Parsing runs in its own try, so a body that is not JSON can still be
		            // reported as text.
		            jsonObject = new JSONObject(result);
		        }catch (JSONException e) {
		            Log.e("ClientServerDemo", "JSONException:", e);
		            // A body that is not JSON becomes the error text shown in the toast.
		            errMsg = result;
		        } catch (Exception e) {
		        	Log.e("SSQuiz", "Error:", e);
		        	// Any other parse failure leaves errMsg empty, so only a stored exception can
		        	// send onPostExecute to the error branch.
		        	errMsg = "";
		        }
		        // Null when parsing failed; onPostExecute reads it only on the branch where no
		        // error was recorded.
		        return jsonObject;
		    }
			@Override
			protected void onPostExecute(JSONObject json) {
				pDialog.dismiss();
				// Enabled on every outcome so the player can leave the screen even when loading
				// fails.
				btnMenu.setEnabled(true);
				if(exception == null && errMsg == ""){
					try { 
						int played = json.getInt("Played");
						int que = json.getInt("TotalQue");
						// The player count comes from LoginData, the played count from this
						// response.
						tvPlayed.setText("[ Players: " + Integer.toString(LoginData.players) + " ] & [ Played: " + Integer.toString(played) + " times ]");
						// The totals are also written to the shared LoginData fields.
						LoginData.totQue = que;
						LoginData.played = played;
						statistics = json.getJSONArray("Statistics");
						// Only the first Statistics entry is read; an empty array throws
						// JSONException, which skips the chart and leaves share disabled.
						JSONObject c = statistics.getJSONObject(0);
						score = c.getInt("HighScore");
						totGames = c.getInt("TotGame");
						totScore = c.getInt("TotScore");
						successRate = c.getDouble("Success");
						strName = c.getString("Name");
						// An empty server name falls back to the login name.
						strName = strName.contentEquals("") ? LoginData.name : strName;
						rank = c.getInt("Rank");
						// Integer division truncates: 1450 points over 4 games gives 362, and zero
						// games gives 0 instead of dividing by zero.
						avg = totGames != 0 ? totScore / totGames : 0;
						tvName.setText(strName);
						tvRank.setText(Integer.toString(rank));
						tvHighscore.setText(Integer.toString(score));
						tvTotGames.setText(Integer.toString(totGames));
						// This label shows the success rate as a percent, for example 72.5 %, not
						// totScore.
						tvTotScore.setText(Double.toString(successRate) + " %");
						tvAvg.setText(Integer.toString(avg) + " [" + activity.getGrade(totGames, avg) + "]");
						
						// Each ScoreData entry adds one point to each series, at x equal to its
						// TotGame value.
						ranking = json.getJSONArray("ScoreData");
						XYSeries seriesScore = new XYSeries("Scores", 0);
				      	XYSeries seriesAvg = new XYSeries("Average", 0);
				      	
				      	for (int i = 0; i < ranking.length(); i++) {
				      		c = ranking.getJSONObject(i);
							int gameScore = c.getInt("Score");
							int gameNumber = c.getInt("TotGame");
							int average = c.getInt("Average");
							seriesScore.add(gameNumber, gameScore);
							seriesAvg.add(gameNumber, average);
				      	}
				        
				        XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
				        // Average is added before Scores, and the renderers below are added in the
				        // same order, because achartengine pairs series and renderers by index.
				        mDataset.addSeries(seriesAvg);
				        mDataset.addSeries(seriesScore);
				
				        XYSeriesRenderer scoreRenderer = new XYSeriesRenderer();
				        scoreRenderer.setColor(Color.rgb(130, 130, 230));
				        scoreRenderer.setFillPoints(true);
				        scoreRenderer.setLineWidth(pxFromDp(3));
				        scoreRenderer.setPointStyle(PointStyle.CIRCLE);
				        scoreRenderer.setDisplayChartValues(true);
				        scoreRenderer.setChartValuesTextSize(pxFromSp(8));
				        scoreRenderer.setChartValuesSpacing(pxFromDp(1));
				
				        XYSeriesRenderer avgRenderer = new XYSeriesRenderer();
				        avgRenderer.setColor(Color.rgb(220, 80, 80));
				        avgRenderer.setFillPoints(true);
				        avgRenderer.setLineWidth(pxFromDp(3));
				        avgRenderer.setPointStyle(PointStyle.CIRCLE);
				        avgRenderer.setDisplayChartValues(true);
				        avgRenderer.setChartValuesTextSize(pxFromSp(8));
				        avgRenderer.setChartValuesSpacing(pxFromDp(1));
				        
				        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
				        mRenderer.setAxisTitleTextSize(pxFromSp(10));
				        mRenderer.setChartTitleTextSize(pxFromSp(12));
				        mRenderer.setLabelsTextSize(pxFromSp(8));
				        mRenderer.setLegendTextSize(pxFromSp(8));
				        mRenderer.setPointSize(pxFromDp(3));
				        // achartengine reads margins as top, left, bottom, right; these are dp
				        // values converted to px.
				        mRenderer.setMargins(new int[] {(int)pxFromDp(15), (int)pxFromDp(35), (int)pxFromDp(15), (int)pxFromDp(5) });
				        mRenderer.setChartTitle("Current Performence Chart");
				        mRenderer.setXTitle("Game Number");
				        mRenderer.setYTitle("Score");
				        // The Y axis is fixed at 0 to 5000 rather than fitted to the data.
				        mRenderer.setYAxisMin(0.0);
				        mRenderer.setYAxisMax(5000.0);
				        mRenderer.setAxesColor(Color.LTGRAY);
				        mRenderer.setLabelsColor(Color.LTGRAY);
				        mRenderer.setXLabels(12);
				        mRenderer.setYLabels(10);
				        mRenderer.setShowGrid(true);
				        mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
				        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
				        mRenderer.setZoomButtonsVisible(false);
				        mRenderer.addSeriesRenderer(avgRenderer);
				        mRenderer.addSeriesRenderer(scoreRenderer);
				        
				        // The chart fills the whole stat_chart container.
				        mChartView  = ChartFactory.getLineChartView(activity, mDataset, mRenderer);
				    	layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				    		    ViewGroup.LayoutParams.MATCH_PARENT));
				    	// Share is enabled only here, once every field it formats has been set.
				    	btnShare.setEnabled(true);
					} catch (JSONException e) {
						e.printStackTrace();
						// errMsg is empty on this branch, so the toast shows only the JSON error's
						// message.
						errMsg = errMsg + e.getMessage();
						Toast.makeText(activity, "Could not retrieve data from server. " + errMsg, Toast.LENGTH_SHORT).show();
					}
				}else{
					if(exception != null)
						errMsg = errMsg + "Exception: " + exception.getMessage();						
					Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
					// Reset so a later message does not carry this text.
					errMsg = "";
				}
			}
		}
}
