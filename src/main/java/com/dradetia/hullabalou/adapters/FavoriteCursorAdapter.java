/*
 * Builds the rows of the favorites list from a cursor, showing each artist's name, venue and start
 * time, or a TBA label when no time is set. newView inflates a row, caches its views in a
 * FavoriteViewHolder stored as the row's tag, and gives the remove button a shared click listener.
 * bindView reads that tag, fills the views, and tags the button with a FavoriteHolder carrying the
 * context and the event and artist ids. A click on the button uses that holder to clear the
 * favorite in the database, log an analytic record, hide the row and start the favorite activity
 * again so the list is rebuilt.
 */
package com.dradetia.hullabalou.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.activities.favorite;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.holders.FavoriteHolder;
import com.dradetia.hullabalou.holders.FavoriteViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FavoriteCursorAdapter extends CursorAdapter {
	private SharedPreferences mSettings;
	
	public FavoriteCursorAdapter(Context context, Cursor c) {
		super(context, c);
		
		// The "settings" file supplies the TBA label and the display time zone.
		mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// The tag is set in newView; CursorAdapter calls newView before binding a fresh view, so
		// the cast always finds a holder.
		FavoriteViewHolder holder = (FavoriteViewHolder)view.getTag();
		
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		String venue = cursor.getString(cursor.getColumnIndex("Venue"));
		Long startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
		int eventID = cursor.getInt(cursor.getColumnIndex("EventID"));
		// CursorAdapter needs an "_id" column, and here that column carries the artist id.
		int artistID = cursor.getInt(cursor.getColumnIndex("_id"));
		
		// A new holder on every bind means a recycled view's button carries the ids of the row now
		// shown, not of the row it last showed.
		FavoriteHolder holderFav = new FavoriteHolder();
		holderFav.context = context;
		holderFav.eventID = eventID;
		holderFav.artistID = artistID;
		holder.favorite.setTag(holderFav);
		
		holder.name.setText(name );
		// An empty venue clears the text, so a recycled view does not show the previous row's venue.
		if((venue == null) || (venue.length() == 0)) {
			holder.venue.setText("");
		}else{
			holder.venue.setText(venue );
		}
		
		// A start date of 0 shows the TBA label from settings, or the tba string resource when
		// settings has none.
		if(startDate == 0) {
			holder.datetime.setText(mSettings.getString("TermTBA", context.getString(R.string.tba) ));
		}else{
			// start date is stored in seconds, Date expects millis
			Date sd = new Date(startDate * 1000);
			// Five E letters give the full day name, so a row reads like "Saturday - 7:30 PM" in
			// the zone chosen in settings.
			SimpleDateFormat formatter = new SimpleDateFormat("EEEEE - h:mm a");
			formatter.setTimeZone(TimeZone.getTimeZone(mSettings.getString("TimeZone","")));
			holder.datetime.setText(formatter.format(sd));			
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		LayoutInflater inflator = ((Activity)context).getLayoutInflater();
        View view = inflator.inflate(R.layout.favorite_list_item, null);
        view.setBackgroundResource(R.drawable.c_favback);
        
        final FavoriteViewHolder holder = new FavoriteViewHolder();
        holder.name = (TextView)view.findViewById(R.id.favorite_artistname );
        holder.datetime = (TextView)view.findViewById(R.id.favorite_datetime );
        holder.venue = (TextView)view.findViewById(R.id.favorite_venue);
        
        holder.favorite = (ImageButton)view.findViewById(R.id.favorite_remove);
        // A focusable button inside a list row would take focus from the row and block the list's
        // own item clicks.
        holder.favorite.setFocusable(false);  //for listview items
        
        holder.favorite.setOnClickListener(favorite_button_on_click_listener);
        
        view.setTag(holder);
        
        return(view);
	}
	
	/**
	 * The listener is static and keeps no state; everything it needs comes from the clicked
	 * button's tag and context.
	 */
	private static final OnClickListener favorite_button_on_click_listener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
			DatabaseHelper db = new DatabaseHelper(v.getContext());
			FavoriteHolder holder = (FavoriteHolder) v.getTag();
 		
 			try {
 	 			// An open failure is rethrown as SQLException out of onClick.
 	 			db.openDataBase();
 	 		}catch(SQLException sqle){
 	 			throw sqle;
 	 		}
 			
 			SharedPreferences settings = v.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	    	long now = new Date().getTime();
	    	
	    	// Setting the event's favorite value to 0 removes it from the favorites in the
	    	// database.
	    	db.updateFavorite(holder.eventID, 0);

	    	// The log entry holds the device id and MAC from settings, the current time as both
	    	// timestamps, the artist id as text and the code 8.
	    	db.insertAnalytic(settings.getString("DeviceID", ""), settings.getString("MAC", ""), now, now, String.valueOf(holder.artistID), 8 );
	    	
	    	// The button's parent must be a RelativeLayout; hiding it removes the row at once,
	    	// before the list is rebuilt.
	    	RelativeLayout rl = ((RelativeLayout)v.getParent());
	    	rl.setVisibility(View.GONE);

	    	//Refresh list since favorites has changed
			Intent intent = new Intent(holder.context,favorite.class);
			holder.context.startActivity(intent);
	    	
	    	// startActivity only queues the launch, so the database is closed right after it in
	    	// the same click.
	    	db.close();
	    }
	};
	
}
