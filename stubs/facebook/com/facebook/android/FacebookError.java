// Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): an error answer from the Graph API.
package com.facebook.android;

public class FacebookError extends Exception {
	public FacebookError(String message) {
		super(message);
	}
}
