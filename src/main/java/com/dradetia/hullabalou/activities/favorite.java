/*
 * Lists the user's favorites as a cursor-backed list, with a row of date filter buttons and a sort
 * toggle. On each resume it opens the database, starts an analytics row, builds the filter buttons
 * once from getDates, and queries getFavorites with the current date filter, sort order and Now
 * Playing range. The filter and sort handlers change mDateFilter or mSort and run the same query
 * again. Each adapter swap first closes the previous cursor through releaseListCursor. Tapping a
 * row opens the artist screen, and onPause closes the analytics row.
 */
package com.dradetia.hullabalou.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.adapters.FavoriteCursorAdapter;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.util.ErrorReporter;

public class favorite extends ListActivity {
	
	// Member Vars
	
	private DatabaseHelper db;
	private ListView mContainer;
	private LinearLayout mDateLinearLayout;
	/**
	 * Holds the tag of the selected filter button: -1 for All, -2 for Now Playing, or a date from
	 * getDates. It is passed unchanged to getFavorites.
	 */
	private long mDateFilter = -1;
	/**
	 * Sort order handed to getFavorites; the sort button switches it between this and start-date
	 * order.
	 */
	private String mSort = "a.SortID, a.Name";
	private SharedPreferences mSettings;
	private int mLogID;
	private int mNPStart = 0;
	private int mNPInterval = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);
        
        ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.Init(this);

		mContainer = getListView();
		mContainer.setClickable(true);
		mContainer.setFocusable(true);
		mContainer.setItemsCanFocus(true);

		db = new DatabaseHelper(this);
		
		ImageButton btnSort = (ImageButton)findViewById(R.id.favorite_sort);
		btnSort.setOnClickListener(mSortClickedHandler);
		// The tag records the sort state: 1 sorts by SortID and name, 2 sorts by start time.
		btnSort.setTag(1);
		
		ImageButton btnMap = (ImageButton)findViewById(R.id.favorite_map);
		btnMap.setOnClickListener(mMapClickedHandler);
		
		mSettings =  getSharedPreferences("settings", MODE_PRIVATE);
		
		// Requires the layout to provide a TextView empty view, otherwise this line throws.
		TextView emptyText = (TextView) getListView().getEmptyView();
		emptyText.setText(String.format( getString(R.string.favorite_no_items), mSettings.getString("TermArtistPlural", getString(R.string.artists))));
		
		// range of schedule items the Now Playing filter covers, read from settings
		mNPStart = mSettings.getInt("NowPlayingStart", 0);
		mNPInterval = mSettings.getInt("NowPlayingInterval", 0);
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
		mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), now, "My Schedule",6);

        // DATE FILTER
        ViewGroup container = (ViewGroup)findViewById(R.id.filter_date_scoll);
        // The buttons are built only when the container is empty, so later resumes keep the
        // existing buttons and their highlight.
        if (container.getChildCount() == 0) {
        	mDateLinearLayout = new LinearLayout(this);
        	mDateLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        	mDateLinearLayout.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
        	mDateLinearLayout.setPadding( 1, 10, 1, 10 );
        	
        	container.addView(mDateLinearLayout);
	        Cursor c = db.getDates();
			// If getDates returns no rows, not even the All and Now Playing buttons are added.
			if (c.moveToFirst()) {
				
				Button b;
				int indexDate = c.getColumnIndex("Date");
        		int indexLabel = c.getColumnIndex("Label");
        		
        		b = new Button(this);
        		b.setText("All");
        		b.setOnClickListener(mDateFilterClickedHandler);
        		b.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
        		b.setPadding( 7, 0, 7, 0 );
        		b.setTextColor( Color.WHITE );
        		b.setBackgroundColor(Color.TRANSPARENT);
        		// All starts highlighted, which matches the initial mDateFilter of -1.
        		b.setBackgroundResource( R.drawable.c_filter_highlight );
        		b.setTag(-1);
				mDateLinearLayout.addView(b);
				
				b = new Button(this);
        		b.setText("Now Playing");
        		b.setOnClickListener(mDateFilterClickedHandler);
        		b.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
        		b.setPadding( 7, 0, 7, 0 );
        		b.setTextColor( Color.WHITE );
        		b.setBackgroundColor(Color.TRANSPARENT);
        		b.setTag(-2);
				mDateLinearLayout.addView(b);
				
				do {
        			int date = c.getInt(indexDate);
        			String label = c.getString(indexLabel);
        			
        			b = new Button(this);
        			b.setText(label);
        			b.setOnClickListener(mDateFilterClickedHandler);
        			b.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
        			b.setPadding( 7, 0, 7, 0 );
            		b.setTextColor( Color.WHITE );
            		b.setBackgroundColor(Color.TRANSPARENT);
            		// The date is stored as an Integer tag; the click handler unboxes it and
            		// compares it with mDateFilter.
            		b.setTag(date);
        			mDateLinearLayout.addView(b);
 	   	        } while (c.moveToNext());
				
			}
			c.close();
        }



		// The list is queried again on every resume, so it reflects the database after returning
		// from another screen.
		Cursor c = db.getFavorites(mDateFilter, mSort, mNPStart, mNPInterval);
		startManagingCursor(c); // Hooks up the cursor to the activity lifecycle
		ListAdapter adapter = new FavoriteCursorAdapter(this, c);
		// Must run before setListAdapter, because afterwards getListAdapter would return the new
		// adapter and the old cursor would stay open.
		releaseListCursor();
		setListAdapter(adapter);

		db.close();
    }
    
    
    View.OnClickListener mDateFilterClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			try	{
				db.openDataBase();
			}
			catch(SQLException sqle)	{
				throw sqle;
			}

			// Every child of mDateLinearLayout carries an Integer tag. Tapping Now Playing, for
			// example, sets -2, and the loop below then highlights only that button.
			mDateFilter = ((Integer)(v.getTag())).intValue();
			
			
			// highlight the selected date button
			
			for(int i = 0; i < mDateLinearLayout.getChildCount(); i++) {
				Button tv = (Button)mDateLinearLayout.getChildAt(i);
				
				// Padding is set before the background changes; setBackgroundResource can replace
				// padding with the drawable's own.
				tv.setPadding( 7, 0, 7, 0 );
				
				if( ((Integer)(tv.getTag())).intValue() == mDateFilter) {
					tv.setBackgroundResource( R.drawable.c_filter_highlight );
				}
				else {
					// Resource 0 removes the highlight background.
					tv.setBackgroundResource( 0 );
				}
			}
			
	    	Cursor c = db.getFavorites(mDateFilter, mSort, mNPStart, mNPInterval);
			startManagingCursor(c); // Hooks up the cursor to the activity lifecycle
			ListAdapter adapter = new FavoriteCursorAdapter(v.getContext(), c);    		
			
			releaseListCursor();
			setListAdapter( adapter );

			db.close();
		}
	};
    
    
    View.OnClickListener mSortClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			
			try	{
				db.openDataBase();
			}
			catch(SQLException sqle)	{
				throw sqle;
			}
			
			ImageButton btnSort = (ImageButton)v;
			int showtime = ((Integer)(btnSort.getTag())).intValue();
			// Toggles the state: tag 1 becomes 2 with start-time order, and any other tag goes
			// back to 1 with SortID and name order.
			if (showtime == 1) {
				btnSort.setTag(2);
				btnSort.setImageResource(R.drawable.button_timeon);
				mSort = "e.StartDate, a.SortID";
			}
			else {
				btnSort.setTag(1);
				btnSort.setImageResource(R.drawable.button_timeoff);
				mSort = "a.SortID, a.Name";
			}

			Cursor c = db.getFavorites(mDateFilter, mSort, mNPStart, mNPInterval);
			startManagingCursor(c); // Hooks up the cursor to the activity lifecycle
			ListAdapter adapter = new FavoriteCursorAdapter(v.getContext(), c);    		
    		releaseListCursor();
    		setListAdapter( adapter );
			
    		db.close();
		}
	};
    
    
    View.OnClickListener mMapClickedHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(favorite.this, map.class);
			startActivity(intent);
		}
	};
    
    /** Stops managing and closes the list's cursor, which a new adapter is about to replace. */
    private void releaseListCursor() {
    	// Nothing is set on the first resume, so there is no cursor to release.
    	if (getListAdapter() != null) {
    		Cursor old = ((CursorAdapter) getListAdapter()).getCursor();
    		// The activity stops managing the cursor before closing it, so the lifecycle does not
    		// act on a closed cursor later.
    		stopManagingCursor(old);
    		old.close();
    	}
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
		// Writes the end time into the analytics row from onResume.
		db.updateAnalytic(mLogID, now);
		db.close();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The list row id is sent as the artist id, so the favorites query's row id has to
    	// identify the artist.
    	showArtist(id);
    }
    
    protected void showArtist(long ID)	{
   		Intent intent = new Intent(this, artist.class);
   		intent.putExtra("com.dradetia.hullabalou.artistid",ID);
		startActivity(intent);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) { 
	     CreateMenu(menu); 
	     return true; 
	  } 
	 
	
	private void CreateMenu(Menu menu) { 
	     MenuInflater inflater = getMenuInflater(); 
	     inflater.inflate(R.menu.options_menu, menu);      
	 }
	 
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		 switch (item.getItemId())	{
		 case R.id.mnu_lineup:
			 Intent intentLineup = new Intent(favorite.this, lineup.class);
			 startActivity(intentLineup);		
			 return true;
		 case R.id.mnu_news:
			 Intent intentNews = new Intent(favorite.this, news.class);
			 startActivity(intentNews);		
			 return true;
		case R.id.mnu_more:
			Intent intentMore = new Intent(favorite.this, more.class);
			startActivity(intentMore);		
			return true;
		 }
		 // Menu ids not handled above return false and are left to the framework.
		 return false; 
	 }
	
}
