/*
 * Shows the detail screen for one artist whose ID arrives as a long intent extra. onResume reads
 * that artist's single row from DatabaseHelper and fills the name, image, custom attributes, notes
 * and description, venue, time and favorite state. It also stores the ID, venue, name and an
 * analytic log ID in fields that the click handlers and onPause read later, so those handlers
 * depend on onResume having run first. Every handler and lifecycle step opens the database,
 * records an analytic row tagged with the "DeviceID" and "MAC" preferences, and closes the
 * database again, so it is held open only within one callback. Media link buttons are built once
 * per activity instance from nine Media columns, in a horizontal row when fewer than six links
 * exist and in a vertical layout otherwise.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.holders.FavoriteHolder;
import com.dradetia.hullabalou.holders.MediaHolder;
import com.dradetia.hullabalou.util.ErrorReporter;
import com.dradetia.hullabalou.views.WebImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 
 * Artist Detail Class
 *
 */
public class artist extends Activity {
    /**
     * Created once in onCreate and reused; each callback below opens it before use and closes it
     * before returning.
     */
    private DatabaseHelper db;
    /**
     * Private "settings" preferences; they supply the device ID and MAC strings written with every
     * analytic row, plus the TermVenue, TermTBA and TimeZone values used for display.
     */
    private SharedPreferences mSettings;
    /**
     * Set in onResume from the intent extra; the click handlers use it as the analytic label, and
     * the notes handler forwards it.
     */
    private long mArtistID;
    /**
     * Read from the Venue column in onResume and forwarded as the stage name extra by the photo
     * and social handlers.
     */
    private String mVenue;
    /**
     * Read from the Name column in onResume and forwarded as the artist name extra by the photo
     * and social handlers.
     */
    private String mArtist;
    /**
     * Row ID returned by insertAnalytic in onResume; onPause hands it back to updateAnalytic so
     * the pause time is paired with the same row.
     */
    private int mLogID;
    
    /**
     * Horizontal container for media buttons; its child count, together with the vertical one's,
     * tells onResume whether the buttons already exist.
     */
    private LinearLayout mbuttonHLayout;
    /**
     * Vertical container used instead of the horizontal one when six or more media links exist.
     */
    private LinearLayout mbuttonVLayout;
    
    /**
     * Handles taps on the generated media buttons. The MediaHolder tag set in SetupMediaButtons
     * carries the link and a type of 1 to 9 matching the MediaN column it came from. Type 1 opens
     * the link through ACTION_VIEW, so the system picks the app; types 2 to 9 open the web
     * activity with the link as an extra. Every type records analytic code 6 labelled with the
     * button's title resource, for example "<media2 title> - 42" for artist 42.
     */
    View.OnClickListener mMediaClickedHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is only ever a MediaHolder because this listener is attached solely to
			// buttons built in SetupMediaButtons.
			MediaHolder holderMedia = (MediaHolder) v.getTag();
			Context context = v.getContext();
	        Intent intent = null;
			
	        // Open Database
	        try { 
	            // The catch below rethrows unchanged, so a failed open ends the click before
	            // anything is logged or started.
	            db.openDataBase(); 
	        } catch (SQLException sqle){ 
	            throw sqle;
	        }
	        
	        // Log data
	        long journeyDate = new Date().getTime();
	        
