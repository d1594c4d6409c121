/*
 * Lets the user edit three reusable texts kept in the "autofills" preferences. onCreate fills each
 * field from its stored key, or from a string resource when the stored value is empty. onPause
 * writes all three fields back and closes the analytics row that onResume opened.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.EditText;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.util.ErrorReporter;

public class autofills extends Activity {
	private SharedPreferences mSettings;
	private DatabaseHelper db;
	private int mLogID;
	private SharedPreferences mAutofills;
	private EditText mAF1;
	private EditText mAF2;
	private EditText mAF3;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.autofills);

		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);
		
		db = new DatabaseHelper(this);
		mSettings =  getSharedPreferences("settings", MODE_PRIVATE);
		mAutofills =  getSharedPreferences("autofills", MODE_PRIVATE);
		
		String af1 = mAutofills.getString("af1","");
		mAF1 = (EditText)findViewById(R.id.autofills_status_before);
		// An empty stored value counts as unset, so a field the user clears shows its default
		// again on the next visit.
		if (af1 != null && af1.length() > 0)
			mAF1.setText(af1);
		else
			mAF1.setText(getString(R.string.autofills_status_before));
		
		String af2 = mAutofills.getString("af2","");
		mAF2 = (EditText)findViewById(R.id.autofills_status_during);
		if (af2 != null && af2.length() > 0)
			mAF2.setText(af2);
		else
			mAF2.setText(getString(R.string.autofills_status_during));
		
		String af3 = mAutofills.getString("af3","");
		mAF3 = (EditText)findViewById(R.id.autofills_photo);
		if (af3 != null && af3.length() > 0)
			mAF3.setText(af3);
		else
			mAF3.setText(getString(R.string.autofills_photo));
		
	}
    
    @Override
    public void onResume()	{
    	super.onResume();
    	
    	try	{
			db.openDataBase();
		}
		catch(SQLException sqle)	{
			throw sqle;
		}
		long now = new java.util.Date().getTime();
		// Keeps the new analytics row id so that onPause updates the same row with the end time.
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), now, "Standard Texts",6);
		db.close();
    }
    
    @Override
    protected void onPause()	{
    	super.onPause();
    	
    	SharedPreferences.Editor stateEditor = mAutofills.edit();
    	// All three fields are saved, so a default shown on screen becomes the stored value after
    	// the first pause.
    	stateEditor.putString("af1", mAF1.getText().toString());
    	stateEditor.putString("af2", mAF2.getText().toString());
    	stateEditor.putString("af3", mAF3.getText().toString());
		stateEditor.commit();
		
		try	{
			db.openDataBase();
		}
		catch(SQLException sqle)	{
			throw sqle;
		}
		long now = new java.util.Date().getTime();
		// Writes the end time into the row started in onResume.
		db.updateAnalytic(mLogID, now);
		db.close();
    }
}
