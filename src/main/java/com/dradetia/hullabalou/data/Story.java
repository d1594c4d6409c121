/*
 * Carries one news story's title, description, link, publication time, source and optional
 * enclosure, set through constructors or setters. DatabaseHelper.insertStory reads it and skips
 * any story whose source and publication time already exist.
 */
package com.dradetia.hullabalou.data;

import org.pojava.datetime.DateTime;

public class Story {

	/**
	 * Set by no constructor, so it stays 0 until setFeedID is called.
	 */
	private long _feedID;
	private String _title;
	private String _description;
	private String _link;
	/**
	 * insertStory matches duplicates on this exact value together with the source.
	 */
	private long _pubDate;
	private String _source;
	private String _enclosure;
	
	public Story() { }
	
	public Story(String title, String description, String link, long pubDate, String source) {
		_title = title;
		_description = description;
		_link = link;
		_pubDate = pubDate;
		_source = source;
	}
	
	public Story(String title, String description, String link, long pubDate, String source, String enclosure) {
		_title = title;
		_description = description;
		_link = link;
		_pubDate = pubDate;
		_source = source;
		_enclosure = enclosure;
	}
	
	public long getFeedID(){
		return _feedID;
	}
	
	public void setFeedID(long feedID) {
		_feedID = feedID;
	}
	
	public String getTitle(){
		return _title;
	}
	  
	public void setTitle(String title){
		_title = title;
	}
	 
	public String getDescription(){
		return _description;
	}
	  
	public void setDescription(String description){
		_description = description;
	}
	 
	public String getLink(){
		return _link;
	}
	  
	public void setLink(String link){
		_link = link;
	}
	 
	public long getPubDate() {
		return _pubDate;
	}
	  
	public void setPubDate(long pubDate) {
		_pubDate = pubDate;
	}    
	  
	/**
	 * Parses the text with pojava's DateTime and stores its epoch-millisecond value from toMillis,
	 * replacing any earlier value.
	 */
	public void setPubDate(String pubDate) {
        DateTime date = new DateTime(pubDate);
        _pubDate = date.toMillis();
	}
		  
	public String getSource(){
		return _source;
	}
	  
	public void setSource(String source){
		_source = source;
	}
	
	public String getEnclosure(){
		return _enclosure;
	}
	  
	public void setEnclosure(String enclosure){
		_enclosure = enclosure;
	}
}
