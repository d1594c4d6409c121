/*
 * Copies a prebuilt SQLite database from the app assets into the app's database directory on first
 * use, then serves the reads and writes for artists, events, venues, days, stories, settings and
 * analytics through one shared handle. createDataBase must run before openDataBase, and
 * openDataBase must run before any query or update method, because those methods all use the db
 * field. Queries return raw Cursors that the caller has to close. Analytics rows move from
 * insertAnalytic through updateAnalytic and getAnalytics to deleteAnalytics.
 */
package com.dradetia.hullabalou.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Passed to the superclass and written into the copied file's user_version by versionDataBase.
   */
  public static final int DB_VERSION = 2;
  private static final String DB_NAME = "data.sql";
  /**
   * Directory that holds the database file, ending in a slash so that DB_PATH + DB_NAME forms the
   * full file path.
   */
  private final String DB_PATH;
 
  private final Context context;
  /**
   * Shared handle set by openDataBase; every query and update method dereferences it, so it is
   * null until openDataBase runs.
   */
  private SQLiteDatabase db;
  
  public DatabaseHelper(Context ctx)    {
 
    super(ctx, DB_NAME, null, DB_VERSION);
    this.context = ctx;
    // getDatabasePath gives the full file path, and only its parent directory is kept.
    DB_PATH = ctx.getDatabasePath(DB_NAME).getParent() + "/";
  }
  
  public void setVersion(int version)    {  	  
	  String myPath = DB_PATH + DB_NAME;
	  
	  // Reuses the shared handle when it is open; otherwise it opens, uses and closes a temporary
	  // read-write handle, leaving db on a closed handle that later isOpen checks detect.
	  if (db == null || !db.isOpen())
	  {
	      db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	      db.setVersion(version);
	      db.close();
	  }else 
	      db.setVersion(version);
  }
  
  public int getVersion()    {  	  
	  int version = 0;
	  String myPath = DB_PATH + DB_NAME;
	  
	  // Same open-or-reuse pattern as setVersion, but opened read-only because the stored version
	  // is only read.
	  if (db == null || !db.isOpen())
	  {
	      db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	      version = db.getVersion();
	      db.close();
	  }else 
		  version = db.getVersion();
	  
	  return version;
  }
  
  public void createDataBase() throws IOException {
	     
	  // A missing or unopenable file means the asset has not been copied yet; an existing file is
	  // left untouched, so a changed asset is not reapplied here.
	  boolean dbExist = checkDataBase();
	  
	     if(!dbExist){
	         
	    	 //By calling this method and empty database will be created into the default system path
               //of your application so we are gonna be able to overwrite that database with our database.
	        	 this.getReadableDatabase();

	        	// The helper's empty onCreate leaves a blank file, which copyDataBase overwrites
	        	// with the asset; versionDataBase then stamps DB_VERSION over whatever version the
	        	// asset carried.
	        	try {
	    			copyDataBase();
	    			versionDataBase();
	        	} catch (IOException e) {
	        		// The IOException is rethrown as an Error, so callers that catch only
	        		// exceptions will not intercept a failed copy.
	        		throw new Error("Error copying database");
	        	}
	    }
  	}
  
  /**
   * Opens the file read-only only to probe whether it exists; an SQLiteException counts as no
   * database, and the probe handle is closed before returning.
   */
  private boolean checkDataBase(){
    SQLiteDatabase checkDB = null;
    try{
        String myPath = DB_PATH + DB_NAME;
        checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }catch(SQLiteException e){
    	
    }
    
    if(checkDB != null)
        checkDB.close();
 
    return checkDB != null;
}
  
  /**
   * Stamps DB_VERSION onto the copied file; if the file cannot be opened, the version is left
   * unset and nothing is reported.
   */
  private void versionDataBase() {
	    SQLiteDatabase checkDB = null;
	    try{
	        String myPath = DB_PATH + DB_NAME;
	        checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    }catch(SQLiteException e){
	   	
	    }
	    
	    if(checkDB != null) {
	    	checkDB.setVersion(DB_VERSION);
	    	checkDB.close();
	    }
  }
  
    /**
     * Streams the asset of the same name over DB_PATH + DB_NAME in 1024-byte chunks, e.g. a
     * 2500-byte asset takes reads of 1024, 1024 and 452 before read returns -1 and the loop ends.
     */
    private void copyDataBase() throws IOException {
 
    //Open your local db as the input stream
    InputStream myInput = context.getAssets().open(DB_NAME);
 
    // Path to the just created empty db
    String outFileName = DB_PATH + DB_NAME;
 
    //Open the empty db as the output stream
    OutputStream myOutput = new FileOutputStream(outFileName);
 
    //transfer bytes from the inputfile to the outputfile
    byte[] buffer = new byte[1024];
    int length;
    while ((length = (myInput.read(buffer)))>0){
    	myOutput.write(buffer, 0, length);
    }
 
    //Close the streams
    myOutput.flush();
    myOutput.close();
    myInput.close();
 
    }
 
  public void openDataBase() throws SQLException {
	  String myPath = DB_PATH + DB_NAME;
      // Assigns a new read-write handle to db without closing any earlier one; throws SQLException
      // if the file is absent, so createDataBase has to run first.
      db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
  }
 
	@Override
	public synchronized void close() {
		// Closes the handle from openDataBase as well as any handle the superclass opened through
		// getReadableDatabase.
		if (db != null)
			db.close();
		super.close();
	}
	
	/**
	 * The schema and data come from the copied asset, so nothing is built here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Empty, so raising DB_VERSION performs no migration by itself.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Stores a finished analytic with both start and end times; its _id is one past the current
	 * maximum instead of being assigned by SQLite.
	 */
	public void insertAnalytic(String UniqueID, String MACAddress, long startDate, long endDate, String description, int type) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", getNextAnalyticID());
		initialValues.put("UniqueID", UniqueID);
		initialValues.put("MAC", MACAddress);
		initialValues.put("StartTime", startDate);
		initialValues.put("EndTime", endDate);
		initialValues.put("Description", description);
		initialValues.put("Type", type);
		
		db.insert("Analytics", null, initialValues);
	}
	
	/**
	 * Stores an open analytic with no EndTime and returns its _id so the caller can close it later
	 * with updateAnalytic(id, endTime); until then getAnalytics neither flags nor returns it.
	 */
	public int insertAnalytic(String UniqueID, String MACAddress, long startDate, String description, int type) {
		int nextID = getNextAnalyticID();
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", nextID);
		initialValues.put("UniqueID", UniqueID);
		initialValues.put("MAC", MACAddress);
		initialValues.put("StartTime", startDate);
		initialValues.put("Description", description);
		initialValues.put("Type", type);
		
		db.insert("Analytics", null, initialValues);
		
		return nextID;
	}
	
	/**
	 * Inserts a story only when no row has the same Source and PubDate, so fetching a feed again
	 * does not duplicate stories; a null source is stored and matched as an empty string.
	 */
	public void insertStory(Story story) {
        String source = story.getSource();
        long pubDate = story.getPubDate();
        
		// - - - - - Check
        Cursor c = db.rawQuery("SELECT PubDate" +
      		  " FROM Stories" +
      		  " WHERE Source = ? AND PubDate = "+pubDate, new String[] { source == null ? "" : source });
		
		// moveToFirst is false exactly when no matching row exists.
		if (!c.moveToFirst()) {
			ContentValues values = new ContentValues();
			
			values.put("Title", story.getTitle());
			values.put("Description", story.getDescription());
			values.put("Link", story.getLink());
			values.put("PubDate", story.getPubDate());
			values.put("Source", source == null ? "" : source);
			
			db.insert("Stories", null, values);
		}
		
		c.close();		
	}
	
	/**
	 * Removes only the rows that getAnalytics flagged, and returns true when at least one was
	 * deleted.
	 */
	public boolean deleteAnalytics() {
		return db.delete("Analytics", "processed = 1", null) > 0;
	}
		
	//Events database calls
    public Cursor getArtists(int venue, long day, 
    		String order, int npStart, int npInterval) throws SQLException {

    	// Joins active artists and events to their venues; venue -2 keeps only special events, -1
    	// applies no venue filter, and any other value matches that VenueID. The order string
    	// becomes the ORDER BY clause as given.
    	StringBuilder sb = new StringBuilder();
    	sb.append("SELECT a.ArtistID AS _id, a.Name, a.CustomAtt1, ");
    	sb.append("a.CustomAtt2, a.Image, a.ImageURL, e.EventID, e.StartDate, e.Favorite, ");
    	sb.append("v.Name AS Venue FROM Artists a "); 
    	sb.append("JOIN Events e ON a.ArtistID = e.ArtistID ");
    	sb.append("JOIN Venues v ON e.VenueID = v.VenueID ");
    	sb.append("WHERE a.Active = 1 AND e.Active = 1 ");
    	if (venue == -2)
    		sb.append("AND e.Special = 1 ");
    	else if (venue != -1)
    		sb.append("AND v.VenueID = " + venue + " ");
    	// day -2 picks a window around now in epoch seconds, e.g. now 1,000,000 with npStart 600
    	// and npInterval 3600 covers 999,400 to 1,003,600 inclusive; -1 applies no date filter;
    	// any other value is a day start in seconds and covers day up to day + 86400.
    	if (day == -2){
    		Date date = new Date();
    		sb.append("AND e.StartDate >= " + ((date.getTime() / 1000) - npStart) + " ");	    		
    		sb.append("AND e.StartDate <= " + ((date.getTime() / 1000) + npInterval) + " ");
    	}
    	else if (day != -1)
    		sb.append("AND e.StartDate >= " + day + " " +
    				"AND e.StartDate < " + (day + 86400) + " ");
    	sb.append("ORDER BY " + order);    	

    	return db.rawQuery(sb.toString(), null);
    }

    public Cursor getFavorites(long day, 
    		String order, int npStart, int npInterval) throws SQLException {
    	
    	// Uses the same date filtering as getArtists, limited to events marked Favorite = 1, with
    	// no Active or venue filter.
    	StringBuilder sb = new StringBuilder();
    	sb.append("SELECT a.ArtistID AS _id, a.Name, ");
    	sb.append("e.EventID, e.StartDate, ");
    	sb.append("v.Name AS Venue FROM Artists a ");    	
    	sb.append("LEFT OUTER JOIN Events e ON a.ArtistID = e.ArtistID "); 
    	sb.append("LEFT OUTER JOIN Venues v ON e.VenueID = v.VenueID ");
    	sb.append("WHERE e.Favorite = 1 ");
		if (day == -2){
			Date date = new Date();
			sb.append("AND e.StartDate >= " + ((date.getTime() / 1000) - npStart) + " ");	    		
			sb.append("AND e.StartDate <= " + ((date.getTime() / 1000) + npInterval) + " ");
		}
		else if (day != -1)
			sb.append("AND e.StartDate >= " + day + " " +
					"AND e.StartDate < " + (day + 86400) + " ");
    	sb.append("ORDER BY " + order);    	

    	return db.rawQuery(sb.toString(), null);    	
    }

    public Cursor getDates() throws SQLException {

    	return db.rawQuery("SELECT d.Date, d.Label FROM Days d ORDER BY d.Date", null);
    }

    public Cursor getVenues() throws SQLException {
    	
    	StringBuilder sb = new StringBuilder();
    	// DISTINCT collapses the one row per event that the join produces, so each active venue
    	// with at least one event appears once.
    	sb.append("SELECT DISTINCT v.VenueID AS _id, v.Name AS Name, v.SortID AS SortID");
    	sb.append(" FROM Venues v INNER JOIN Events e");
    	sb.append(" ON v.VenueID = e.VenueID WHERE v.Active = 1");
    	sb.append(" ORDER BY SortID, Name");
    	
    	return db.rawQuery(sb.toString(), null);
    }
    
    public Cursor getStories() throws SQLException {
    	
    	StringBuilder sb = new StringBuilder();
    	// rowid is aliased to _id so the cursor exposes the _id column that Android's
    	// CursorAdapter expects; the newest stories come first.
    	sb.append("SELECT rowid AS _id, s.Title, s.Description, s.Link, s.PubDate, s.Source ");
    	sb.append("FROM Stories s ORDER BY s.PubDate DESC");
    	
    	return db.rawQuery(sb.toString(), null);
    }    
    
    public Cursor getSettings() throws SQLException {
    	
    	return db.rawQuery("SELECT * FROM Settings", null);
    }

    public Cursor getArtist(long artistID) throws SQLException {

    	// The outer joins keep the artist row when it has no events, with the event and venue
    	// columns null; an artist with several events yields one row per event.
    	Cursor cursor = db.rawQuery("SELECT a.ArtistID AS _id, a.Name, a.CustomAtt1, "
    			+ "a.Notes, a.CustomAtt2, a.Description, a.Image, a.ImageURL, "
    			+ "a.Media1, a.Media2, a.Media3, a.Media4, a.Media5, "
    			+ "a.Media6, a.Media7, a.Media8, a.Media9, "
    			+ "e.EventID, e.StartDate, e.EndDate, e.Favorite, "
    			+ "v.Name AS Venue FROM Artists a "
    			+ "LEFT OUTER JOIN Events e ON a.ArtistID = e.ArtistID "
    			+ "LEFT OUTER JOIN Venues v ON e.VenueID = v.VenueID "
    			+ "WHERE a.ArtistID = " + artistID, null);    	

    	// Positions the cursor on the first row before returning it; for an unknown artist
    	// moveToFirst is false and the cursor is empty.
    	if (cursor != null) {
    		cursor.moveToFirst();	   	 
    	}

    	return cursor;    	
    }
    
    public String getArtistNotes(long artistID) throws SQLException {
    	
    	// Stays empty when no artist matches the ID.
    	String notes="";
    	
    	Cursor c = db.rawQuery("SELECT a.Notes FROM Artists a WHERE a.ArtistID = " + artistID, null);
    	if (c.moveToFirst())
    		notes = c.getString(c.getColumnIndex("Notes"));
    	c.close();
    	
    	return notes;
    }
    
    public int getNextAnalyticID() throws SQLException {
    	Cursor c = null;
    	
    	try {
	    	// MAX yields exactly one row even for an empty table, so getCount is 1; a highest _id
	    	// of 41 gives 42.
	    	c = db.rawQuery("SELECT MAX(a._id) FROM Analytics a", null);
	    	
	    	if (c.getCount() > 0)
	    	{
	    		c.moveToFirst();
	    		return c.getInt(0) + 1;
	    	}
	    	else {
		    	return 0;
	    	}
    	} catch(SQLException e) {
		   throw e;
    	} finally {
			// Closes the cursor on every path, including the returns inside try.
			if(c != null && !c.isClosed()) {
				c.close();                 
			}
    	}    	
    }
    
    public Cursor getAnalytics() throws SQLException {
    	
    	// Flags only rows that already have an EndTime, so open analytics are neither returned
    	// here nor removed by a following deleteAnalytics.
    	updateAnalytic(1);//Set the processed flag for all records
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append("SELECT a._id, a.UniqueID, a.MAC, ");
    	sb.append("a.StartTime, a.EndTime, a.Description, ");
    	sb.append("a.Type FROM Analytics a ");
    	sb.append("WHERE a.processed = 1");
    	
    	return db.rawQuery(sb.toString(), null);
    }
        
	//Updates
	public boolean updateFavorite(int eventID, int favorite) {
		ContentValues args = new ContentValues();
		args.put("Favorite", favorite);
		// Returns true when an event with that EventID was updated.
		return db.update("Events", args, "EventID =" + eventID, null) > 0;
	}
	
	public void updateImage(int imageType, long artistID, String image) {
		String table="", field="", where="";
		ContentValues args = new ContentValues();
		
		// Only imageType 1 is mapped, and it writes the Artists.Image column for the given artist.
		switch (imageType) {
			case 1: table="Artists"; 
					field="Image"; 
					where="ArtistID ="; 
			break;
		}
		
		args.put(field, image);
		db.update(table, args, where + artistID, null);
	}
	
	public void updateArtistNotes(long artistID, String notes) {
		ContentValues args = new ContentValues();
		args.put("Notes", notes);
		db.update("Artists", args, "ArtistID=" + artistID, null);
	}
	
	/**
	 * Sets the end time of an analytic returned by the five-argument insertAnalytic, which lets
	 * the next getAnalytics pick it up.
	 */
	public boolean updateAnalytic(int analyticID, long endTime) {
		ContentValues args = new ContentValues();
		args.put("EndTime", endTime);
		return db.update("Analytics", args, "_id=" + analyticID, null) > 0;
	}
	
	/**
	 * 1 flags every row that has an EndTime as processed; any other value clears the flag on all
	 * rows.
	 */
	public void updateAnalytic(int processed) {
		if (processed == 1)
			db.execSQL("UPDATE Analytics SET processed = 1 WHERE EndTime IS NOT NULL");
		else
			db.execSQL("UPDATE Analytics SET processed = 0");
	}
	
	
	/**
	 * Runs a statement supplied by the caller; failures are only printed, so the caller gets no
	 * signal that it did not apply.
	 */
	public void updateDatabase(String query) {

		try {
	    	db.execSQL(query);			
		} catch (Exception e) {
    		e.printStackTrace();
		}
	}
		
}
