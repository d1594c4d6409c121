/*
 * Hub screen that sends the user to other screens. Its buttons open the map, an event-info page,
 * logins, autofills, the EULA and a fixed web page behind the logo. The two web pages are passed
 * to the web activity as a URL extra. Each visit gets an analytics row that onResume inserts and
 * onPause closes with the leave time. The three text buttons are sized in raw pixels and centred
 * by hand from the screen width.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.util.Date;

public class more extends Activity {

	private DatabaseHelper db;
	private SharedPreferences mSettings;

	private int mLogID;

	/**
	 * Each handler only starts the target activity; this screen stays on the back stack
	 * underneath.
	 */
	View.OnClickListener mMapClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(more.this, map.class);
			startActivity(intent);
		}
	};

	View.OnClickListener mInfoClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(more.this, web.class);
			// The URL is read from settings at click time, so a value saved after onCreate is
			// still picked up.
			intent.putExtra("com.dradetia.hullabalou.url", mSettings.getString("EventInfoURL", ""));
			startActivity(intent);
		}
	};

	View.OnClickListener mLoginsClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(more.this, logins.class);
			startActivity(intent);
		}
	};

	View.OnClickListener mAutofillsClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(more.this, autofills.class);
			startActivity(intent);
		}
	};

	View.OnClickListener mEULAClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(more.this, eula.class);
			startActivity(intent);
		}
	};

	View.OnClickListener mLogoClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(more.this, web.class);
			intent.putExtra("com.dradetia.hullabalou.url", "http://www.maker.example");
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or those lookups return null.
		setContentView(R.layout.more);

		// Crash Logging Handler
		final ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);

		// Database Handler
		db = new DatabaseHelper(this);

		// Map Button
		ImageButton btnMap = (ImageButton) findViewById(R.id.more_map);
		btnMap.setOnClickListener(mMapClickedHandler);

		// Settings
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);

		// Info Button
		Button btnInfo = (Button) findViewById(R.id.more_info);
		// Fills the button's format string with the stored event term, or with the event string
		// resource when none is stored.
		String info = String.format(getString(R.string.more_info_button),
		                            mSettings.getString("TermEvent", getString(R.string.event)));
		btnInfo.setText(info);
		btnInfo.setOnClickListener(mInfoClickedHandler);

		// Logins Button
		Button btnLogins = (Button) findViewById(R.id.more_logins);
		btnLogins.setOnClickListener(mLoginsClickedHandler);

		// Autofills Button
		Button btnAutofills = (Button) findViewById(R.id.more_autofills);
		btnAutofills.setOnClickListener(mAutofillsClickedHandler);

		// EULA Button
		TextView txtEULA = (TextView) findViewById(R.id.more_eula);
		txtEULA.setText(R.string.more_eula_button);
		txtEULA.setOnClickListener(mEULAClickedHandler);

		// Logo
		ImageView logo = (ImageView) findViewById(R.id.dradetia_logo_overlay);
		// A plain ColorDrawable replaces the logo view's image and gives it a tappable area.
		ColorDrawable cd = new ColorDrawable(0x95000000);
		logo.setImageDrawable(cd);
		logo.setOnClickListener(mLogoClickedHandler);

		// modify layout based on device display
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int buttonWidth = 175;
		int buttonHeight = 50;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		// The left margin centres a 175-pixel button. A 480-pixel screen gives (480 - 175) / 2 =
		// 152, and a screen narrower than 175 gives a negative margin.
		lp.setMargins((width - buttonWidth) / 2, 0, 0, 0);
		// One params object is shared by all three buttons, so changing it affects each of them.
		btnInfo.setLayoutParams(lp);
		btnLogins.setLayoutParams(lp);
		btnAutofills.setLayoutParams(lp);

		
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			db.openDataBase();
		}
		catch (SQLException sqle) {
			throw sqle;
		}

		// Analytics Logging
		long cur = new Date().getTime();
		// The returned row id is kept so onPause can update the same row.
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""),
		                           mSettings.getString("MAC", ""),
		                           cur, "More", 6);

		db.close();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			db.openDataBase();
		}
		catch (SQLException sqle) {
			throw sqle;
		} 

		// Analytics Logging
		long cur = new Date().getTime();
		// Stamps the leave time on the row that onResume inserted.
		db.updateAnalytic(mLogID, cur);

		db.close();
	}

	// Menu item Handlers
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;

		// No case handles the more item because this is that screen, so it falls through to
		// default and returns false.
		switch (item.getItemId()) {
		case R.id.mnu_lineup:
			Intent intent_lineup = new Intent(this, lineup.class);
			startActivity(intent_lineup);
			break;
		case R.id.mnu_favorite:
			Intent intent_favorite = new Intent(this, favorite.class);
			startActivity(intent_favorite);
			break;
		case R.id.mnu_news:
			Intent intent_news = new Intent(this, news.class);
			startActivity(intent_news);
			break;
		default:
			selected = false;
			break;
		}

		return selected;
	}
}
