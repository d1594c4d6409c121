/*
 * Installs itself as the default uncaught-exception handler and writes each crash to a timestamped
 * .stacktrace file in the app's private files. It then passes the crash on to the handler it
 * replaced. On a later start, CheckErrorAndSendMail gathers every such file into one text, deletes
 * the files and opens a send chooser with that text. Init must run before a crash so that the
 * context is set.
 */
package com.dradetia.hullabalou.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dradetia.hullabalou.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes each uncaught exception to a report file in the files dir, then hands it on to the
 * handler that was installed before. Pending reports are offered by e-mail on a later start.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static ErrorReporter _instance = null;
	private Thread.UncaughtExceptionHandler _previousHandler = null;
	private Context _context = null;
	
	public static ErrorReporter getInstance() {
		if (_instance == null)
			_instance = new ErrorReporter();
		return _instance;
	}
	
	public void Init(Context context) {
		// The application context is kept, so the handler holds on to no single screen.
		_context = context.getApplicationContext();
		// Init runs on every screen: install once, keeping the first previous handler.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		try {
			// The name ends in ".stacktrace", the suffix CheckErrorAndSendMail looks for. The
			// millisecond time keeps the names of separate crashes apart.
			PrintWriter pw = new PrintWriter(_context.openFileOutput("stack-" + System.currentTimeMillis() + ".stacktrace", Context.MODE_PRIVATE));
			pw.println("Date: " + new Date());
			pw.println("Package: " + _context.getPackageName() + " " + _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName);
			pw.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			e.printStackTrace(pw);
			pw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (_previousHandler != null)
			_previousHandler.uncaughtException(t, e);
		else
			e.printStackTrace();
	}
	
	public void CheckErrorAndSendMail(Context context) {
		StringBuilder sb = new StringBuilder();
		for (String name : context.fileList()) {
			if (!name.endsWith(".stacktrace"))
				continue;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name)));
				String line;
				while ((line = reader.readLine()) != null)
					sb.append(line).append('\n');
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The file is deleted whether or not it could be read, so each report is offered at
			// most once.
			context.deleteFile(name);
		}
		
		// No report, no mail.
		if (sb.length() == 0)
			return;
		
		String subject = context.getString(R.string.CrashReport_MailSubject);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.CrashReport_MailBody) + "\n\n" + sb);
		context.startActivity(Intent.createChooser(send, subject));
	}
}
