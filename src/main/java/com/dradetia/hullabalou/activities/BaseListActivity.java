/*
 * Gives list screens the same request plumbing as BaseActivity: mCom is set in onCreate,
 * makeRequest queues work on the application after a connectivity check, and the four-argument
 * onResponseCompleted forwards finished requests to the subclass's five-argument callback on the
 * UI thread or on a new thread. processImmediately runs a request synchronously through the
 * provider and returns its response or null. The failure paths call the subclass callback with
 * success false, zero ids and a null response.
 */
package com.dradetia.hullabalou.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dradetia.hullabalou.EventApplication;
import com.dradetia.hullabalou.data.Request;

public abstract class BaseListActivity extends ListActivity
	implements Request.IResponseHandler
{
	protected EventApplication mCom;
	/**
	 * The field shares its name with Activity.runOnUiThread; the method calls below still resolve
	 * to the method.
	 */
	private boolean runOnUiThread;
	/**
	 * Only this id makes onCreateDialog build a dialog; any other id returns null.
	 */
	static final int NO_NETWORK_DIALOG_ID = -1;
	
	private final Runnable showFailedToConnectDialog = new Runnable()
	{
		public void run(){
			final Request r = new Request();
			r.response = null;
			
			onResponseCompleted( false, 0, 0, 0, r );
		}
	};

	private DialogInterface.OnClickListener okClickListener      = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			final Request r = new Request();
			r.response = null;
			// Sends the same failure report as showFailedToConnectDialog after the dialog closes.
			onResponseCompleted( false, 0, 0, 0, r );
		}
	};
	
	// implement this function and add cached request queues for response handling
	public abstract void onResponseCompleted(boolean success, int typeId, int userId, int ticket, Request r);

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
		runOnUiThread = true;

		// Requires the app's Application class to be EventApplication, otherwise the cast throws
		// ClassCastException.
		mCom = (EventApplication)getApplication();

		// Runs after mCom is set, so subclasses may use it here.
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

	public void setRunCallbackOnUiThread(boolean runOnUiThread)
	{
		// The this qualifier is needed because the parameter hides the field.
		this.runOnUiThread = runOnUiThread;
	}

	public void onResponseCompleted(final int typeId, final int userId, final int ticket,
		final Request r)
	{
		Runnable callback = new Runnable()
		{
			public void run()
			{
				onResponseCompleted(r.success, typeId, userId, ticket, r);
			}
		};

		if (runOnUiThread) {
			// This call is the Activity method, not the boolean field.
			runOnUiThread(callback);
		} else {
			(new Thread(callback)).start();
		}
	}

	protected void makeRequest(int typeId, int userId, String url, Object data,
		boolean terminateOnNoNetwork, boolean post)
	{
		if (determineConnectivity()) {
			// The activity itself is passed as the handler for the queued request.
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
	 * A failure report is sent for both an offline device and an unsuccessful request, but only
	 * when terminateOnNoNetwork is true; in every failing case the method returns null.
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

		// No active network, or one that is not CONNECTED, gives false.
		return ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED));
	}
}
