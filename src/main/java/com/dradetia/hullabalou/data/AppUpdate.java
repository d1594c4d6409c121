/*
 * Holds an app ID and an integer version through plain setters and getters, with no checks on
 * either.
 */
package com.dradetia.hullabalou.data;

public class AppUpdate {
	private String _appID;
	private int _version;

	public void setAppID(String value){
		_appID = value;
	}
	
	public String getAppID(){
		return _appID;
	}
	
	public void setVersion(int value){
		_version = value;
	}
	
	public int getVersion(){
		return _version;
	}

}
