/*
 * Edits the notes for one artist, whose id arrives as an intent extra. onResume loads the stored
 * text into the edit box and opens an analytics row. onPause writes the text back and closes that
 * row. Opening and closing the database around each step keeps it closed between the two.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.util.Date;

public class notes extends Activity {

	private EditText mEditText;
	private DatabaseHelper db;
	private SharedPreferences mSettings;
	
	private long mArtistID;
	private int mLogID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		// Crash Logging Handler
		final ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);

		// Database Handler
		db = new DatabaseHelper(this);

		// Settings
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);

		// Edit View
		mEditText = (EditText) findViewById(R.id.notes_text);

		// Pull up keyboard
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The system service may be missing, so the keyboard request is skipped when it is null.
		if (mgr != null)
			mgr.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Artist ID
		mArtistID = getIntent().getExtras().getLong("com.dradetia.hullabalou.artistid");

		try {
			db.openDataBase();
		}
		catch (SQLException sqle) {
			throw sqle;
		}

		// Populate existing notes
		String notes = db.getArtistNotes(mArtistID);
		// Replaces whatever was typed before with the stored notes.
		mEditText.setText(notes);
		
		// Analytics Logging
 		long cur = new Date().getTime();
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""),
		                           mSettings.getString("MAC", ""),
		                           cur, "Artist - Notes", 6);
		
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
		
		// Save notes
		db.updateArtistNotes(mArtistID, mEditText.getText().toString());
		
		// Analytics Logging
		long cur = new Date().getTime();
		db.updateAnalytic(mLogID, cur);

		db.close();
	}

}
