/*
 * Holds a version check result: a version number that defaults to 1, an update URL that stays null
 * until set, a message and an update flag, each with a plain getter and setter.
 */
package com.dradetia.hullabalou.data;

public class VersionDataset {
	
	private int mVersion = 1;
	private String mUpdateUrl = null;
	private String mMessage;
	private boolean mUpdate;

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int mVersion) {
		this.mVersion = mVersion;
	}

	public String getUpdateUrl() {
		return mUpdateUrl;
	}

	public void setUpdateUrl(String mUpdateUrl) {
		this.mUpdateUrl = mUpdateUrl;
	}
	
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}
	
	public String getMessage() {
		return mMessage;
	}
			
	public void setUpdate(boolean mUpdate) {
		this.mUpdate = mUpdate;
	}
	
	public boolean getUpdate() {
		return mUpdate;
	}
}
