/*
 * Posts a notification each time the service is started, while a partial wake lock keeps the CPU
 * awake. handleIntent takes the lock and checks for a Wi-Fi or mobile connection. Without one, it
 * posts a generic "Play" reminder and stops. With one, PollTask POSTs to a leaderboard URL off the
 * main thread and parses the JSON reply. Its onPostExecute shows up to five ranked lines in an
 * inbox-style notification and then calls stopSelf. onDestroy releases the wake lock, and both
 * notifications use id 0, so a new one replaces the one before it.
 */
package com.cynovel.spellgame;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SvNotification extends Service  
{
    /**
     * Partial wake lock created on each start and released in onDestroy, so the CPU stays on while
     * the network poll runs with the screen off.
     */
    private PowerManager.WakeLock mWakeLock;
    private NotificationManager mManager;
    
    public SvNotification() 
    {
    }

    /**
     * Binding is not supported; the service is only used through start requests.
     */
    public IBinder onBind(Intent intent) 
    {
        return null;
    }

    private void handleIntent(Intent intent) 
    {
        // obtain the wake lock
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A start during a running poll replaces the lock: the earlier one is let go first.
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SvNotification");
        mWakeLock.acquire();
        // With no connection the poll is skipped: the generic reminder is posted at once and the
        // service stops itself.
        if (!CheckInternet(this)) 
        {
            notifyDefault();
            stopSelf();
        } 
        else 
        {
            // The request runs on the AsyncTask's background thread, and PollTask.onPostExecute
            // stops the service when it finishes.
            new PollTask().execute(); 
        }
        
    }

    private void notifyDefault() 
    {
        // Kept in a field because PollTask.onPostExecute also assigns it before posting.
        mManager = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy on top of it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // DEFAULT_ALL gives this reminder the platform's default sound, vibration and lights; the
        // leaderboard notification sets no defaults.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_notify_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_large))
                .setContentTitle("Play "+getResources().getString(R.string.app_name))
                .setContentText("Improve your vocabulary")
                .setContentInfo("")
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingNotificationIntent)
                .setAutoCancel(true);
        // Id 0 is shared with the leaderboard notification, so posting either one replaces
        // whichever is showing.
        mManager.notify(0, mBuilder.build());
    }
   
    /**
     * Connected means that either the Wi-Fi or the mobile network reports isConnected; being
     * merely available or connecting counts as offline.
     */
    private boolean CheckInternet(Context activity) 
    {
        ConnectivityManager connec =  (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // a device without a given radio returns null for that network type
            if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) 
            {
                return true;

            } 
            else 
            {
                return false;
            }
    }
    
    /**
     * Entry point on platforms that predate onStartCommand; onStartCommand below does not call
     * super, so one start runs handleIntent only once.
     */
    public void onStart(Intent intent, int startId) 
    {
        handleIntent(intent);
    } 
    
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        handleIntent(intent);
        // If the process is killed, the system does not restart the service until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        mWakeLock.release();
    }

    /**
     * Fetches the leaderboard in doInBackground and builds the notification in onPostExecute; the
     * fields carry the chosen URL, title and raw reply between those two steps.
     */
    private class PollTask extends AsyncTask<Void, Void, JSONObject> 
    {
    	String url;
    	String result;
    	String contentTitle;
    	JSONObject jsonObject;
    	JSONArray ranking;
        @Override
        protected JSONObject doInBackground(Void... params) 
        {

            //  Examine the time
        	Calendar c = Calendar.getInstance(); 
        	int day = c.get(Calendar.DAY_OF_MONTH);
        	int weekday = c.get(Calendar.DAY_OF_WEEK);
        	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weekday>6 means Saturday
        	// only. The month check comes first: the 28th on a Saturday gives the monthly board,
        	// the 15th on a Saturday the weekly one, and the 15th on a Tuesday the daily one.
        	if(day>27)
        	{
        		url =getResources().getString(R.string.URL_LB_MONTH);
        		contentTitle = "This month's leaders";
        	}
        	else
        	if(weekday>6)
        	{
        		url =getResources().getString(R.string.URL_LB_WEEK);
        		contentTitle = "This week's leaders";
        	}
        	else
        	{
        		url =getResources().getString(R.string.URL_LB_DAY);
        		contentTitle = "Today's leaders";
        	}
        	try
        	{
        		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                HttpParams httpParameters = new BasicHttpParams(); 

                // Both the connect timeout and the read timeout are 15000 ms, so a stalled server
                // fails the poll instead of holding the wake lock indefinitely.
                int timeoutConnection = 15000; 

                 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                 int timeoutSocket = 15000; 
                 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
                 HttpClient httpclient = new DefaultHttpClient(httpParameters); 

                 HttpPost httppost = new HttpPost(url);
                 // The form list is empty, so the POST carries an empty url-encoded body; the URL
                 // alone selects the board.
                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                 HttpResponse response = httpclient.execute(httppost);
                 HttpEntity entity = response.getEntity();
                 result = EntityUtils.toString(entity);
        	}
            catch(Exception e)
            {
               // Any network or HTTP failure returns null, and onPostExecute then stops the
               // service without posting anything.
               Log.e("GKGeniNotifyService", "Error:", e);
                return null;
            }
            
            try 
            {
                // A reply that is not a JSON object also returns null, giving the same silent
                // stop.
                jsonObject = new JSONObject(result);
            }
            catch(JSONException e)
            {
                Log.e("GKGeniNotifyService", "JSONException:", e);
                return null;
            }
            catch(Exception e)
            {
                Log.e("GKGeniNotifyService", "Error:", e);
                return null;
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject objJson) 
        {
            if (objJson != null) 
            {
                ArrayList<String> arrList = new ArrayList<String>();
                try 
                {
                    // Each element of "Statistics" must have HighScore, Name, TotGame and Average
                    // as strings; if any one is missing, getString throws and the catch below
                    // stops the service with no notification, even if earlier lines were built.
                    ranking = objJson.getJSONArray("Statistics");
                    for(int i=0;i<ranking.length();i++)
                    {
                        JSONObject obj = ranking.getJSONObject(i);
                        String score = obj.getString("HighScore");
                        String name = obj.getString("Name");
                        String rank = Integer.toString(i+1);
                        String plays = obj.getString("TotGame");
                        String accu = obj.getString("Average");
                        // Rank is the position in the array plus one, so a first entry with
                        // HighScore 950 and Name "Player" becomes "1.[950]-Player".
                        String line = rank + ".[" + score + "]-" + name;
                        arrList.add(line);
                        // Stopping after index 4 caps the list at five lines, whatever the array
                        // length.
                        if(i==4)
                            break;
                    }
                } 
                catch (JSONException e) 
                {
                	stopSelf();
                    return;
                }
                // An empty "Statistics" array posts nothing and falls through to stopSelf.
                if(arrList.size()>0)
                {
                	mManager = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
                    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.ic_notify_small)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_large))
                            .setContentTitle(contentTitle)
                            .setContentText(arrList.get(0))
                            .setContentInfo("")
                            .setContentIntent(pendingNotificationIntent)
                            .setAutoCancel(true);
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setSummaryText(getResources().getString(R.string.app_name));
                    for(int i=0;i<arrList.size();i++)
                        inboxStyle.addLine(arrList.get(i));
                    mBuilder.setStyle(inboxStyle);
                    mManager.notify(0, mBuilder.build());
                }
            }
            // Reached after a null result and after posting, so the service ends once the poll
            // finishes; the JSON error path stops it on its own.
            stopSelf();
        } 
    }
}
