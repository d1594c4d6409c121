/*
 * Plain holder for a version number and an update server string; version starts at 1 and the
 * server at null until set.
 */
package com.dradetia.hullabalou.util;

public class VersionDataset {
	
	private int mVersion = 1; // default value, to be overridden.
	private String mUpdateServer = null;
	
	public int getVersion() {
		return mVersion;
	}
	
	public void setVersion(int version) {
		this.mVersion = version;
	}
	
	public String getUpdateServer() {
		return mUpdateServer;
	}
	
	public void setUpdateServer(String updateServer) {
		this.mUpdateServer = updateServer;
	}

}
