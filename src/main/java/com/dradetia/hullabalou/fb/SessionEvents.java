/*
 * A static registry of session listeners. Callers fire onLoginSuccess, onLogoutBegin and
 * onLogoutFinish, and each call is passed to every listener of that kind in the order the
 * listeners were added. The lists are static, so they are shared app-wide and a listener stays
 * registered until it is removed.
 */
package com.dradetia.hullabalou.fb;

import java.util.LinkedList;

/*
 * Tells the registered listeners when the Facebook session logs in or out
 */
public class SessionEvents {
	/**
	 * Duplicates are kept, so a listener added twice is called twice; remove drops only the first
	 * equal entry.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// The for-each iterator fails fast, so a listener must not add or remove listeners from
		// inside its callback.
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
