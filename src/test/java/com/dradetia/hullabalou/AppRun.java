package com.dradetia.hullabalou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.dradetia.hullabalou.activities.lineup;
import com.dradetia.hullabalou.stubs.SeedServer;
import com.dradetia.hullabalou.stubs.TwitterServer;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as a user does: the stand-in servers on the ports the build names, the launcher
 * activity, and waits that let the app's background requests come back to the main thread.
 */
public final class AppRun {
	private static SeedServer seed;
	private static TwitterServer twitter;

	/** The seed stand-in serving stubs/servers/seed, started once at hullabalou.seed.url. */
	public static SeedServer seed() throws Exception {
		if (seed == null)
			seed = SeedServer.start(URI.create(System.getProperty("hullabalou.seed.url")).getPort(), new File("stubs/servers/seed"));
		return seed;
	}

	/** The Twitter stand-in, started once at hullabalou.twitter.url. */
	public static TwitterServer twitter() throws Exception {
		if (twitter == null)
			twitter = TwitterServer.start(URI.create(System.getProperty("hullabalou.twitter.url")).getPort());
		return twitter;
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity that the given one starts. */
	public static Intent nextStarted(Activity from) {
		Intent[] next = new Intent[1];
		waitFor("an activity started by " + from.getLocalClassName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for an alert dialog, not a progress dialog, to show and gives it. */
	public static AlertDialog dialog() {
		waitFor("a dialog", AppRun::alertShowing);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean alertShowing() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest != null && latest.isShowing() && !(latest instanceof ProgressDialog);
	}

	public static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The first column of the first row that the SQL gives from the app's database, or null. */
	public static String query(String sql) {
		try (SQLiteDatabase db = database(); Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	public static void exec(String sql, Object... args) {
		try (SQLiteDatabase db = database()) {
			db.execSQL(sql, args);
		}
	}

	private static SQLiteDatabase database() {
		return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data.sql").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/**
	 * Launches the manifest's launcher activity (splash), answers the update dialog with No Thanks
	 * when there is one, and opens lineup.
	 */
	public static lineup launch() throws Exception {
		seed();
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		Activity s = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
		waitFor("the update check", () -> shadowOf(s).peekNextStartedActivity() != null || alertShowing());
		if (shadowOf(s).peekNextStartedActivity() == null)
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent toLineup = nextStarted(s);
		return start(lineup.class, toLineup).get();
	}
}
