package com.dradetia.hullabalou.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.adapters.LineUpCursorAdapter;
import com.dradetia.hullabalou.data.DBUpdate;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.data.Feed;
import com.dradetia.hullabalou.data.Request;
import com.dradetia.hullabalou.data.Story;
import com.dradetia.hullabalou.util.ErrorReporter;

import java.util.Date;
import java.util.Vector;

/*
 * This class is the launching pad for filtering, sorting and viewing a list
 * of artists.
 *
 */
public class lineup extends BaseListActivity {
	
// Private Members 
	private ListView mContainer;								// Reference to control that contains items
	private LinearLayout mDateLinearLayout;						// Reference to control that contains date of artist 
	private LinearLayout mVenueLinearLayout;					// Reference to control that holds venue of artist
	private long mDateFilter = -1;								// Default Date (All)
	private int mVenueFilter = -1;								// Default Venue (All)
	private String mSort = "a.SortID, a.Name"; 					// Default Sort
	private int mNPStart = 0;									// Default begin hour for NP
	private int mNPInterval = 0;								// Default blocks in hours for NP
	private DatabaseHelper db;									// Reference to the database 
	private SharedPreferences mSettings;						// Used for storing various settings
	private int mLogID;											// Log indentifier for analytics
	
	
	
// Overriden Methods
	/* 
	 * Called on Activity start (non-Javadoc)
	 * @see com.dradetia.hullabalou.activities.BaseListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		db = new DatabaseHelper(this);
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);

		// Run onResponseCompleted callbacks on the UI thread
		setRunCallbackOnUiThread(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lineup);  		// Set Lineup layout
		
		// Register Error Reporter
		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);
		reporter.CheckErrorAndSendMail(this);
		
		mContainer = getListView();  			// Get ListView control and configure it
        mContainer.setClickable(true);
        mContainer.setFocusable(true);
        mContainer.setItemsCanFocus(true);
		
        // Configure Sort Button
        ImageButton btnSort = (ImageButton) findViewById(R.id.lineup_sort);
        btnSort.setOnClickListener(mSortClickedHandler);
		btnSort.setTag(1);

		// Configure Map Button
		ImageButton btnMap = (ImageButton) findViewById(R.id.lineup_map);
		btnMap.setOnClickListener(mMapClickedHandler);
		
		// Call On Focus Change Handler for horizontal data scroll
		HorizontalScrollView dateScroll = (HorizontalScrollView) findViewById(R.id.filter_date_scoll);
		dateScroll.setOnFocusChangeListener(mDateScrollFocusChangeHandler);
		
		// Configure list empty text to use Artist Term
		TextView emptyText = (TextView) this.getListView().getEmptyView();
		emptyText.setText(String.format(getString(R.string.lineup_no_items),
				mSettings.getString("TermArtistPlural", 
				getString(R.string.artists))));

		// Grab Now Playing Interval information
		mNPStart = mSettings.getInt("NowPlayingStart", 0);
		mNPInterval = mSettings.getInt("NowPlayingInterval", 0);
	}
	
	/*
	 * Called on activity resume ie when paused or initially created
	 * Performs final tasks such as initializing listview 
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onResume()
	 */
	@Override
	public void onResume(){
		super.onResume();
		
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
				"Lineup",
				6);
		
