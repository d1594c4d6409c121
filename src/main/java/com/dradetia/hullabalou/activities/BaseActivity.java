/*
 * Routes this activity's network requests through the shared EventApplication and reports every
 * result to the subclass through the abstract five-argument onResponseCompleted. makeRequest
 * checks connectivity and then queues the request on the application with this activity as the
 * handler. The four-argument onResponseCompleted wraps a finished Request and runs the subclass
 * callback on the UI thread or on a new thread, depending on a flag. processImmediately runs a
 * request on the calling thread through the application's provider. onCreate must run before any
 * request, because it sets mCom.
 */
package com.dradetia.hullabalou.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dradetia.hullabalou.EventApplication;
import com.dradetia.hullabalou.data.Request;

public abstract class BaseActivity extends Activity
	implements Request.IResponseHandler
{
	/**
	 * Set by the cast in onCreate and null before it, so the request helpers can only be used
	 * after onCreate.
	 */
	protected EventApplication mCom;

	private boolean mRunOnUiThread;
	
	static final int NO_NETWORK_DIALOG_ID = -1;

	/**
	 * Reports a failure to the subclass callback with success false, type, user and ticket all 0,
	 * and a Request whose response is null; it builds no dialog itself.
	 */
	private final Runnable showFailedToConnectDialog = new Runnable()
	{
		public void run(){
			final Request r = new Request();
			r.response = null;
			
			onResponseCompleted( false, 0, 0, 0, r );
		}
	};

	/**
	 * The OK button of the no-network dialog dismisses the dialog and then reports the same
	 * failure as showFailedToConnectDialog, so subclasses handle a single failure shape.
	 */
	private DialogInterface.OnClickListener okClickListener      = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			final Request r = new Request();
			r.response = null;
			onResponseCompleted( false, 0, 0, 0, r );
		}
	};
	
	// implement this function and add cached request queues for response handling
	public abstract void onResponseCompleted(boolean success, int typeId, int userId, int ticket, Request r);

	/**
	 * Called at the end of onCreate, after mCom is set, so implementations can already use
	 * getAppCom().
	 */
	public abstract void addCachedRequests();
	
	@SuppressWarnings("hiding")
	private Runnable finishActivity = new Runnable() {
		public void run() {
			finish();
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mRunOnUiThread = true;

		mCom = (EventApplication)getApplication();

		addCachedRequests();
	
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case NO_NETWORK_DIALOG_ID:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Connection Failed");
				builder.setMessage("Sorry! Can not access the network!");
				builder.setCancelable(true);
				builder.setPositiveButton("Ok", okClickListener);

				dialog = builder.create();
			}

			break;

		default:
			break;
		}

		return dialog;
	}

	protected EventApplication getAppCom()
	{
		return mCom;
	}

	/**
	 * With false, each result gets a fresh thread, and the subclass callback must then not touch
	 * views directly.
	 */
	public void setRunCallbackOnUiThread(boolean runOnUiThread)
	{
		mRunOnUiThread = runOnUiThread;
	}

	public void onResponseCompleted(final int typeId, final int userId, final int ticket,
		final Request r)
	{
		Runnable callback = new Runnable()
		{
			public void run()
			{
				// r.success is read when the Runnable runs, not when the callback is posted.
				onResponseCompleted(r.success, typeId, userId, ticket, r);
			}
		};

		if (mRunOnUiThread) {
			runOnUiThread(callback);
		} else {
			(new Thread(callback)).start();
		}
	}

	/**
	 * When offline and terminateOnNoNetwork is false, the request is dropped with no callback at
	 * all.
	 */
	protected void makeRequest(int typeId, int userId, String url, Object data,
		boolean terminateOnNoNetwork, boolean post)
	{
		if (determineConnectivity()) {
			mCom.queueRequest(typeId, userId, url, data, this, post);
		} else if (terminateOnNoNetwork) {
			runOnUiThread( showFailedToConnectDialog );
		}
	}

	protected void makeRequest(int typeId, int userId, Request r,
		boolean terminateOnNoNetwork, boolean post)
	{
		if (determineConnectivity()) {
			mCom.queueRequest(typeId, userId, r, this, post);
		} else if (terminateOnNoNetwork) {
			runOnUiThread( showFailedToConnectDialog );
		}
	}

	/**
	 * Blocks the caller until the provider returns. It returns r.response on success and null
	 * otherwise; the failure callback fires only when terminateOnNoNetwork is set.
	 */
	protected Object processImmediately(int typeId, String url, Object data,
		boolean terminateOnNoNetwork)
	{
		if (determineConnectivity())
		{
			Request r = new Request();
			r.url = url;
			r.data = data;
			r.typeId = typeId;

			mCom.getProvider().processRequest(r);

			if (r.success)
			{
				return r.response;
			}
			else if (terminateOnNoNetwork)
			{
				runOnUiThread( showFailedToConnectDialog );
			}
		}
		else if (terminateOnNoNetwork)
		{
			runOnUiThread( showFailedToConnectDialog );
		}

		return null;
	}

	protected boolean determineConnectivity()
	{
		ConnectivityManager	connectivity = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo	ni = connectivity.getActiveNetworkInfo();

		// Only a CONNECTED active network counts, so a network that is still connecting is treated
		// as offline.
		return ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED));
	}
}
