/*
 * Shows the licence text and a tappable logo overlay that opens the web screen. onResume starts an
 * analytics row and fills the licence text, and onPause writes that row's end time.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.util.ErrorReporter;

public class eula extends Activity {
	private SharedPreferences mSettings;
	private DatabaseHelper db;
	private int mLogID;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula);

		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);
		
		db = new DatabaseHelper(this);
		mSettings =  getSharedPreferences("settings", MODE_PRIVATE);
		
		ImageView logo = (ImageView)findViewById(R.id.dradetia_logo_overlay);
		// Black with alpha 0x95, so the logo beneath shows through darkened.
		ColorDrawable cd = new ColorDrawable(0x95000000);		// 8 chars only - 4 byte values in ARGB style
		logo.setImageDrawable(cd);
		logo.setOnClickListener(mLogoClickedHandler);
	}

	View.OnClickListener mLogoClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// The target address reaches the web screen as an Intent extra under the
			// "com.dradetia.hullabalou.url" key.
			Intent intent = new Intent(eula.this, web.class);
			intent.putExtra("com.dradetia.hullabalou.url", "http://www.studio.example");
			startActivity(intent);		
		}
	};
	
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
		// The id is kept so that onPause closes this same row.
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), now, "EULA",6);
		
		TextView txtEula;
		
        txtEula = (TextView)findViewById(R.id.eula_text);
		// The eula resource is a format string; its two placeholders receive the app name and the
		// company name, in that order.
		txtEula.setText(String.format( getString(R.string.eula), "HullabaLOU App", "Northwind Apps Co."));
        
		db.close();

	}
    
    @Override
    protected void onPause()	{
    	super.onPause();
    	try	{
			db.openDataBase();
		}
		catch(SQLException sqle)	{
			throw sqle;
		}
		long now = new java.util.Date().getTime();
		// Records the end time for the row opened in onResume.
		db.updateAnalytic(mLogID, now);
		db.close();
    }
}
