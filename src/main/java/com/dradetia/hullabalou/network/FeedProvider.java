/*
 * Serves network requests: processRequest reads a Request's typeId, runs one fetch, and writes the
 * outcome back into that Request's response, success and error fields. Type 0 downloads RSS feeds
 * and parses them into stories, and types 4 and 6 compare a remote version file with the caller's
 * version and fetch SQL update statements when the remote one is newer, with 6 using the static
 * files. Type 5 checks the app's remote version, and type 7 downloads an image into a Bitmap. All
 * but the image fetch build their URLs on baseURL, and on emulator products they ask for the -test
 * variants of the XML files.
 */
package com.dradetia.hullabalou.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.dradetia.hullabalou.data.AppUpdate;
import com.dradetia.hullabalou.data.DBUpdate;
import com.dradetia.hullabalou.data.Feed;
import com.dradetia.hullabalou.data.Request;
import com.dradetia.hullabalou.data.Story;
import com.dradetia.hullabalou.data.VersionDataset;
import com.dradetia.hullabalou.util.xmlhandlers.DatabaseXMLHandler;
import com.dradetia.hullabalou.util.xmlhandlers.RSSXMLHandler;
import com.dradetia.hullabalou.util.xmlhandlers.UpdateXMLHandler;
import com.dradetia.hullabalou.util.xmlhandlers.VersionXMLHandler;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FeedProvider implements INetworkProvider {
	/**
	 * Paths are appended straight after this value with no separator, so a value set through the
	 * hullabalou.seed.url property must end in a slash, as the default does.
	 */
	private final String baseURL;
	
	public FeedProvider() {
		baseURL = System.getProperty("hullabalou.seed.url", "http://seed.hullabalou2010.s3.amazonaws.com/");
	}
	
	public void processRequest(Request request)
	{
		try
		{
			// A typeId not listed here (1, 2, 3 or any other) matches no case, so response,
			// success and error keep whatever values they already had.
			switch(request.typeId)
			{
			case 0:
				// The casts are unchecked. Wrong data, or null data unboxed in cases 4 to 6,
				// throws, and the catch below turns that into success false.
				request.response = getFeeds((Vector<Feed>) request.data);
				request.success = true;
				break;
			case 4:
				request.response = getDatabaseUpdates((Integer) request.data, false);
				request.success = true;
				break;
			case 5:
				request.response = getAppUpdate((AppUpdate) request.data);
				request.success = true;
				break;
			case 6:
				// Same path as case 4 but with isStatic true, so the version and update files
				// carry the static prefix.
				request.response = getDatabaseUpdates((Integer) request.data, true);
				request.success = true;
				break;
			case 7:
				request.response = getImage(request.url);
				request.success = true;
				break;
			}
		} catch (Exception e) {
			// Every failure from any branch lands here. getMessage() may be null for some
			// exceptions, so error can be null even when success is false.
			e.printStackTrace();
			
			request.success = false;
			request.error = e.getMessage();
		}
	}
	
	
	/**
	 * Feeds with an empty URL or a non-200 reply are skipped quietly. Any parse or network
	 * exception leaves the method, so stories gathered from earlier feeds are lost and the whole
	 * request fails.
	 */
	private Vector<Story> getFeeds(Vector<Feed> feeds) throws Exception {
		Vector<Story> stories = new Vector<Story>();
		
		for(int i=0; i<feeds.size(); i++)
		{
			Feed f = feeds.elementAt(i);
			
			if(f.getURL().length() > 0)
			{
				StringBuilder sb = new StringBuilder();
				
				// type 3 feeds are relative to the base URL
				if(f.getType() != null && f.getType().intValue() == 3) sb.append(baseURL);
				sb.append(f.getURL());
								
				HTTPRequestHelper helper = new HTTPRequestHelper();
				// The helper returns a Bundle whose STATUSCODE key holds the HTTP status and whose
				// RESPONSE key holds the body text.
				Bundle b = helper.performGetResponse(sb.toString(), null, null, null);
				
				if(b.getInt("STATUSCODE") == 200)
				{
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					
					RSSXMLHandler rssHandler = new RSSXMLHandler(f.getID());

					xr.setContentHandler(rssHandler);
				
					// Whitespace before an XML declaration makes SAX parsers reject the document,
					// so the body is trimmed first. The update and version fetches below do not
					// trim.
					StringReader sr = new StringReader(b.getString("RESPONSE").trim());
					InputSource is = new InputSource(sr);
					xr.parse(is);

					Vector<Story> result = rssHandler.getParsedData();
					
					// A handler that returns null adds nothing, and the loop goes on to the next
					// feed.
					if(result != null) stories.addAll(result);
				}
			}
		}
		
		return stories;
	}
	
	/**
	 * Example with baseURL B on an emulator with isStatic true: it first fetches B +
	 * "staticupdateversion-test.xml", then B + "staticupdate-test.xml". On a device with isStatic
	 * false the files are "updateversion.xml" and "update.xml". If the first reply is not 200, the
	 * new DBUpdate is returned with no version set.
	 */
	private DBUpdate getDatabaseUpdates(int currentVersion, boolean isStatic) throws Exception {
		DBUpdate results = new DBUpdate();
		HTTPRequestHelper helper = new HTTPRequestHelper();
		StringBuilder sb = new StringBuilder();
		sb.append(baseURL);
		if(isStatic)
			sb.append("static");
		sb.append("updateversion");
		// These two Build.PRODUCT values are the emulator product names. With them the -test files
		// are used instead of the normal ones.
		if("google_sdk".equals( Build.PRODUCT ) || "sdk".equals( Build.PRODUCT ))
			sb.append("-test");
		sb.append(".xml");
		
		Bundle b = helper.performGetResponse(sb.toString(), null, null, null);
		if(b.getInt("STATUSCODE") == 200)
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			UpdateXMLHandler updateHandler = new UpdateXMLHandler();
			xr.setContentHandler(updateHandler);
			StringReader sr = new StringReader(b.getString("RESPONSE"));
			InputSource is = new InputSource(sr);
			
			xr.parse(is);
			int newVersion = updateHandler.getParsedData();
			
			results.setVersion(newVersion);
			// Example: with currentVersion 5, a remote version of 7 fetches the SQL statements,
			// while a remote version of 5 or 3 returns null. Null still counts as success, so
			// callers must treat a null response as "no update".
			if(newVersion > currentVersion)
			{
				sb = new StringBuilder();
				sb.append(baseURL);
				if(isStatic)
					sb.append("static");
				sb.append("update");
				if("google_sdk".equals( Build.PRODUCT ) || "sdk".equals( Build.PRODUCT ))
					sb.append("-test");
				sb.append(".xml");
				
				b = helper.performGetResponse(sb.toString(), null, null, null);
				if(b.getInt("STATUSCODE") == 200)
				{
					// A fresh reader is taken from the same factory to parse the second document.
					// If this fetch is not 200, the result carries the new version but no SQL
					// statements.
					xr = spf.newSAXParser().getXMLReader();
					DatabaseXMLHandler dbHandler = new DatabaseXMLHandler();
					xr.setContentHandler(dbHandler);
					StringReader sr1 = new StringReader(b.getString("RESPONSE"));
					InputSource is1 = new InputSource(sr1);
					
					xr.parse(is1);
					Vector<String> sql = dbHandler.getParsedData();
					
					results.setSQLStatements(sql);
				}
			} else {
				results = null;
			}
		}
		
		return results;
	}
	
	/**
	 * Fetches baseURL + appID + "-updateversion-android" (+ "-test" on emulators) + ".xml". A
	 * non-200 reply returns null.
	 */
	private VersionDataset getAppUpdate(AppUpdate au) throws Exception {
		VersionDataset result = null;
		HTTPRequestHelper helper = new HTTPRequestHelper();
		StringBuilder sb = new StringBuilder();
		sb.append(baseURL);
		sb.append(au.getAppID());
		sb.append("-updateversion-android");
		if("google_sdk".equals( Build.PRODUCT ) || "sdk".equals( Build.PRODUCT ))
			sb.append("-test");
		sb.append(".xml");
		
		Bundle b = helper.performGetResponse(sb.toString(), null, null, null);
		if(b.getInt("STATUSCODE") == 200)
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			VersionXMLHandler versionHandler = new VersionXMLHandler();
			xr.setContentHandler(versionHandler);
			StringReader sr = new StringReader(b.getString("RESPONSE"));
			InputSource is = new InputSource(sr);
			
			xr.parse(is);
			
			result = versionHandler.getParsedData();
			// The update flag is set only for a strictly newer remote version. A local version of
			// 3 against a remote 4 gives true, and 4 against 4 gives false.
			result.setUpdate(au.getVersion()<result.getVersion());
		}
		
		return result;
	}
	
	/**
	 * Uses the full URL given in the request rather than baseURL. The body is copied one byte at a
	 * time into a buffer that starts at 50 bytes and grows as needed. The finally closes the
	 * stream even when a read fails.
	 */
	private Bitmap getImage(String imageUrl) throws Exception {
		Bitmap bitmap = null;
		
		URL url = new URL(imageUrl);
		URLConnection ucon = url.openConnection();
		
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
			
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		try {
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
		} finally {
			bis.close();
		}
	
		// BitmapFactory returns null for bytes it cannot decode. The request then still reports
		// success, with a null response.
		bitmap = BitmapFactory.decodeByteArray(baf.toByteArray(), 0, baf.length());
		
		return bitmap;
	}
}
