/*
 * Builds lineup rows from a cursor: artist image, name, an info line made from two custom
 * attributes, venue, start time, and a favorite toggle button shown only when the row has an
 * event. newView inflates a row, caches its views in a LineUpViewHolder tag and attaches the
 * adapter's single click listener to the button. bindView fills the views and tags the button with
 * a FavoriteHolder holding the event id, artist id and current state. A click flips that state,
 * writes it to the database, logs an analytic record and stores the new value in mToggled.
 * bindView reads mToggled ahead of the cursor's Favorite column, so rows scrolled out and back
 * show the toggled state.
 */
package com.dradetia.hullabalou.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.holders.FavoriteHolder;
import com.dradetia.hullabalou.holders.LineUpViewHolder;
import com.dradetia.hullabalou.views.WebImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LineUpCursorAdapter extends CursorAdapter {
	private SharedPreferences mSettings;
	// Favorite states toggled on this list since its cursor was read, by event id; the cursor's
	// database is closed, so it cannot be requeried
	private SparseIntArray mToggled = new SparseIntArray();
	
	public LineUpCursorAdapter(Context context, Cursor c) {
		super(context, c);
		
		mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LineUpViewHolder holder = (LineUpViewHolder)view.getTag();
		
		int artistID = cursor.getInt(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("Name"));
        String custAttr1 = cursor.getString(cursor.getColumnIndex("CustomAtt1"));
        String custAttr2 = cursor.getString(cursor.getColumnIndex("CustomAtt2"));
        String venue = cursor.getString(cursor.getColumnIndex("Venue"));
        Long startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
        
        int eventIDCol = cursor.getColumnIndex("EventID");
        // Rows whose EventID is NULL get no button; VISIBLE is set again in the other branch
        // because a recycled view may have been hidden by an earlier row.
        if(cursor.isNull(eventIDCol)){
        	holder.favorite.setVisibility(View.GONE);
        }else{
        	holder.favorite.setVisibility(View.VISIBLE);
        	// The cursor's Favorite value is only the fallback: with event 42 read as 0 and later
        	// toggled on, mToggled holds 42 → 1 and the button shows remove.
        	int eventFav = mToggled.get(cursor.getInt(eventIDCol), cursor.getInt(cursor.getColumnIndex("Favorite")));

            int eventID = cursor.getInt(eventIDCol);
            FavoriteHolder holderFav = new FavoriteHolder();
        	// Only the value 1 counts as a favorite; any other value shows the add button.
        	if(eventFav == 1){
        		holder.favorite.setImageResource(R.drawable.button_remove);
        		holderFav.added = true;
        	}else{
        		holder.favorite.setImageResource(R.drawable.button_add);
            	holderFav.added = false;
        	}
        	
        	holderFav.eventID = eventID;
        	holderFav.artistID = artistID;
        	holder.favorite.setTag(holderFav);
        }
        
        // The item ID is set before loadImage, which takes the stored image, the value 1 and the
        // fallback URL.
        holder.image.setItemID(artistID);
        holder.image.loadImage(cursor.getString(cursor.getColumnIndex("Image")), 1, cursor.getString(cursor.getColumnIndex("ImageURL")) );
        
        holder.name.setText(name );
        
        // The info line joins the two attributes with " - " when both are present: "Rock" and
        // "Austin" give "Rock - Austin", only "Austin" gives "Austin", and neither gives an empty
        // line.
        StringBuilder sb = new StringBuilder();
        if((custAttr1 == null) || (custAttr1.length() == 0)) {
         	if((custAttr2 == null) || (custAttr2.length() == 0)) {
        	}else{
        		sb.append(custAttr2);
        	}
        }else{
        	sb.append(custAttr1);
        	if((custAttr2 == null) || (custAttr2.length() == 0)) {
        	}else{
        		sb.append(" - ");
        		sb.append(custAttr2);
        	}
        }
        holder.info.setText(sb.toString());
        
        // An empty venue clears the text, so a recycled view does not show the previous row's venue.
        if((venue == null) || (venue.length() == 0)) {
        	holder.venue.setText("");
        }else{
        	holder.venue.setText(venue );
        }
        
        // A start date of 0 shows the TBA label from settings, with the tba string resource as the
        // default.
        if(startDate == 0) {
        	holder.datetime.setText(mSettings.getString("TermTBA", context.getString(R.string.tba) ));
        }else{
	    	// start date is stored in seconds, Date expects millis
	    	Date sd = new Date(startDate * 1000);
	    	// Five E letters give the full day name, e.g. "Friday - 9:00 PM".
	    	SimpleDateFormat formatter = new SimpleDateFormat("EEEEE - h:mm a");
	    	formatter.setTimeZone(TimeZone.getTimeZone(mSettings.getString("TimeZone","")));
	    	
	    	holder.datetime.setText(formatter.format(sd));	
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The context must be an Activity, otherwise this cast fails.
		LayoutInflater inflator = ((Activity)context).getLayoutInflater();
        View view = inflator.inflate(R.layout.lineup_list_item, null);
        view.setBackgroundResource(R.drawable.c_cellback);

        final LineUpViewHolder holder = new LineUpViewHolder();
        holder.name = (TextView)view.findViewById(R.id.artistname);
        holder.info = (TextView)view.findViewById(R.id.info);
        holder.datetime = (TextView)view.findViewById(R.id.datetime);
        holder.venue = (TextView)view.findViewById(R.id.venue);
        
        holder.image = (WebImageView)view.findViewById(R.id.artistimage);
        
        holder.favorite = (ImageButton)view.findViewById(R.id.favorite);
        // A focusable button would take focus from the row and stop the list's own item clicks.
        holder.favorite.setFocusable(false);  //for listview items
        
        // Every row shares this one listener; which row was clicked is told only by the tag that
        // bindView set on the button.
        holder.favorite.setOnClickListener(favorite_button_on_click_listener);
        
        view.setTag(holder);
        
        return(view);
	}
	
	/**
	 * Shared by every row; the row's state lives in the FavoriteHolder tagged on the button, and
	 * the new state is kept so a row bound again from the cursor shows it.
	 */
	private final OnClickListener favorite_button_on_click_listener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
			DatabaseHelper db = new DatabaseHelper(v.getContext());
			// The tag is the FavoriteHolder set in bindView, so its added flag matches the image
			// the button shows.
			FavoriteHolder holder = (FavoriteHolder) v.getTag();

			try {
	 			db.openDataBase();
	 		}catch(SQLException sqle){
	 			throw sqle;
	 		}
			    	
	    	long now = new Date().getTime();
	    	

	    	SharedPreferences settings = v.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	    	
	    	// toggle the favorite state and log the matching analytic event
	    	if(holder.added){
	        	// Removing writes 0 for the event and logs code 8; the add branch writes 1 and
	        	// logs code 7.
	        	holder.added = false;
	        	
	        	((ImageButton)v).setImageResource(R.drawable.button_add);
	    		db.updateFavorite(holder.eventID, 0);
	        	
	        	db.insertAnalytic(settings.getString("DeviceID", ""), settings.getString("MAC", ""), now, now, String.valueOf(holder.artistID), 8 );
	    	}else{
	        	holder.added = true;
	        	
	        	((ImageButton)v).setImageResource(R.drawable.button_remove);
	    		db.updateFavorite(holder.eventID, 1);
	    		
	    		db.insertAnalytic(settings.getString("DeviceID", ""), settings.getString("MAC", ""), now, now, String.valueOf(holder.artistID), 7 );
	    	}
			
			db.close();
			// The holder is replaced on the next bind, so this entry is what keeps the new state;
			// 1 means added, 0 means removed.
			mToggled.put(holder.eventID, holder.added ? 1 : 0);
	    	
	    }
	};
	
}
