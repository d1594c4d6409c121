package com.dradetia.hullabalou.views;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.widget.ViewSwitcher;

import com.dradetia.hullabalou.EventApplication;
import com.dradetia.hullabalou.data.Request;

/**
 * Represents a base view switcher that has access to services.
 */
public abstract class BaseViewSwitcher extends ViewSwitcher implements Request.IResponseHandler {

	/********************************************************************
	 * Members
	 **********************************************************/
	protected EventApplication mCom;

	/**
	 * Context passed to the constructor; the connectivity check asks it for the system service.
	 */
	private Context mContext;
	/**
	 * Defaults to true in initialize, so callbacks go to the UI thread unless a caller opts out.
	 */
	private boolean mRunOnUiThread;

	public BaseViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context);
	}

	public BaseViewSwitcher(Context context) {
		super(context);
		this.initialize(context);
	}

	private void initialize(Context context) {
		mContext = context;
		mRunOnUiThread = true;
		// The cast assumes the application object is an EventApplication; any other application
		// class throws ClassCastException here.
		mCom = (EventApplication) context.getApplicationContext();
	}

	protected EventApplication getAppCom() {
		return mCom;
	}

	/*********************************************************************
	 * Event Handlers
	 *********************************************************************/
	/** determines if the callback is executed on the UI thread */
	public void setRunCallbackOnUiThread(boolean newRunOnUi) {
		mRunOnUiThread = newRunOnUi;
	}

	/**
	 * Callback for when a request has completed; forwards the result either
	 * on the UI thread or on a new thread
	 *
	 * @param typeId the type of request which was made
	 */
	public void onResponseCompleted(final int typeId, final int userId,
			final int ticket, final Request request) {

		// Bridges the queue's four-argument callback to the abstract five-argument one, reading
		// the success flag from the request.
		Runnable action = new Runnable() {

			@Override
			public void run() {
				onResponseCompleted(request.success, typeId, userId, ticket,
						request);
			}
		};

		if (mRunOnUiThread) {
			// post() queues the action on this view's message queue, so subclasses may touch their
			// child views in the callback.
			post(action);
		} else {
			// Off the UI thread each response gets its own new thread, so handlers must not touch
			// views and may run concurrently.
			Thread t = new Thread(action);
			t.start();
		}
	}

	/**
	 * callback run after a request has completed
	 *
	 * @param success true if there was no error in the request
	 * @param typeId the type of request which was made
	 * @param userId the user id passed with the request
	 * @param ticket the ticket of the request
	 * @param request the completed request
	 */
	public abstract void onResponseCompleted(boolean success, int typeId,
			int userId, int ticket, Request request);

	/*********************************************************************
	 * Helpers
	 *********************************************************************/
	/**
	 * queues a request that will return to this view asynchronously; nothing
	 * is queued when there is no network connection
	 *
	 * @param typeId
	 *            the type of request to make
	 * @param userId
	 *            the user id passed with the request
	 * @param url
	 *            the url to request
	 * @param data
	 *            arguments for the request
	 * @param terminateOnNoNetwork
	 *            not used
	 * @param post
	 *            passed on to the request queue
	 */
	protected void makeRequest(int typeId, int userId,
			String url, Object data, boolean terminateOnNoNetwork,
			boolean post) {
		// With no connection nothing is queued and no callback ever fires, so callers must not
		// wait for one.
		if (determineConnectivity()) {
			mCom.queueRequest(typeId, userId, url, data,
					this, post);
		}
	}

	protected void makeRequest(int typeId, int userId, Request request,
			boolean terminateOnNoNetwork, boolean post) {
		if (determineConnectivity()) {
			mCom.queueRequest(typeId, userId, request, this,
					post);
		}
	}

	/**
	 * processes a request on the calling thread
	 *
	 * @param typeId
	 *            the type of request to make
	 * @param url
	 *            the url to request
	 * @param data
	 *            Arguments for the request
	 * @param terminateOnNoNetwork
	 *            not used
	 * @return the response, or null on failure or without a network connection
	 */
	protected Object processImmediately(int typeId, String url, Object data,
			boolean terminateOnNoNetwork) {

		Object result = null;

		// Without a connection no Request is built and null is returned, the same as for a failed
		// request.
		if (determineConnectivity()) {
			Request request = new Request();
			request.url = url;
			request.data = data;
			request.typeId = typeId;

			// Runs synchronously on the calling thread; calling this from the UI thread blocks it
			// for the whole network round trip.
			getAppCom().getProvider().processRequest(request);

			if (request.success) {
				result = request.response;
			}
		}

		return result;
	}

	protected boolean determineConnectivity() {
		boolean isConnected = false;
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo() returns null when no network is active, which counts as
		// disconnected.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		if (network != null) {
			// Only CONNECTED counts; CONNECTING and other transitional states return false.
			if (network.getState() == NetworkInfo.State.CONNECTED) {
				isConnected = true;
			}
		}

		return isConnected;
	}
}
