/*
 * Runs at app start: it prepares the local database, copies its settings rows into the "settings"
 * preferences along with the device ID and MAC, logs device and version analytics, and schedules a
 * repeating broadcast to RepeatingAlarm. After the layout is set, addCachedRequests sends the app
 * ID and version code to the server under a progress dialog. onResponseCompleted then either opens
 * the lineup screen directly or shows an update dialog whose text and buttons come from
 * mUpdateMessage and mUpdateUrl. A failed or negative check ends in showLineup, and so does every
 * dialog button except an Upgrade that finds an app to open the link.
 */
package com.dradetia.hullabalou.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.AppUpdate;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.data.Request;
import com.dradetia.hullabalou.data.VersionDataset;
import com.dradetia.hullabalou.util.ErrorReporter;
import com.dradetia.hullabalou.util.RepeatingAlarm;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Application splash screen. This screen checks if there is a new version of application available,
 * if there is - it let's user decide whether they wish to download new version from the market.
 * 
 */
public class splash extends BaseActivity {
	/**
	 * Id passed to showDialog in onResponseCompleted and matched in onCreateDialog.
	 */
	static final int VERSION_DIALOG_ID = 0;
	/**
	 * Dialog text: it starts as the version_text_title string set in onCreate and is replaced only
	 * by a non-empty server message.
	 */
	private String mUpdateMessage;
	/**
	 * An empty value means there is no store link, so the dialog gets a single OK button; a
	 * non-empty server URL gives Upgrade and No Thanks instead.
	 */
	private String mUpdateUrl = "";
	/**
	 * Shown in addCachedRequests and dismissed at the start of onResponseCompleted.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Static version code read from package info, falling back to 1 when the lookup fails, and
	 * sent to the server in the update check.
	 */
	static int mVersionCode = 1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// set up error reporting
		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);

		DatabaseHelper db = new DatabaseHelper(this);

		try {
			// The database is created before it is opened; an IOException here stops startup by
			// throwing an Error rather than going on without a database.
			db.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		// The settings cursor stays open only until SaveSettings has copied it, and is closed
		// straight after.
		Cursor c = db.getSettings();

		String dID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// With no ANDROID_ID a fixed label is used, so preferences and analytics never receive
		// null.
		if (dID == null) {
			dID = "No Device ID";
		}

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String mac = wm.getConnectionInfo().getMacAddress();
		// A missing MAC becomes an empty string for the same reason.
		if (mac == null) {
			mac = "";
		}

		// The returned interval is in seconds and is always 1800, because SaveSettings never
		// changes it.
		int interval = SaveSettings(c, dID, mac);

		c.close();

		String version;
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			// The version name goes into analytics and the version code into the update check; if
			// the package lookup fails, both fall back.
			mVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			version = "Version Not Found";
			mVersionCode = 1;
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		long now = new Date().getTime();
		// Five analytics rows are written, one per device fact, each tagged with its numeric type
		// code and using the same timestamp as both start and end.
		db.insertAnalytic(dID, mac, now, now, Build.MODEL + "-" + Build.DEVICE, 1);
		db.insertAnalytic(dID, mac, now, now, "Android OS", 2);
		db.insertAnalytic(dID, mac, now, now, Build.VERSION.RELEASE, 3);
		db.insertAnalytic(dID, mac, now, now, tm.getNetworkOperatorName(), 4);
		db.insertAnalytic(dID, mac, now, now, version, 14);

		Intent intentAlarm = new Intent(this, RepeatingAlarm.class);
		// Request code 0 and no flags give the same PendingIntent for RepeatingAlarm on every
		// launch, so setRepeating replaces the earlier alarm rather than adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);

		// launch every 30 minutes (more or less)
		long firstTime = SystemClock.elapsedRealtime();
		// Seconds are converted to milliseconds: 1800 * 1000 = 1,800,000 ms, so the first firing
		// comes 30 minutes after now.
		firstTime += (interval * 1000);

		// Schedule the alarm
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, so wall-clock changes do not shift it,
		// and it wakes the device for each firing at the same 1,800,000 ms period.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, (interval * 1000), sender);

		db.close();

		mUpdateMessage = getString(R.string.version_text_title);

		// super.onCreate runs only after all the startup work above, and the layout is set after
		// it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
	}

	/**
	 * Displays VERSION_ALERT dialog when needed.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// showDialog builds this dialog once per id and then reuses it, so mUpdateMessage and
		// mUpdateUrl must be final before showDialog runs, which onResponseCompleted ensures.
		case VERSION_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(mUpdateMessage);
			// Back cannot dismiss the dialog, so the user must press a button, and the button
			// decides whether the lineup opens.
			builder.setCancelable(false);

			// For example, with mUpdateUrl still "" the else branch adds only OK, which goes to
			// the lineup.
			if (!mUpdateUrl.equalsIgnoreCase("")) {
				builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// The URL is opened in whatever app handles ACTION_VIEW; when that
							// succeeds, the lineup is not started.
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateUrl));
							startActivity(marketIntent);

						} catch (ActivityNotFoundException e) {

							// No app can handle the URL, so the screen falls back to the lineup,
							// the same as No Thanks.
							showLineup();
							dialog.cancel();

						}
					}
				});

				builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						showLineup();
						dialog.cancel();
					}
				});
			} else {
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						showLineup();
						dialog.cancel();
					}
				});
			}

			dialog = builder.create();
			break;
		default:
			// Any other id is left to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Returns whether an intent is available or not.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY keeps only activities in the default category, which an implicit
		// startActivity can reach; the method returns true when at least one matches.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Set up the defaults.
	 */
	private int SaveSettings(Cursor c, String dID, String mac) {

		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Fixed at 1800 seconds; nothing in the loop changes it.
		int interval = 1800;

		// These are written before the loop, so they are saved even when the cursor has no rows.
		editor.putString("DeviceID", dID);
		editor.putString("MAC", mac);

		// Every row writes the same keys, so the last row's values win; an empty cursor skips the
		// whole loop.
		if (c.moveToFirst()) {
			do {
				// save the settings
				editor.putString("TimeZone", c.getString(c.getColumnIndex("TimeZone")));
				editor.putString("TermEvent", c.getString(c.getColumnIndex("TermEvent")));
				editor.putString("TermArtist", c.getString(c.getColumnIndex("TermArtist")));
				editor.putString("TermArtistPlural", c.getString(c.getColumnIndex("TermArtistPlural")));
				editor.putString("TermVenue", c.getString(c.getColumnIndex("TermVenue")));
				editor.putString("TermShow", c.getString(c.getColumnIndex("TermShow")));
				editor.putString("TermTBA", c.getString(c.getColumnIndex("TermTBA")));
				editor.putString("EventName", c.getString(c.getColumnIndex("EventName")));
				editor.putString("EventSite", c.getString(c.getColumnIndex("EventSite")));
				editor.putString("EventURL", c.getString(c.getColumnIndex("EventURL")));
				editor.putString("EventInfoURL", c.getString(c.getColumnIndex("EventInfoURL")));
				editor.putString("DoStuffBase", c.getString(c.getColumnIndex("DoStuffBase")));
				editor.putInt("IsIclips", c.getInt(c.getColumnIndex("IsIclips")));
				editor.putInt("CellColor1", c.getInt(c.getColumnIndex("CellColor1")));
				editor.putInt("CellAlpha1", c.getInt(c.getColumnIndex("CellAlpha1")));
				editor.putInt("CellColor2", c.getInt(c.getColumnIndex("CellColor2")));
				editor.putInt("CellAlpha2", c.getInt(c.getColumnIndex("CellAlpha2")));
				editor.putLong("DateFirst", c.getLong(c.getColumnIndex("DateFirst")));
				editor.putInt("DateCount", c.getInt(c.getColumnIndex("DateCount")));
				editor.putInt("NowPlayingInterval", c.getInt(c.getColumnIndex("NowPlayingInterval")));
				editor.putInt("NowPlayingStart", c.getInt(c.getColumnIndex("NowPlayingStart")));
				editor.putString("FBAPIKey", c.getString(c.getColumnIndex("FBAPIKey")));
				editor.putString("FBAPIKeySecret", c.getString(c.getColumnIndex("FBAPIKeySecret")));
				editor.putString("TwitterKey", c.getString(c.getColumnIndex("TwitterKey")));
				editor.putString("TwitterSecret", c.getString(c.getColumnIndex("TwitterSecret")));
				editor.putString("MINLAT", c.getString(c.getColumnIndex("MINLAT")));
				editor.putString("MAXLAT", c.getString(c.getColumnIndex("MAXLAT")));
				editor.putString("MINLON", c.getString(c.getColumnIndex("MINLON")));
				editor.putString("MAXLON", c.getString(c.getColumnIndex("MAXLON")));
				editor.putString("Feed1Name", c.getString(c.getColumnIndex("Feed1Name")));
				editor.putString("Feed1URL", c.getString(c.getColumnIndex("Feed1URL")));
				editor.putString("Feed2Name", c.getString(c.getColumnIndex("Feed2Name")));
				editor.putString("Feed2URL", c.getString(c.getColumnIndex("Feed2URL")));
				editor.putString("Feed3Name", c.getString(c.getColumnIndex("Feed3Name")));
				editor.putString("Feed3URL", c.getString(c.getColumnIndex("Feed3URL")));
				editor.putString("PMApplicationCode", c.getString(c.getColumnIndex("PMApplicationCode")));
				editor.putString("MapImage", c.getString(c.getColumnIndex("MapImage")));
				editor.putString("MapImageURL", c.getString(c.getColumnIndex("MapImageURL")));
				editor.putString("AppID", c.getString(c.getColumnIndex("AppID")));
				editor.putString("DoStuffAPIKey", c.getString(c.getColumnIndex("DoStuffAPIKey")));
				editor.putString("FlurryAPIKey", c.getString(c.getColumnIndex("FlurryAPIKey")));

			} while (c.moveToNext());
		}

		// commit writes synchronously, so later reads in this activity, such as AppID in
		// addCachedRequests, see the new values.
		editor.commit();

		// A separate "autofills" file is refilled from string resources on every launch,
		// overwriting earlier values.
		editor = getSharedPreferences("autofills", MODE_PRIVATE).edit();

		editor.putString("af1", getResources().getText(R.string.autofills_status_before).toString());
		editor.putString("af2", getResources().getText(R.string.autofills_status_during).toString());
		editor.putString("af3", getResources().getText(R.string.autofills_photo).toString());

		editor.commit();

		return interval;
	}

	/**
	 * Post a request to check for new version info.
	 */
	@Override
	public void addCachedRequests() {
		// The progress dialog is indeterminate and cancelable, and the reference is kept so
		// onResponseCompleted can dismiss it.
		mProgressDialog = ProgressDialog.show(this, "", "Checking for updates...", true, true);

		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

		Request resultApp = new Request();

		AppUpdate appUpdate = new AppUpdate();
		// AppID comes from the values SaveSettings copied; it is empty if there were no settings
		// rows.
		appUpdate.setAppID(settings.getString("AppID", ""));
		appUpdate.setVersion(mVersionCode);
		resultApp.data = appUpdate;

		// get the data from the server
		makeRequest(5, 5, resultApp, true, false);
	}

	/**
	 * Report whether new version info is available. If there is an update
	 * available - display the alert.
	 */
	@Override
	public void onResponseCompleted(boolean success, int typeId, int userId, int ticket, Request request) {
		// The dialog is dismissed first, whatever the outcome.
		mProgressDialog.dismiss();
		if (request.response != null && success) {
			// The response is cast only when the request succeeded and a response is present.
			VersionDataset versionData = (VersionDataset) request.response;

			if (versionData.getUpdate()) {
				String message = versionData.getMessage();
				// A null or empty message keeps the default title text; in the same way, an empty
				// URL below keeps "" and so gives the OK-only dialog.
				if (message != null && !message.equalsIgnoreCase("")) {
					mUpdateMessage = message;
				}

				String url = versionData.getUpdateUrl();
				if (url != null && !url.equalsIgnoreCase("")) {
					mUpdateUrl = url;
				}

				// The lineup is opened later by the dialog buttons, not here.
				showDialog(VERSION_DIALOG_ID);
			} else {
				showLineup();
			}

		} else {
			// Any failure goes straight to the lineup, so a failed check never holds the user on
			// the splash screen.
			showLineup();
		}
	}

	/**
	 * Launch the calling (lineup) activity class.
	 */
	private void showLineup() {
		Intent intent = new Intent(this, lineup.class);
		startActivity(intent);
	}

}
