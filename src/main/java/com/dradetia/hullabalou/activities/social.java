/*
 * Lets the user edit a status message and post it to Facebook, Twitter or both. onResume prefills
 * the text box from a stored autofill template and inserts an analytics row, and onPause stamps
 * that same row with the exit time. Each button handler calls postToFacebook and/or postToTwitter.
 * These check for a stored session or token and either show a connect prompt or start a background
 * request. The progress dialog in mDialog is set by the click handlers and dismissed by the
 * response callbacks, which then show a success or error dialog by id through onCreateDialog.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.fb.BaseRequestListener;
import com.dradetia.hullabalou.fb.SessionStore;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class social extends Activity {
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int FB_DIALOG_ID = 0;
	static final int TWITTER_DIALOG_ID = 1;
	static final int SUCCESS_DIALOG_ID = 2;
	static final int ERROR_DIALOG_ID = 3;
	static final int DUP_ERROR_DIALOG_ID = 4;
	
	private EditText mEditText;
	private ProgressDialog mDialog;
    private DatabaseHelper db;
	private SharedPreferences mSettings;
	/**
	 * Row id returned by insertAnalytic in onResume, so onPause can update the same row with the
	 * exit time.
	 */
	private int mLogID;

	/**
	 * Set by postToTwitter just before PostTask runs, and read on the background thread to sign
	 * the request.
	 */
	OAuthConsumer mConsumer;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social);

		// Set up Error Reporting
		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);

        db = new DatabaseHelper(this);
		
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		
		// Fixed 175x50 pixel buttons shared by all three buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(175, 50);
		// The left margin centres each button: on a 480 pixel wide screen it is (480 - 175) / 2 =
		// 152.
		lp.setMargins((screenWidth - 175) / 2, 0, 0, 0);
		
		Button btnFb = (Button)findViewById(R.id.social_fb);
		btnFb.setOnClickListener(mFbClickedHandler);
		
		Button btnTwitter = (Button)findViewById(R.id.social_twitter);
		btnTwitter.setOnClickListener(mTwitterClickedHandler);

		Button btnBoth = (Button)findViewById(R.id.social_both);
		btnBoth.setOnClickListener(mBothClickedHandler);
		
		btnFb.setLayoutParams(lp);
		btnTwitter.setLayoutParams(lp);
		btnBoth.setLayoutParams(lp);
		
		mEditText = (EditText)findViewById(R.id.social_text_example);
		
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService can return null, so the keyboard request is made only when the service
		// exists.
		if (mgr != null) {
			mgr.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
		}
				
    }

	public void onResume() {
		super.onResume();

		Intent srcIntent = getIntent();
		Bundle extras = srcIntent.getExtras();
		// Artist and stage names from the launching intent fill the ARTISTNAME and STAGENAME
		// placeholders below.
		String artistName = extras.getString("com.dradetia.hullabalou.artistname");
		String stageName = extras.getString("com.dradetia.hullabalou.stagename");
		
		SharedPreferences autofills = getSharedPreferences("autofills", MODE_PRIVATE);

		Date currentDate = new Date();
		
		// DateFirst is compared in seconds, so milliseconds are divided by 1000. Before that
		// moment template af1 is used, from then on af2; if DateFirst is absent its default of 0
		// always selects af2.
		if (currentDate.getTime() / 1000 < mSettings.getLong("DateFirst", 0)) {

			String af1 = autofills.getString("af1", "");
			// An empty or missing template leaves the text box as it is.
			if (af1 != null && af1.length() > 0) {
				mEditText.setText(af1.replace("ARTISTNAME", artistName).replace("STAGENAME", stageName).replace("EVENTNAME", mSettings.getString("EventName", "")));
			}
		}
		else {
			String af2 = autofills.getString("af2", "");
			if (af2 != null && af2.length() > 0) {
				mEditText.setText(af2.replace("ARTISTNAME", artistName).replace("STAGENAME", stageName).replace("EVENTNAME", mSettings.getString("EventName", "")));
			}
		}
		
		// Analytics
		try {
			db.openDataBase();
		}
		catch (SQLException sqle){
			throw sqle;
		}

		Date logInDate = new Date();
		// Start time is stored in milliseconds, and the returned row id is kept so onPause can
		// close this entry.
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), logInDate.getTime(), "Artist - Social", 6);
		
		db.close();
	}
	
	protected void onPause() {
		super.onPause();

		// Analytics
		try {
			db.openDataBase();
		}
		catch (SQLException sqle){
			throw sqle;
		}
		
		Date logOutDate = new Date();
		// Completes the row opened in onResume; if onResume's insert did not run, mLogID keeps its
		// default of 0.
		db.updateAnalytic(mLogID, logOutDate.getTime());
		db.close();
	}
	
	View.OnClickListener mFbClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// A false result means no request was started; postToFacebook has already shown the
			// connect prompt.
			if (postToFacebook(mEditText.getText().toString())) {
				mDialog = ProgressDialog.show(social.this, "", "Updating Facebook...", true);
			}
		}
	};
	
	View.OnClickListener mTwitterClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			if (postToTwitter(mEditText.getText().toString())) {
				mDialog = ProgressDialog.show(social.this, "", "Updating Twitter...", true);
			}
		}
	};
	
	View.OnClickListener mBothClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// The && short-circuits: if Facebook has no session, Twitter is not attempted at all.
			// If Facebook starts but Twitter fails, the Facebook post still runs but no progress
			// dialog is shown.
			if (postToFacebook(mEditText.getText().toString()) && postToTwitter(mEditText.getText().toString())) {
				mDialog = ProgressDialog.show(social.this, "", "Updating Facebook and Twitter...", true);
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		
		switch(id) {
		case FB_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.fb_not_connected_text_title)
			       .setCancelable(false)
			       .setPositiveButton("Connect Now", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Both connect prompts send the user to the logins screen and then
			        	   // close themselves.
			        	   Intent intent = new Intent(social.this, logins.class);
			        	   startActivity(intent);
			        	   dialog.cancel();
			           }
			       })
			       .setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			
			dialog = builder.create();
		break;
		case TWITTER_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.twitter_not_connected_text_title)
			       .setCancelable(false)
			       .setPositiveButton("Sign In Now", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Intent intent = new Intent(social.this, logins.class);
			        	   startActivity(intent);
			        	   dialog.cancel();
			           }
			       })
			       .setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			
			dialog = builder.create();
		break;
		case SUCCESS_DIALOG_ID:
			builder = new AlertDialog.Builder(this);

			builder
				.setMessage(R.string.social_success_message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   // Confirming success closes this screen.
			    	   social.this.finish();
			        	dialog.cancel();
			       }
				});
			
			dialog = builder.create();
		break;
		case ERROR_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			
			builder
				.setMessage(R.string.social_error_message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			dialog = builder.create();
		break;
		case DUP_ERROR_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			
			builder
				.setMessage(R.string.social_dup_error_message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

			dialog = builder.create();
		break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * Restores the saved session into a new Facebook object. If it is valid, the message is posted
	 * to me/feed asynchronously. A true result only means the request was started; the outcome
	 * arrives in WallPostRequestListener.
	 */
	public boolean postToFacebook(String message) {
		boolean result = false;

		Facebook facebook = new Facebook();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		SessionStore.restore(facebook, this);
		
		if (facebook.isSessionValid()) {
			Bundle parameters = new Bundle();
			parameters.putString("message", message);
			
			asyncRunner.request("me/feed", parameters, "POST", new WallPostRequestListener());
			
			result = true;
		}
		else {
			showDialog(FB_DIALOG_ID);
		}
		
		return result;
	}
	
	/**
	 * Needs both a stored user token and secret from Twitter_Prefs, plus the consumer key and
	 * secret kept in settings. It builds the OAuth consumer and hands the message to PostTask,
	 * returning true once the task is started.
	 */
	public boolean postToTwitter(String message) {
		boolean result = false;
		
        SharedPreferences userPref = getSharedPreferences("Twitter_Prefs", MODE_PRIVATE);
        String token = userPref.getString("user_token", null);
        String secret = userPref.getString("user_secret", null);
		
        if (token != null && secret != null) {
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			
			mConsumer = new CommonsHttpOAuthConsumer(settings.getString("TwitterKey", null),
					  settings.getString("TwitterSecret", null));
			
            mConsumer.setTokenWithSecret(token, secret);
	
            new PostTask().execute(message);
            
            result = true;
        }
        else {
        	showDialog(TWITTER_DIALOG_ID);
        }
        
        return result;
	}
	
	// Helper class to request and parse Facebook responses
	public class WallPostRequestListener extends BaseRequestListener {
		/**
		 * Parses the response, then moves to the UI thread with runOnUiThread before touching any
		 * dialogs.
		 */
		@Override
		public void onComplete(final String response) {
			try {
				JSONObject json = Util.parseJson(response);
				final String id = json.getString("id");
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (mDialog != null)
							mDialog.dismiss();
						
						// If the id is empty, the progress dialog closes with no result dialog
						// shown.
						if (id != null && id.length() > 0)
							showDialog(SUCCESS_DIALOG_ID);
					}
				});
			} catch (JSONException e) {
				// A response that cannot be parsed is an error too.
				e.printStackTrace();
				// A missing id field also lands here, because getString throws when the key is
				// absent.
				runOnUiThread(new Runnable() {
					public void run() {
						if (mDialog != null)
							mDialog.dismiss();
						showDialog(ERROR_DIALOG_ID);
					}
				});
			} catch (FacebookError e) {
				final String errorMessage = e.getMessage();
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (mDialog != null)
							mDialog.dismiss();
						
						// Facebook errors whose message starts with "(#506)" get the
						// duplicate-post dialog, and every other error gets the generic one.
						if (errorMessage.startsWith("(#506)")) {
							showDialog(DUP_ERROR_DIALOG_ID);
						}
						else {
							showDialog(ERROR_DIALOG_ID);
						}
					}
				});
			}
		}
	}
	
	// Helper class that creates a background thread to execute the signed POST request
	private class PostTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Runs on a worker thread and returns the parsed reply. Every caught failure, whether
		 * encoding, signing, network, HTTP status or JSON, leaves the result null, and
		 * onPostExecute treats null as an error.
		 */
		protected JSONObject doInBackground(String... message) {
			JSONObject jso = null;
			
			try { 
				// The base address can be overridden by a system property, which must end with a
				// slash because the path is appended directly.
				HttpPost post = new HttpPost(System.getProperty("hullabalou.twitter.url", "https://api.twitter.com/") + "1/statuses/update.json");
    			
				LinkedList<BasicNameValuePair> out = new LinkedList<BasicNameValuePair>();
	            // Only the first argument is posted as the status.
	            out.add(new BasicNameValuePair("status", message[0]));
	            
	            // Sign the POST request
	            post.setEntity(new UrlEncodedFormEntity(out, HTTP.UTF_8));
	            // The body and params are attached before signing so the form-encoded status can
	            // take part in the OAuth signature.
	            post.setParams(getPostParams());
	            mConsumer.sign(post);
	    		
	            // Send the request and receive response
	    	    HttpParams parameters = new BasicHttpParams();
	    	    HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
	    	    HttpProtocolParams.setContentCharset(parameters, "ISO-8859-1");
	    	    HttpProtocolParams.setUseExpectContinue(parameters, false);
	    	    HttpConnectionParams.setTcpNoDelay(parameters, true);
	    	    HttpConnectionParams.setSocketBufferSize(parameters, 8192);
	    	    SchemeRegistry schReg = new SchemeRegistry();
	    	    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    	    schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    	    // A new thread-safe client with http and https schemes is built for every post.
	    	    ClientConnectionManager tsccm = new ThreadSafeClientConnManager(parameters, schReg);
	    	    HttpClient c = new DefaultHttpClient(tsccm, parameters);

	            BasicResponseHandler response = new BasicResponseHandler();
	            // BasicResponseHandler throws for status codes of 300 and above, so a rejected
	            // post ends in the IOException catch.
	            String html = c.execute(post, response);
	            
				// A reply that is not a JSON object throws here and is treated as a failure.
				jso = new JSONObject(html);
	            
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jso;
		}
		
		protected void onPostExecute(JSONObject result) {
			// Runs on the UI thread after doInBackground. mDialog here is the progress dialog
			// shown by the click handler.
			mDialog.dismiss();

			// If there's a result then the request was a success
			if (result != null) {
				showDialog(SUCCESS_DIALOG_ID);
			}
			else {
				showDialog(ERROR_DIALOG_ID);
			}
		}
	}
	
	/**
	 * Turns off Expect: 100-continue on the request itself, matching the client setting in
	 * PostTask.
	 */
	public HttpParams getPostParams() {
		HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setUseExpectContinue(params, false);
		        return params;    
		}

}
