/*
 * Shows one URL, passed in the launching intent, in a WebView with JavaScript and zoom enabled, a
 * title-bar progress meter and links kept inside the view. On the Twitter authorize page it
 * injects script that turns the displayed PIN into a hullabalou-pin: navigation, which
 * MediaWebViewClient intercepts before TwitterOAuthJavaScriptInterface hands the decoded PIN to
 * TwitterOAuth. onResume logs a page-view analytic, and onPause stamps its end time through the
 * shared mLogID.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.twitter.TwitterOAuth;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.util.Date;

public class web extends Activity {
    private WebView mWebView;
    private SharedPreferences mSettings;
    private DatabaseHelper db;
    private String mURL;
    /**
     * Row id returned by insertAnalytic in onResume and reused by onPause to close that same row.
     */
    private int mLogID;
    /**
     * Created on the UI thread and used to run the PIN hand-off there.
     */
    private Handler mHandler = new Handler();
    private static final String TWITTER_AUTHORIZE_URL = TwitterOAuth.TWITTER_AUTHORIZE_URL;
    /**
     * Custom scheme that the injected script navigates to; it is only intercepted, never loaded.
     */
    private static final String PIN_SCHEME = "hullabalou-pin:";

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	ErrorReporter reporter = ErrorReporter.getInstance();
	reporter.Init(this);

	db = new DatabaseHelper(this);

	mSettings = getSharedPreferences("settings", MODE_PRIVATE);

	this.setTitle(mSettings.getString("EventName", getString(R.string.app_name)));

	// requestFeature has to come before setContentView, which Android enforces.
	getWindow().requestFeature(Window.FEATURE_PROGRESS);
	getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

	setContentView(R.layout.web);

	this.setProgressBarVisibility(true);

	// get url param
	Bundle extras = getIntent().getExtras();
	// The launching intent must carry extras holding this key; the value is also reused as the
	// analytic label.
	mURL = extras.getString("com.dradetia.hullabalou.url");

	mWebView = (WebView) findViewById(R.id.web_browser);
	mWebView.getSettings().setJavaScriptEnabled(true);
	mWebView.getSettings().setBuiltInZoomControls(true);


	final Activity activity = this;
	mWebView.setWebChromeClient(new WebChromeClient() {
	    public void onProgressChanged(WebView view, int progress) {
		// Activities and WebViews measure progress with different
		// scales.
		// The progress meter will automatically disappear when we reach
		// 100%
		activity.setProgress(progress * 100);
	    }
	});

	mWebView.setWebViewClient(new MediaWebViewClient() {
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// A load error is only reported in a short toast.
		Toast.makeText(activity, "Error! " + description, Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
		if (url.toLowerCase().startsWith(TWITTER_AUTHORIZE_URL)) {
		    // The script runs only on the authorize page: if element oauth_pin exists, it
		    // navigates to PIN_SCHEME plus the URI-encoded PIN text, and without that element it
		    // does nothing.
		    view.loadUrl("javascript:(function() { var div = document.getElementById('oauth_pin');" + "if(div != null) "
			    + "window.location = '" + PIN_SCHEME + "' + encodeURIComponent(div.innerText);" + "})()");

		}
	    }
	});

	mWebView.loadUrl(mURL);
    }

    final class TwitterOAuthJavaScriptInterface {
	public void consumePin(final String pin) {
	    Runnable r = new Runnable() {
		public void run() {
		    Intent i = new Intent(web.this, TwitterOAuth.class);
		    i.putExtra("com.dradetia.hullabalou.pin", pin);
		    web.this.startActivity(i);
		    web.this.finish();

		}
	    };
	    // Posting to mHandler makes starting TwitterOAuth and finishing this activity run on the
	    // main thread.
	    mHandler.post(r);
	}
    }

    /**
     * WebViewClient that keeps every followed link inside this WebView.
     */
    private class MediaWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    if (url.startsWith(PIN_SCHEME)) {
		String current = view.getUrl();
		// A PIN is accepted only while the current page is the authorize URL. For example,
		// "hullabalou-pin:12%2034" drops its first 15 characters and decodes to "12 34".
		if (current != null && current.toLowerCase().startsWith(TWITTER_AUTHORIZE_URL)) {
		    new TwitterOAuthJavaScriptInterface().consumePin(Uri.decode(url.substring(PIN_SCHEME.length())));
		}
		// The method returns true even when the PIN is ignored, so the custom scheme is never
		// loaded.
		return true;
	    }
	    // Every other link is loaded in this same WebView, and returning true stops default
	    // handling.
	    view.loadUrl(url);
	    return true;
	}
    }

    /**
     * Manage the data
     */
    public void onResume() {
	super.onResume();

	try {
	    // The database is opened and closed around each single write.
	    db.openDataBase();
	} catch (SQLException sqle) {
	    throw sqle;
	}

	long now = new Date().getTime();
	// Inserts a type-13 analytic for this URL with the current start time and keeps its id for
	// onPause.
	mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), now, mURL, 13);

	db.close();
    }

    /**
     * Record when the page view ended.
     */
    @Override
    protected void onPause() {
	super.onPause();

	try {
	    db.openDataBase();
	} catch (SQLException sqle) {
	    throw sqle;
	}

	long now = new Date().getTime();
	// Sets the end time on the row started in onResume.
	db.updateAnalytic(mLogID, now);

	db.close();

    }

    /**
     * Make sure back actually works.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back steps through WebView history first; the default back behaviour runs only when there is
	// no history left.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	    mWebView.goBack();

	    return true;
	}

	return super.onKeyDown(keyCode, event);
    }
}