		// Configure date filter
		// Get reference to the horizontal scroll view 
		// and check if we have already added any data
		// to it
		ViewGroup tmpDateScroll = (ViewGroup)findViewById(R.id.filter_date_scoll);
		if (tmpDateScroll.getChildCount() == 0) {
			// Create new linear layout for to hold date filters 
			// and make it horizontal
			mDateLinearLayout = new LinearLayout(this);
			mDateLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			mDateLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			mDateLinearLayout.setPadding(1, 10, 1, 10);

			// Add linear layout to the Scroll View
			tmpDateScroll.addView(mDateLinearLayout);	

			// Get all the dates needed for filters
			Cursor tmpCursor = db.getDates();
			
			if (tmpCursor.moveToFirst()) {
				// Iterate through rows
				int dateColumn = tmpCursor.getColumnIndex("Date");
				int labelColumn = tmpCursor.getColumnIndex("Label");
				
				// Create default All button
				Button c = new Button(this);
				c.setText("All");
				c.setOnClickListener(mDateFilterClickedHandler);
				c.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				c.setPadding(7, 0, 7, 0);
				c.setTextColor(Color.WHITE);
				c.setBackgroundColor(Color.TRANSPARENT);
				c.setBackgroundResource(R.drawable.c_filter_highlight);
				c.setTag(-1);
				mDateLinearLayout.addView(c);
				
				// Now Playing Button
				c = new Button(this);
				c.setText("Now Playing");
				c.setOnClickListener(mDateFilterClickedHandler);
				c.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				c.setPadding(7, 0, 7, 0);
				c.setTextColor(Color.WHITE);
				c.setBackgroundColor(Color.TRANSPARENT);
				c.setTag(-2);
				mDateLinearLayout.addView(c);
				
				do {
					int date = tmpCursor.getInt(dateColumn);
					String label = tmpCursor.getString(labelColumn);
					
					Button child = new Button(this);
					child.setText(label);
					child.setOnClickListener(mDateFilterClickedHandler);
					child.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					child.setPadding(7, 0, 7, 0);
					child.setTextColor(Color.WHITE);
					child.setBackgroundColor(Color.TRANSPARENT);
					child.setTag(date);
					
					// Add button to linear layout
					mDateLinearLayout.addView(child);
					
				} while (tmpCursor.moveToNext());				
			}
			tmpCursor.close();
		}

		// Configure venue filter
		// Get reference to the horizontal scroll view 
		// and check if we have already added any data
		// to it
		ViewGroup tmpVenueScroll = (ViewGroup)findViewById(R.id.filter_venue_scoll);
		if (tmpVenueScroll.getChildCount() == 0) {
			// Create new linear layout for to hold venue filters 
			// and make it horizontal
			mVenueLinearLayout = new LinearLayout(this);
			mVenueLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			mVenueLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			mVenueLinearLayout.setPadding(1, 10, 1, 10);
			
			// Add linear layout to the Scroll View
			tmpVenueScroll.addView(mVenueLinearLayout);		
			
			// Get all venue information 
			Cursor venuesCursor = db.getVenues();
			if (venuesCursor.getCount() != 0) {
				if (venuesCursor.moveToFirst()) {					
					
					// Create default All button
					Button c = new Button(this);
					c.setText("All");
					c.setOnClickListener(mVenueFilterClickedHandler);
					c.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					c.setPadding(7, 0, 7, 0);
					c.setTextColor(Color.WHITE);
					c.setBackgroundColor(Color.TRANSPARENT);
					c.setBackgroundResource(R.drawable.c_filter_highlight);
					c.setTag(-1);
					mVenueLinearLayout.addView(c);
					
					do {
						int tmpID = venuesCursor.getInt(venuesCursor.getColumnIndex("_id"));
						String tmpName = venuesCursor.getString(venuesCursor.getColumnIndex("Name"));
						
						// Create new button
						Button child = new Button(this);
						child.setTag(tmpID);
						child.setText(tmpName);
						child.setOnClickListener(mVenueFilterClickedHandler);
						child.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						child.setPadding(7, 0, 7, 0);
						child.setTextColor(Color.WHITE);
						child.setBackgroundColor(Color.TRANSPARENT);

						// Add button to scroll view
						mVenueLinearLayout.addView(child);

					} while (venuesCursor.moveToNext());
				}
			} else {
				RelativeLayout rlVenue = (RelativeLayout) findViewById(R.id.filter_venue);
				rlVenue.setVisibility(View.GONE);
			}
			venuesCursor.close();
		}

		// Get list of data
		// Begin to manage cursor and tell list view how to
		// to fill itself with data
		Cursor tmpCursor = db.getArtists(mVenueFilter, mDateFilter, mSort, mNPStart, mNPInterval);
		startManagingCursor(tmpCursor);
		ListAdapter allItems = new LineUpCursorAdapter(this, tmpCursor);
		releaseListCursor();
		setListAdapter(allItems);
		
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
			
