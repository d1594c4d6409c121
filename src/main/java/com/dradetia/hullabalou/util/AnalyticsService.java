/*
 * Uploads locally stored analytics rows to a server and clears them once the server accepts them.
 * onCreate sets up the error reporter, the database helper and a CPU wake lock. onStart checks for
 * a connected network, reads every row, builds one JSON array from them and passes it to PostData,
 * which posts it on a new thread. The reply comes back through handler, which deletes the rows
 * only when both the HTTP status and the body's Code are 200, then closes the database and stops
 * the service; onDestroy releases the wake lock.
 */
package com.dradetia.hullabalou.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.network.HTTPRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.json.JSONObject;

public class AnalyticsService extends Service {

	/**
	 * Shared by onStart and handler; each opens it before use and closes it when done.
	 */
	private DatabaseHelper db; 
	/**
	 * Kept so the handler can stop this service from its finally block.
	 */
	private Context mContext;

	@Override
	public void onCreate() {
		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);
		db = new DatabaseHelper(this);
		AlarmWakeLock.acquireCpuWakeLock(this);
		mContext = this;
 	}
	  
	@Override
	public void onStart(Intent intent, int startId) {
		
		// With no connectivity service or no connected network the service stops at once, so
		// nothing is read or sent.
		ConnectivityManager cMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cMgr == null) {
			stopSelf();
		} else {
			NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isConnected()){
				stopSelf();
			} else {
				try {
					db.openDataBase();
				} catch (SQLException sqle){
					throw sqle;
				}
				
				Cursor c = db.getAnalytics();
				// An empty analytics table ends the run here with no network request.
				if (!c.moveToFirst()){
					c.close();
					db.close();
					stopSelf();
				} else {
					// AppID comes from the starting intent and is written, quoted as JSON, into
					// every record.
					String appID = intent.getStringExtra("AppID");
					
					StringBuilder sb = new StringBuilder();
					sb.append("[");
					do 
					{
						sb.append("{\"AppID\":");
						sb.append(JSONObject.quote(appID));
						sb.append(",\"UniqueID\":\"");
						sb.append(c.getString(c.getColumnIndex("UniqueID")));
						sb.append("\",\"MACAddress\":\"");
						sb.append(c.getString(c.getColumnIndex("MAC")));
						sb.append("\",\"Description\":");
						sb.append(JSONObject.quote(c.getString(c.getColumnIndex("Description"))));
						// Times are written in the \/Date(n)\/ form, so a StartTime of
						// 1300000000000 becomes "\/Date(1300000000000)\/".
						sb.append(",\"StartTime\":\"\\/Date(");
						sb.append(c.getString(c.getColumnIndex("StartTime")));
						sb.append(")\\/\",\"EndTime\":\"\\/Date(");
						sb.append(c.getString(c.getColumnIndex("EndTime")));
						sb.append(")\\/\",\"Type\":\"");
						sb.append(c.getString(c.getColumnIndex("Type")));
						sb.append("\"},");
					} while(c.moveToNext());
					c.close();
					// Every record ends with a comma and at least one record exists on this path,
					// so dropping the last character turns "[{..},{..}," into "[{..},{..}]".
					sb.deleteCharAt(sb.length()-1);
					sb.append("]");
					
					PostData(sb.toString());
					
					// The database is closed as soon as the post thread starts; the handler
					// reopens it before deleting.
					db.close();
				}
			}
		}
	}
	
	private  void PostData(final String json)
	{
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		final String url=  settings.getString("AnalyticsURL", "http://stats.example/Analytics/");
		// Results are reported through handler, so they are processed on the looper handler was
		// created with, not on the posting thread.
		ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(handler);
		Thread thread = new Thread()
		{

			@Override
			public void run()
			{
				Map<String,String> params = new HashMap<String, String>();
				params.put("json", json);
				
				HTTPRequestHelper client = new HTTPRequestHelper(responseHandler);
				client.performPost("application/x-www-form-urlencoded", 
						url, 
						null, null,
						null, 
						params);
			}
		};
		thread.start();

	}
	
	/**
	 * A non-200 HTTP status, an unparsable body or a body Code other than 200 throws, is printed,
	 * and leaves the rows in place for the next run. The finally block closes the database and
	 * stops the service whatever the outcome.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				Bundle b = msg.getData();
				int statusCode = b.getInt("STATUSCODE");
				if (statusCode != 200) throw new RuntimeException(b.getString("STATUSRESPONSE"));
							
				JSONObject json = new JSONObject(b.getString("RESPONSE"));
				
				if (json.getInt("Code") != 200) throw new RuntimeException(json.getString("Message"));
				
				// remove all
				try {
					 db.openDataBase();
				} catch (SQLException sqle){
					throw sqle;
				}
				db.deleteAnalytics();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally 
			{
				db.close();
				Intent i = new Intent();
				i.setClassName("com.dradetia.hullabalou", "com.dradetia.hullabalou.util.AnalyticsService");
				mContext.stopService(i);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the wake lock taken in onCreate.
		AlarmWakeLock.releaseCpuLock();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
