/*
 * Builds news rows showing each item's description and publication date. newView inflates the
 * layout and caches its two TextViews in a NewsViewHolder stored as the row's tag. bindView reads
 * that tag, sets the description and, when PubDate is non-zero, formats the date in the time zone
 * held in the "settings" preferences. The preferences are opened once in the constructor and read
 * on every bind.
 */
package com.dradetia.hullabalou.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.holders.NewsViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NewsCursorAdapter extends CursorAdapter {
	private SharedPreferences mSettings;
	
	public NewsCursorAdapter(Context context, Cursor c) {
		super(context, c);

		mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder comes from newView, which CursorAdapter calls before binding a fresh view.
		NewsViewHolder holder = (NewsViewHolder)view.getTag();
		
		Long pubDate = cursor.getLong(cursor.getColumnIndex("PubDate"));
        holder.description.setText(cursor.getString(cursor.getColumnIndex("Description")));
        
        // Zero means no date; the date text is then cleared, so a recycled view keeps no older
        // date.
        if(pubDate != 0){
        	// PubDate is used as milliseconds as it is; the other adapters multiply their
        	// StartDate by 1000 because theirs is in seconds.
        	Date pd = new Date(pubDate);
        	// HH is the 24-hour clock, as in the feed's own date form, and Z appends the zone
        	// offset, e.g. "+0000" under GMT.
        	SimpleDateFormat pformatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
        	// The zone is read again on each bind, so a change in settings shows on the next rows
        	// drawn.
        	pformatter.setTimeZone(TimeZone.getTimeZone(mSettings.getString("TimeZone","")));
        	holder.pubDate.setText(pformatter.format(pd));
        }else{
        	holder.pubDate.setText("");
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The context must be an Activity, otherwise this cast throws.
		LayoutInflater inflator = ((Activity)context).getLayoutInflater();
        View view = inflator.inflate(R.layout.news_list_item, null);
        view.setBackgroundResource(R.drawable.c_cellback);

        final NewsViewHolder holder = new NewsViewHolder();
        holder.description = (TextView)view.findViewById(R.id.description);
        holder.pubDate = (TextView)view.findViewById(R.id.pubDate);
           
        view.setTag(holder);
        
        return(view);
	}
	

}