	/*
	 * Called on user item click for populating list view
	 * (non-Javadoc)
	 * @see com.dradetia.hullabalou.activities.BaseListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		showArtist(id);
	}
	/*
	 * Called to show the details of an artist
	 * after selecting one from the list view
	 */
	protected void showArtist(long id) {
		// Transfer control to artist activity
		Intent i = new Intent(this, artist.class);
		i.putExtra("com.dradetia.hullabalou.artistid", id);
		startActivity(i); 
	}
	
	/*
	 * Called to create Menu for this activity
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}
	
	/*
	 * Called to setup Menu Handler For the activity
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all  Option Screen item clicks here
		boolean result = true;
		Intent i;
	
		switch(item.getItemId()){
		case R.id.mnu_favorite:
			// Switch to favorites
			i = new Intent(this, favorite.class);
			startActivity(i);
			break;
		case R.id.mnu_more:
			// Switch to more activity
			i = new Intent(this, more.class);
			startActivity(i);
			break;
		case R.id.mnu_news:
			// Switch to news activity
			i = new Intent(this, news.class);
			startActivity(i);
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/*
	 * Called when building vector to actually make
	 * the requests
	 */
	public void addCachedRequests() {
		// Check what version of the database we are running
		// and if necessary get updates 
		try {
			db.openDataBase();
		} catch(SQLException sqle){
			throw sqle;
		}
		int dbSchema = db.getVersion();
		db.close();
		
		// Get the static version number
		int staticVerisonNumber = mSettings.getInt("StaticDBVersion", 0);
		// build cached requests
		Vector<Feed> v = new Vector<Feed>();
		v.addElement(new Feed(1,
				mSettings.getString("Feed1Name", ""),
				mSettings.getString("Feed1URL", ""),
				-1));
		
		// Request 0: read RSS feed
		Request r = new Request();
		r.data = v;
		makeRequest(0, 0, r, true, false);
		
		// Request 4: database updates
		r = new Request();
		r.data = dbSchema;
		makeRequest(4, 4, r, true, false);
		
		// Request 6: static database updates
		r = new Request();									
		r.data = staticVerisonNumber;
		makeRequest(6, 6, r, true, false);
	}
	
	/*
	 * Called when a response data is available for this activty
	 * (non-Javadoc)
	 * @see com.dradetia.hullabalou.activities.BaseListActivity#onResponseCompleted(boolean, int, int, int, com.dradetia.hullabalou.data.Request)
	 */
	public void onResponseCompleted(boolean success, int typeId, int userId, int ticket, Request r) {
		if (success) {
			try {
				db.openDataBase();
			} catch(SQLException sqle){
				throw sqle;
			}
			switch (typeId) {
			case 0:
				// Extract stories from the Request
				Vector<Story> vStories = (Vector<Story>)r.response;
				
				// Add stores to the database
				for (int i = 0; i < vStories.size(); i++) {
					db.insertStory(vStories.elementAt(i));
				}
				break;
			case 4:
			case 6:
				// Step 1 - Issue update
				DBUpdate dbUpdate = (DBUpdate) r.response;
				if (dbUpdate != null) {
					Vector<String> v = dbUpdate.getSQLStatements();
					if (v != null) {
						for (int k = 0; k < v.size(); k++) {
							String sql = v.elementAt(k);
							if (sql.length() > 0) {
								db.updateDatabase(sql);
							}
						}
						
						// After update store the new version
						if (typeId == 4) {
							db.setVersion(dbUpdate.getVersion());
						} else {
							SharedPreferences.Editor e = mSettings.edit();
							e.putInt("StaticDBVersion", dbUpdate.getVersion());
							e.commit();
						}
					}
				}
				break;
			}
			db.close();
		}
	}
	
// Event Handlers
	/*
	 * The sort clicked handler handles swaping
	 * sort from name to time
	 */
	View.OnClickListener mSortClickedHandler = new View.OnClickListener() {
        public void onClick(View v) {
        	// First open database
        	try {
    			db.openDataBase();
    		} catch(SQLException sqle){
    			throw sqle;
    		}
        	ImageButton b = (ImageButton) v;
			if ((Integer) b.getTag() == 1) {
				b.setTag(2);
				// Set tag to indicate sort by time and set
				// new sort string
				b.setImageResource(R.drawable.button_timeon);
				mSort = "e.StartDate, a.SortID";
				
			} else {
				b.setTag(1);
				// Set tag, this sort is default so images will be in default state 
				b.setImageResource(R.drawable.button_timeoff);
				mSort = "a.SortID, a.Name";
			}
			Cursor tmpCursor = db.getArtists(mVenueFilter, mDateFilter, mSort, mNPStart, mNPInterval);
			startManagingCursor(tmpCursor);
			ListAdapter all = new LineUpCursorAdapter(v.getContext(), tmpCursor);
			releaseListCursor();
			setListAdapter(all);   
			db.close();
        }
    };
    
