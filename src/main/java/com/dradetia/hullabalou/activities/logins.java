package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.android.Facebook;
import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.fb.LoginButton;
import com.dradetia.hullabalou.fb.SessionEvents;
import com.dradetia.hullabalou.fb.SessionStore;
import com.dradetia.hullabalou.twitter.TwitterOAuth;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.util.Date;

/*
 * This class holds any needed login information, at least for Twitter and Facebook
 * 
 */
public class logins extends Activity {
	private LoginButton mFbLoginButton;								// Login button for facebook		
	private ImageButton mTwButton;									// Login button for twitter
	private Facebook mFacebook;										// Facebook Object
	private static final String[] PERMISSIONS =						// Permisions for FB
		new String[] {"publish_stream", "read_stream", "offline_access"};
	private boolean mTwLoggedIn;									// Flag indicting if we are logged in 
	private SharedPreferences mTwSettings;							// Preferneces for twitter
	private String mTwToken;										// Twitter Token
	private String mTwSecret;										// Twitter secret
	private DatabaseHelper db;										// Reference to the database
	private SharedPreferences mSettings;							// Various settings as well as device ID
	private int mLogID;												// Log indentifier for analytics
	private FBAuthListener mFbAuthListener = new FBAuthListener();		// Registered from onCreate to onDestroy
	private FBLogoutListener mFbLogoutListener = new FBLogoutListener();


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logins);

		// Register Error Reporter
		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);
		db = new DatabaseHelper(this);
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);

		mTwButton = (ImageButton)findViewById(R.id.logins_twitter);
		mTwButton.setOnClickListener(mTwitterClickedHandler);

		/*
		 * Get existing access_token if any
		 */
		mFbLoginButton = (LoginButton) findViewById(R.id.logins_fb);
		mFacebook = new Facebook();
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(mFbAuthListener);
		SessionEvents.addLogoutListener(mFbLogoutListener);
		mFbLoginButton.init(mFacebook, PERMISSIONS);
		
		// Get Screen size and adjust button
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		
		// Add dynamic margin to buttons so they are centered
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(175, 50);
		lp.setMargins((screenWidth-175)/2, 0, 0, 0);
		mFbLoginButton.setLayoutParams(lp);
		mTwButton.setLayoutParams(lp);
		
	}
	/*
	 * Updates the Twitter login/logout button from the stored
	 * credentials and logs the screen access.
	 */
	public void onResume() {
		super.onResume();
		// Check if we have access token
		mTwSettings = getSharedPreferences("Twitter_Prefs", MODE_PRIVATE);
		mTwToken = mTwSettings.getString("user_token", null);
		mTwSecret = mTwSettings.getString("user_secret", null);
		
		// IF one does not exist either user logged out
		// or this is a first time login
		if (mTwToken == null || mTwSecret == null) {
			// Not logged in so display appropriate
			// login/logout button
			mTwButton.setImageResource(R.drawable.twitter_login_button);	
			mTwLoggedIn = false;
		} else {
			mTwButton.setImageResource(R.drawable.twitter_logout);
			mTwLoggedIn = true;
		}
		
		try {
			db.openDataBase();
		} catch(SQLException sqle){
			throw sqle;
		}

		// Insert Entry into analytics table
		long now = new Date().getTime();
		mLogID = db.insertAnalytic( 
				mSettings.getString("DeviceID", ""), 
				mSettings.getString("MAC", ""), 
				now, 
				"Credentials",
				6);
		
		db.close();
	}
	/*
	 * Update analytics table with end time
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			db.openDataBase();
		} catch(SQLException sqle){
			throw sqle;
		}
		
		// Update analytic table
		long now = new Date().getTime();
		db.updateAnalytic( 
				mLogID, 
				now);
		db.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SessionEvents.removeAuthListener(mFbAuthListener);
		SessionEvents.removeLogoutListener(mFbLogoutListener);
	}
// Facebook session listeners; they take no action
	public class FBLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {

		}

		public void onLogoutFinish() {

		}
	}

	public class FBAuthListener implements SessionEvents.AuthListener {
		public void onAuthSucceed() {

		}

		public void onAuthFail(String error) {

		}
	}

	/*
	 * Twitter On Click Handler that
	 * will decide if user should be logged out
	 * or logged in
	 */


	View.OnClickListener mTwitterClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// Set Button Image
			if (mTwLoggedIn) {
				mTwLoggedIn = false;
				mTwButton.setImageResource(R.drawable.twitter_login_button);
				// Reset shared preferences and other necessary variables
				TwitterOAuth.saveAuthInformation(mTwSettings, null, null);
			} else {
				mTwLoggedIn = true;
				final Intent i = new Intent(logins.this, TwitterOAuth.class);
				logins.this.startActivity(i);
			}
		}
	};

}
