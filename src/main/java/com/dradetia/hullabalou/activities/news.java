/*
 * Lists stored news stories from the database through NewsCursorAdapter. Tapping a story opens its
 * Link column in the web activity. The story query and the adapter are rebuilt on every resume.
 * Each visit is logged as an analytics row that onResume opens and onPause closes. A map button
 * and the options menu lead to the other screens.
 */
package com.dradetia.hullabalou.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.adapters.NewsCursorAdapter;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.util.Date;

public class news extends ListActivity {

	private DatabaseHelper db;
	private SharedPreferences mSettings;

	private int mLogID;

	View.OnClickListener mMapClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(news.this, map.class);
			startActivity(intent);
		}
	};

	/**
	 * Does nothing, and nothing calls it.
	 */
	protected void showVideo(String videoID) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);

		// Crash Logging Handler
		final ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);

		// Database Handler
		db = new DatabaseHelper(this);

		// Map Button
		ImageButton btnMap = (ImageButton) findViewById(R.id.news_map);
		btnMap.setOnClickListener(mMapClickedHandler);

		// Settings
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);

		// Empty Text
		TextView emptyText = (TextView) getListView().getEmptyView();
		emptyText.setText(getString(R.string.news_no_items));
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
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""),
		                           mSettings.getString("MAC", ""), 
		                           cur, "News", 6);

		// Stories
		Cursor c = db.getStories();
		startManagingCursor(c);
		ListAdapter adapter = new NewsCursorAdapter(this, c);
		releaseListCursor();
		setListAdapter(adapter);

		db.close();
	}

	/** Stops managing and closes the list's cursor, which a new adapter is about to replace. */
	private void releaseListCursor() {
		if (getListAdapter() != null) {
			Cursor old = ((CursorAdapter) getListAdapter()).getCursor();
			stopManagingCursor(old);
			old.close();
		}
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
		db.updateAnalytic(mLogID, cur);

		db.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cursor adapter returns its cursor moved to the tapped row, so the Link read below
		// comes from that story.
		Cursor c = (Cursor) l.getAdapter().getItem(position);
		Intent intent = new Intent(this, web.class);
		intent.putExtra("com.dradetia.hullabalou.url",
		                c.getString(c.getColumnIndex("Link")));
		startActivity(intent);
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

		// The news item is not handled here, so choosing it returns false.
		switch (item.getItemId()) {
		case R.id.mnu_lineup:
			Intent intent_lineup = new Intent(this, lineup.class);
			startActivity(intent_lineup);
			break;
		case R.id.mnu_favorite:
			Intent intent_favorite = new Intent(this, favorite.class);
			startActivity(intent_favorite);
			break;
		case R.id.mnu_more:
			Intent intent_more = new Intent(this, more.class);
			startActivity(intent_more);
			break;
		default:
			selected = false;
			break;
		}

		return selected;
	}

}
