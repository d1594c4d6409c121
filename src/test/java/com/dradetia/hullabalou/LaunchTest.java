/*
 * Robolectric tests of launching the app. The first test checks that lineup lists the five sample
 * artists, that event settings and autofill templates are stored, that the device analytics rows
 * are written, and that a repeating alarm targets RepeatingAlarm. The second test favourites the
 * first row, launches again and checks that the favourite survives, so the second launch keeps the
 * installed database.
 */
package com.dradetia.hullabalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dradetia.hullabalou.activities.lineup;
import com.dradetia.hullabalou.util.RepeatingAlarm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void launchInstallsTheEventAndReachesLineup() throws Exception {
		lineup screen = AppRun.launch();

		assertEquals(List.of("The Sample Notes", "Placeholder Parade", "Dummy Data", "Lorem Ipsum Trio", "Mock Orchestra"), names(screen));
		SharedPreferences settings = app.getSharedPreferences("settings", 0);
		assertEquals("Sample Fest 2027", settings.getString("EventName", null));
		assertEquals("America/Chicago", settings.getString("TimeZone", null));
		assertTrue(app.getSharedPreferences("autofills", 0).getString("af1", "").contains("ARTISTNAME"));
		// the device rows: model, OS, release, operator and app version
		assertEquals("1,2,3,4,14", AppRun.query("SELECT group_concat(Type) FROM (SELECT Type FROM Analytics WHERE Type <> 6 ORDER BY Type)"));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 1800 * 1000 is 1,800,000 ms, that is, 30 minutes between alarms.
		assertEquals(1800 * 1000L, alarm.interval);
		assertEquals(RepeatingAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aSecondLaunchKeepsTheInstalledDatabase() throws Exception {
		lineup screen = AppRun.launch();
		// The first row is built fresh and its favorite button is clicked; the query then reads
		// the Favorite value for artist 1's event.
		screen.getListAdapter().getView(0, null, screen.getListView()).findViewById(R.id.favorite).performClick();
		assertEquals("1", AppRun.query("SELECT Favorite FROM Events e JOIN Artists a ON a.ArtistID = e.ArtistID WHERE a.ArtistID = 1"));

		AppRun.launch();

		assertEquals("1", AppRun.query("SELECT Favorite FROM Events e JOIN Artists a ON a.ArtistID = e.ArtistID WHERE a.ArtistID = 1"));
	}

	/**
	 * Names are read from each row's artistname view, in adapter order.
	 */
	private static List<String> names(lineup screen) {
		ListAdapter rows = screen.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			names.add(((TextView) rows.getView(i, null, screen.getListView()).findViewById(R.id.artistname)).getText().toString());
		return names;
	}
}