			// based on the media type clicked, create a new intent to handle external actions
			switch (holderMedia.mediaType) {
				case 1:
			        // Only this type leaves the app's own screens; the URL string is parsed as is
			        // into the view intent.
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media1_title) + " - " + mArtistID, 6);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(holderMedia.url));
					break;
				case 2:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media2_title) + " - " + mArtistID, 6);
					// Types 2 to 9 all share this path: an explicit intent to the web activity
					// with the link under the "com.dradetia.hullabalou.url" key.
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
				case 3:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media3_title) + " - " + mArtistID, 6);
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
				case 4:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media4_title) + " - " + mArtistID, 6);
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
				case 5:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media5_title) + " - " + mArtistID, 6);
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
				case 6:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media6_title) + " - " + mArtistID, 6);
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
				case 7:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media7_title) + " - " + mArtistID, 6);
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
				case 8:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media8_title) + " - " + mArtistID, 6);
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
				case 9:
			        db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, context.getString(R.string.media9_title) + " - " + mArtistID, 6);
					intent = new Intent(artist.this, web.class);
					intent.putExtra("com.dradetia.hullabalou.url", holderMedia.url);
					break;
			}

			// we appear to have a new intent, send it off to be handled
			if (intent != null)
				startActivity(intent);
	        
	        // Close the database
	        db.close();
		}
    };

    /**
     * Toggles the favorite state of the artist's event. The FavoriteHolder tag exists only when
     * onResume found an EventID; otherwise the button is hidden and cannot be tapped. The holder's
     * added flag is flipped on the tag itself, so the next tap sees the new state without
     * re-reading the database.
     */
    View.OnClickListener mFavClickedHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Holder attached in onResume; it carries the event ID and whether the event is
			// currently a favorite.
			FavoriteHolder holder = (FavoriteHolder) v.getTag();
            
            // Open Database
            try { 
                db.openDataBase(); 
            } catch (SQLException sqle){ 
                throw sqle;
            }
            long journeyDate = new Date().getTime();
            
			// added true means the event is a favorite and the button shows the remove icon, so
			// this tap removes it: 0 is written and analytic code 8 is logged.
			if (holder.added) {
				holder.added = false;
				((ImageButton) v).setImageResource(R.drawable.button_add);
	            // update favorite state
	            db.updateFavorite(holder.eventID, 0);
	            db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, String.valueOf(mArtistID), 8);
			} else {
				// Not yet a favorite: the flag, icon and stored value switch to the added state
				// (1), and analytic code 7 is logged.
				holder.added = true;
				((ImageButton) v).setImageResource(R.drawable.button_remove);
	            // update favorite state
	            db.updateFavorite(holder.eventID, 1);
	            db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, String.valueOf(mArtistID), 7);
			}
			
            // Close the database
            db.close();
		}
    };
    
    /**
     * Logs analytic code 9 for this artist, closes the database, then opens the photos screen with
     * the artist name and venue read during onResume.
     */
    View.OnClickListener mPhotoClickedHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Open Database
            try { 
                db.openDataBase(); 
            } catch (SQLException sqle){ 
                throw sqle;
            }
            long journeyDate = new Date().getTime();
            
            // The label is only the artist ID, e.g. "42", unlike the media handler, which prefixes
            // a title.
            db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, String.valueOf(mArtistID), 9);
            
            // Close the database
            db.close();

		    // launch artist photo page
            Intent intent = new Intent(artist.this, photos.class);
            // Name and venue come from fields filled in onResume, so they reflect the last row
            // that was loaded.
            intent.putExtra("com.dradetia.hullabalou.artistname", mArtist);
            intent.putExtra("com.dradetia.hullabalou.stagename", mVenue);
            startActivity(intent);
		}
    };
    
    /**
     * Logs analytic code 10, then opens the social screen with the same artist name and venue
     * extras as the photo handler.
     */
    View.OnClickListener mSocialClickedHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Open Database
            try { 
                db.openDataBase(); 
            } catch (SQLException sqle){ 
                throw sqle;
            }
            long journeyDate = new Date().getTime();
            
            // The database is closed before the new screen starts, so nothing stays open across
            // the transition.
            db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, String.valueOf(mArtistID), 10);
            
            // Close the database
            db.close();
		    
            // launch artist social page
            Intent intent = new Intent(artist.this, social.class);
            intent.putExtra("com.dradetia.hullabalou.artistname", mArtist);
            intent.putExtra("com.dradetia.hullabalou.stagename", mVenue);
            startActivity(intent);
		}
    };
    
    /**
     * Logs analytic code 11, then opens the notes screen with the artist ID as a long extra under
     * the same key this activity reads its ID from.
     */
    View.OnClickListener mNotesClickedHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // Open Database
            try { 
                db.openDataBase(); 
            } catch (SQLException sqle){ 
                throw sqle;
            }
            long journeyDate = new Date().getTime();
            
            db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, journeyDate, String.valueOf(mArtistID), 11);
            
            // Close the database
            db.close();
            
		    // launch artist notes page
            Intent intent = new Intent(artist.this, notes.class);
            // Passed as a long, matching how onResume reads it with getLong.
            intent.putExtra("com.dradetia.hullabalou.artistid", mArtistID);
            startActivity(intent);
		}
    };
    
    /**
     * Performs setup that stays the same across resumes: the layout, the crash reporter, the
     * database helper, the two media containers, the preferences and the listeners of the three
     * fixed buttons. Row data is loaded in onResume instead, so notes and favorite state are
     * re-read whenever the screen returns to the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artist);
        
        // init crash handler
        ErrorReporter reporter = ErrorReporter.getInstance();
        // Initialised with this activity before any database work, so later failures in this
        // screen go through the reporter.
        reporter.Init(this);
        
        // Instantiate Database
        db = new DatabaseHelper(this);
        
        // Both containers are kept in fields because SetupMediaButtons fills one and hides the
        // other, and onResume checks their child counts.
        mbuttonHLayout = (LinearLayout) findViewById(R.id.artist_detail_h_media_buttons);
        mbuttonVLayout = (LinearLayout) findViewById(R.id.artist_detail_v_media_buttons);
        // Load user preferences
        mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        
        // The photo, social and notes buttons get fixed listeners here; the favorite button is
        // wired in onResume because its visibility depends on the row.
        ImageButton btnPhoto = (ImageButton) findViewById(R.id.artist_detail_photo);
        btnPhoto.setOnClickListener(mPhotoClickedHandler);
        
        ImageButton btnSocial = (ImageButton) findViewById(R.id.artist_detail_social);
        btnSocial.setOnClickListener(mSocialClickedHandler);
        
        ImageButton btnNotes = (ImageButton) findViewById(R.id.artist_detail_notes);
        btnNotes.setOnClickListener(mNotesClickedHandler);
    }
    
    /**
     * Loads the artist row and fills every view. It stores the ID, venue, name and analytic row ID
     * in fields for later handlers. It closes the cursor and then the database before returning.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	Context context = getApplicationContext();
    	Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 when the key is absent.
        long artistID = extras.getLong("com.dradetia.hullabalou.artistid");
    	mArtistID = artistID;
        
        // Open Database
        try { 
            // Rethrown unchanged, so a failed open stops the screen from loading.
            db.openDataBase(); 
        } catch (SQLException sqle){ 
            throw sqle;
        }
        
        // log analytic
        long journeyDate = new Date().getTime();
        // Uses the five-argument overload, which returns the new row's ID; keeping it lets onPause
        // update this same row.
        mLogID = db.insertAnalytic(mSettings.getString("DeviceID", ""), mSettings.getString("MAC", ""), journeyDate, String.valueOf(artistID), 12);
        
        // All column values are read from this cursor before it is closed near the end of the
        // method.
        Cursor c = db.getArtist(artistID);
        
        // The index is kept because it serves both the null test and the later getInt.
        int colEventID = c.getColumnIndex("EventID");
        String customAttr1 = c.getString(c.getColumnIndex("CustomAtt1"));
        String customAttr2 = c.getString(c.getColumnIndex("CustomAtt2"));
        // StartDate and EndDate are treated as seconds, since they are multiplied by 1000 before
        // building Dates; 0 means no time.
        Long startDate = c.getLong(c.getColumnIndex("StartDate"));
        Long endDate = c.getLong(c.getColumnIndex("EndDate"));
        mVenue = c.getString(c.getColumnIndex("Venue"));
        
        // The listener is attached on every resume, but the tag is set only when the row has an
        // event, so the handler never runs without a holder.
        ImageButton btnFav = (ImageButton) findViewById(R.id.artist_detail_favorite);
        btnFav.setOnClickListener(mFavClickedHandler);
        
        // A null EventID means there is nothing to favorite, so the button is removed from the
        // layout.
        if (c.isNull(colEventID)) {
        	btnFav.setVisibility(View.GONE);
        } else {
        	// sets favorited state
        	int eventFavorite = c.getInt(c.getColumnIndex("Favorite"));
        	int eventID = c.getInt(colEventID);
        	
        	FavoriteHolder holderFav = new FavoriteHolder();
        	        	
        	// Only the value 1 counts as a favorite; any other stored value shows the add icon and
        	// clears the flag.
        	if (eventFavorite == 1) {
        		btnFav.setImageResource(R.drawable.button_remove);
        		holderFav.added = true;
        	} else {
        		btnFav.setImageResource(R.drawable.button_add);
        		holderFav.added = false;
        	}
        	holderFav.eventID = eventID;
        	// The handler reads and updates this holder in place on each tap.
        	btnFav.setTag(holderFav);
        }
        
        // Set artist name
        mArtist = c.getString(c.getColumnIndex("Name"));
        // mArtist is set before the name is shown, so the photo and social handlers forward the
        // same text.
        TextView artistName = (TextView) findViewById(R.id.artist_detail_name);
        artistName.setText(mArtist);
        
        // set artist image
        WebImageView artistImage = (WebImageView) findViewById(R.id.artist_detail_image);
        // The item ID is set before loadImage is called, passing the Image and ImageURL columns
        // with the argument 1.
        artistImage.setItemID(artistID);
        artistImage.loadImage(c.getString(c.getColumnIndex("Image")), 1, c.getString(c.getColumnIndex("ImageURL")));
        
        // join the custom attributes
        StringBuilder sbArtistInfo = new StringBuilder();
        
        // Joins the two attributes with " - " only when both are non-empty: "Rock" and "UK" give
        // "Rock - UK", only "UK" gives "UK", and neither gives an empty line.
        if (customAttr1 != null && customAttr1.length() != 0) {
        	sbArtistInfo.append(customAttr1);
        	if (customAttr2 != null && customAttr2.length() != 0) {
        		sbArtistInfo.append(" - ");
        		sbArtistInfo.append(customAttr2);
        	}
        } else {
        	if (customAttr2 != null && customAttr2.length() != 0) {
        		sbArtistInfo.append(customAttr2);
        	}
        }
        
        // display the custom attributes
        TextView artistInfo = (TextView) findViewById(R.id.artist_detail_info);
        artistInfo.setText(sbArtistInfo.toString());
        
        // set description
        TextView artistDesc = (TextView) findViewById(R.id.artist_detail_desc);
        String notes = c.getString(c.getColumnIndex("Notes"));
        StringBuilder description = new StringBuilder();
        // Non-empty notes are shown above the description, framed by a dashed header and footer
        // line; empty or null notes add nothing.
        if (notes != null && !notes.equalsIgnoreCase("")) {
            description.append("notes - - - - - - - - - - - - - - -\n");
            description.append(notes);
            description.append("\n- - - - - - - - - - - - - - - - - - -\n");
        }
        // Each run of five spaces becomes a blank line, so "Intro     Tour" displays as "Intro",
        // an empty line, then "Tour".
        description.append(c.getString(c.getColumnIndex("Description")).replace("     ", "\n\n"));
        artistDesc.setText(description.toString());
        
        // Don't reinitialize the links if we've already done it
        if (mbuttonHLayout.getChildCount() == 0 && mbuttonVLayout.getChildCount() == 0) {
	        // this returns the count of media items available
	        int mediaCount = SetupMediaButtons(c);
	        // This top padding of 50 is added only inside the build-once branch, so repeated
	        // resumes do not keep pushing the description down.
	        if (mediaCount < 6) {
	        	// this shifts the description down into the free space
	        	artistDesc.setPadding(artistDesc.getPaddingLeft(), artistDesc.getPaddingTop()+50, artistDesc.getPaddingRight(), artistDesc.getPaddingBottom());
	        }
        }
        
       	// Show stage name if there is one
       	if (mVenue != null && mVenue.length() != 0) {
       		// The label is the venue plus the TermVenue preference, falling back to the
       		// R.string.venue resource; an empty venue leaves the view's layout text untouched.
       		TextView artistVenue = (TextView) findViewById(R.id.artist_detail_venue);
       		artistVenue.setText(mVenue + " " + mSettings.getString("TermVenue", context.getString(R.string.venue)));
       	}
       	
        // show start date and time
        TextView artistDate = (TextView) findViewById(R.id.artist_detail_date);
        
        // A zero start time shows the TermTBA preference, or the R.string.tba resource when that
        // preference is absent.
        if (startDate == 0) {
        	artistDate.setText(mSettings.getString("TermTBA", context.getString(R.string.tba)));
        } else {
			// Both formatters use this ID; TimeZone.getTimeZone returns GMT for any ID it does not
			// recognise.
			String timeZone = mSettings.getString("TimeZone", "");
	
			// Seconds to milliseconds: a stored 1,000 becomes 1,000,000 ms.
			Date sd = new Date(startDate * 1000);
			// Four or more E letters give the full weekday name, so a start time formats like
			// "Friday - 8:30 PM".
			SimpleDateFormat sdFormatter = new SimpleDateFormat("EEEEE - h:mm a");
			sdFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			
			if (endDate != 0) {
				Date ed = new Date(endDate * 1000);
				SimpleDateFormat edFormatter = new SimpleDateFormat(" - h:mm a");
				edFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
				
				// With an end time the two parts join, for example "Friday - 8:30 PM - 10:00 PM".
				artistDate.setText(sdFormatter.format(sd) + edFormatter.format(ed));
			} else {
				artistDate.setText(sdFormatter.format(sd));
			}
        }
        
        // The cursor is closed before the database, after every column has been read.
        c.close(); 
        
        // Close Database
        db.close();
    }
    
    /**
     * Opens the database and passes the current time along with the row ID saved in onResume to
     * updateAnalytic, then closes the database. This pairs each visit's analytic row with the
     * moment the screen left the foreground.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
        // Open Database
        try { 
            // Rethrown unchanged, so the analytic update is skipped if the open fails.
            db.openDataBase(); 
        } catch (SQLException sqle){ 
            throw sqle;
        }
        long journeyDate = new Date().getTime();
        
    	// update analytic
    	db.updateAnalytic(mLogID, journeyDate);
    	
        // Close the database
        db.close();
    }
    
	/**
	 * Initializes the Artist link buttons, as well as determines the number of links available
	 * 
	 * @param c originating cursor
	 * @return number of links avaialble
	 */
    private int SetupMediaButtons(Cursor c) {
    	// initialize the data columns for the media items
    	int colMedia1 = c.getColumnIndex("Media1");
        // Columns are looked up by name, Media1 to Media9; the column number later becomes the
        // MediaHolder type the click handler switches on.
        int colMedia2 = c.getColumnIndex("Media2");
        int colMedia3 = c.getColumnIndex("Media3");
        int colMedia4 = c.getColumnIndex("Media4");
        int colMedia5 = c.getColumnIndex("Media5");
        int colMedia6 = c.getColumnIndex("Media6");
        int colMedia7 = c.getColumnIndex("Media7");
        int colMedia8 = c.getColumnIndex("Media8");
        int colMedia9 = c.getColumnIndex("Media9");
        
        // initialize the media strings
    	String media1 = c.getString(colMedia1);
        // Each value is the link for one media slot; an empty string means the slot has no link.
        String media2 = c.getString(colMedia2);
        String media3 = c.getString(colMedia3);
        String media4 = c.getString(colMedia4);
        String media5 = c.getString(colMedia5);
        String media6 = c.getString(colMedia6);
        String media7 = c.getString(colMedia7);
        String media8 = c.getString(colMedia8);
        String media9 = c.getString(colMedia9);
        
        // initialize the media count variable
        int mediaCount = 0;
        
        // count the number of media items with available links
        if (media1.length() != 0)
        	mediaCount++;
        // The count decides the layout before any button is made; with links in Media1, Media3 and
        // Media7 it ends at 3.
        if (media2.length() != 0)
        	mediaCount++;
        if (media3.length() != 0)
        	mediaCount++;
        if (media4.length() != 0)
        	mediaCount++;
        if (media5.length() != 0)
        	mediaCount++;
        if (media6.length() != 0)
        	mediaCount++;
        if (media7.length() != 0)
        	mediaCount++;
        if (media8.length() != 0)
        	mediaCount++;
        if (media9.length() != 0)
        	mediaCount++;
        
        // based on the media link count, choose the horizontal view or vertical view, depending on if there's space available
        Button mediaBtn;
        // Fewer than six links fit in the horizontal row, and the vertical layout is set to GONE
        // so it takes no space. With six or more the buttons go into the vertical layout and the
        // horizontal one is made INVISIBLE, which still keeps its space. Buttons are added in
        // column order, so the example with links 1, 3 and 7 gives three horizontal buttons of
        // types 1, 3 and 7.
        if (mediaCount < 6) {
	        // Hide the vertical layout
	    	mbuttonVLayout.setVisibility(View.GONE);
	        
	    	// create the required buttons for the available media items
	        if (media1.length() != 0) {
		        // Every button has the same fixed pixel size, background, white 11sp text and zero
		        // padding; only the title, link and type differ.
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media1_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media1;
		        // The type must match the column number, because the click handler picks the title
		        // and destination from it.
		        holderMedia.mediaType = 1;
		        mediaBtn.setTag(holderMedia);
		        // All buttons share one listener, which tells them apart only through the
		        // MediaHolder tag.
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        // Children added here make the child count nonzero, so later resumes skip
		        // rebuilding.
		        mbuttonHLayout.addView(mediaBtn);
	        }
	        
	        if (media2.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media2_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media2;
		        holderMedia.mediaType = 2;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
	        
	        if (media3.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media3_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media3;
		        holderMedia.mediaType = 3;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
	    
	        if (media4.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media4_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media4;
		        holderMedia.mediaType = 4;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
	        
	        if (media5.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media5_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media5;
		        holderMedia.mediaType = 5;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
	        
	        if (media6.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media6_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media6;
		        holderMedia.mediaType = 6;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
	        
	        if (media7.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media7_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media7;
		        holderMedia.mediaType = 7;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
	        
	        if (media8.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media8_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media8;
		        holderMedia.mediaType = 8;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
	        
	        if (media9.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media9_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media9;
		        holderMedia.mediaType = 9;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonHLayout.addView(mediaBtn);
	        }
        }
        else {
        	// Hide the horizontal layout
        	mbuttonHLayout.setVisibility(View.INVISIBLE);
        	
	    	// create the required buttons for the available media items
        	if (media1.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media1_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media1;
		        holderMedia.mediaType = 1;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        // Any button added here also prevents a rebuild on later resumes, through the same
		        // child count check.
		        mbuttonVLayout.addView(mediaBtn);
	        }
	    
	        if (media2.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media2_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media2;
		        holderMedia.mediaType = 2;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
	        
	        if (media3.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media3_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media3;
		        holderMedia.mediaType = 3;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
	        
	        if (media4.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media4_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media4;
		        holderMedia.mediaType = 4;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
	        
	        if (media5.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media5_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media5;
		        holderMedia.mediaType = 5;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
	        
	        if (media6.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media6_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media6;
		        holderMedia.mediaType = 6;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
	        
	        if (media7.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media7_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media7;
		        holderMedia.mediaType = 7;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
	        
	        if (media8.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media8_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media8;
		        holderMedia.mediaType = 8;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
	        
	        // The last slot; its type of 9 reaches case 9 of the click handler, which opens the
	        // web activity.
	        if (media9.length() != 0) {
		        mediaBtn = new Button(this);
		        mediaBtn.setLayoutParams(new ViewGroup.LayoutParams(63, 50));
		        mediaBtn.setBackgroundResource(R.drawable.c_button_media);
		        mediaBtn.setTextColor(Color.WHITE);
		        mediaBtn.setText(R.string.media9_title);
		        mediaBtn.setTextSize(11f);
		        mediaBtn.setPadding(0, 0, 0, 0);
		        MediaHolder holderMedia = new MediaHolder();
		        holderMedia.url = media9;
		        holderMedia.mediaType = 9;
		        mediaBtn.setTag(holderMedia);
		        mediaBtn.setOnClickListener(mMediaClickedHandler);
		        mbuttonVLayout.addView(mediaBtn);
	        }
        }
        // onResume compares this count with 6 to decide on the extra description padding, using
        // the same threshold as the layout choice above.
        return mediaCount;
    }
}
