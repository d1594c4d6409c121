/*
 * Holds one feed's ID, name, URL and optional type as read-only values; the type stays null unless
 * the four-argument constructor sets it, and toString returns only the name.
 */
package com.dradetia.hullabalou.data;

public class Feed {
	
	private long _id;
	private String _name;
	private String _url;
	private Integer _type = null;
	
	public Feed() {
	}
	
	public Feed(long id, String name, String url) {
		_id = id;
		_name = name;
		_url = url;
	}
	
	public Feed(long id, String name, String url, Integer type) {
		_id = id;
		_name = name;
		_url = url;
		_type = type;
	}
	 
	public long getID() {
		return _id;
	}
	 
	public String getName() {
		return _name;
	}
	 
	public String getURL() {
		return _url;
	}
	 
	public Integer getType() {
		return _type;
	}
	 
    @Override
    public String toString() {
        return (_name);
    }
}