	/*
	 * The map clicked handler handles
	 * switching to Map activity
	 */
    View.OnClickListener mMapClickedHandler = new View.OnClickListener() {
        public void onClick(View v) {
            // Called when the mMapClickedHandler is clicked.
        	Intent i = new Intent(lineup.this, map.class);
			startActivity(i);
        }
    };

    /*
     * The date filter clicked handler handles 
     * changing the list view so that it only
     * shows items for a given day
     */
    
    View.OnClickListener mDateFilterClickedHandler = new View.OnClickListener() { 
    	public void onClick(View v) { 
    		// First open database
        	try {
    			db.openDataBase();
    		} catch(SQLException sqle){
    			throw sqle;
    		}
    			mDateFilter = (Integer) v.getTag();
    			// Reset all button to look off
				for (int i = 0 ; i < mDateLinearLayout.getChildCount(); i++) {
					Button tmpButton = (Button)mDateLinearLayout.getChildAt(i);	
					// Change button background and get results
					tmpButton.setPadding(7, 0, 7, 0);
					if ((Integer) tmpButton.getTag() == mDateFilter) {
						tmpButton.setBackgroundResource(R.drawable.c_filter_highlight);
					} else {
						tmpButton.setBackgroundResource(0);
					}
				}
				
				// Populate list view
				Cursor tmpCursor = db.getArtists(mVenueFilter, mDateFilter, mSort, mNPStart, mNPInterval);
				startManagingCursor(tmpCursor);
				ListAdapter listItems = new LineUpCursorAdapter(v.getContext(), tmpCursor);
				releaseListCursor();
				setListAdapter(listItems);			
				db.close();
			} 
	};
	
	/*
	 * The venue filter clicked handler handles 
     * changing the list view so that it only
     * shows items for a given venue
	 */
	View.OnClickListener mVenueFilterClickedHandler = new View.OnClickListener() {
		public void onClick(View v) { 
			try {
    			db.openDataBase();
    		} catch(SQLException sqle){
    			throw sqle;
    		}
				mVenueFilter = (Integer) v.getTag();
				// Update list view and check who is selected, with this selected button set to selected
				for (int i = 0 ; i < mVenueLinearLayout.getChildCount(); i++) {
					Button tmpButton = (Button)mVenueLinearLayout.getChildAt(i);	
					// Change button background and get results
					tmpButton.setPadding(7, 0, 7, 0);
					if ((Integer) tmpButton.getTag() == mVenueFilter) {
						tmpButton.setBackgroundResource(R.drawable.c_filter_highlight);
					} else {
						tmpButton.setBackgroundResource(0);
					}
				}
				
				// Update list view with new items
				Cursor tmpCursor = db.getArtists(mVenueFilter, mDateFilter, mSort, mNPStart, mNPInterval);
				startManagingCursor(tmpCursor);
				ListAdapter listItems = new LineUpCursorAdapter(v.getContext(), tmpCursor);
				releaseListCursor();
				setListAdapter(listItems);
				db.close();
			} 
	};
	
	/*
	 * Focus change handler for the date scroll view; does nothing
	 */
	View.OnFocusChangeListener mDateScrollFocusChangeHandler = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};
}
