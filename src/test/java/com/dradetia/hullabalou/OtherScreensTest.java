/*
 * Robolectric tests that drive the app's secondary screens: the more menu, the map, notes,
 * autofills, the licence and the in-app web view. Every test begins with AppRun.launch. Each
 * following screen is built from the intent the previous screen fired, which AppRun.nextStarted
 * hands back. Assertions cover the next intent's target and url extra, view state, shared
 * preferences, and rows read back from the app's database with SQL. The map tests force a draw and
 * then read the view's private scrollRect, so pan and zoom are checked as the rectangle of the
 * bitmap on show.
 */
package com.dradetia.hullabalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.dradetia.hullabalou.activities.artist;
import com.dradetia.hullabalou.activities.autofills;
import com.dradetia.hullabalou.activities.eula;
import com.dradetia.hullabalou.activities.favorite;
import com.dradetia.hullabalou.activities.lineup;
import com.dradetia.hullabalou.activities.logins;
import com.dradetia.hullabalou.activities.map;
import com.dradetia.hullabalou.activities.more;
import com.dradetia.hullabalou.activities.news;
import com.dradetia.hullabalou.activities.notes;
import com.dradetia.hullabalou.activities.web;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Test
	public void moreOpensEachOfItsScreens() throws Exception {
		lineup from = AppRun.launch();
		assertTrue(shadowOf(from).clickMenuItem(R.id.mnu_more));
		// The intent lineup fired for the menu click is the one the more activity is created with,
		// so its extras reach more as in a real start.
		ActivityController<more> run = AppRun.start(more.class, AppRun.nextStarted(from));
		more screen = run.get();
		TextView info = screen.findViewById(R.id.more_info);
		assertEquals("Festival Info", info.getText().toString());

		// The url extra is checked only for web targets; for the other screens assertOpens expects
		// null, which getStringExtra gives when the extra is absent.
		assertOpens(screen, info, web.class, "http://www.samplefest.example/info");
		assertOpens(screen, screen.findViewById(R.id.more_logins), logins.class, null);
		assertOpens(screen, screen.findViewById(R.id.more_autofills), autofills.class, null);
		assertOpens(screen, screen.findViewById(R.id.more_eula), eula.class, null);
		assertOpens(screen, screen.findViewById(R.id.dradetia_logo_overlay), web.class, "http://www.maker.example");
		assertOpens(screen, screen.findViewById(R.id.more_map), map.class, null);

		assertTrue(shadowOf(screen).clickMenuItem(R.id.mnu_lineup));
		assertEquals(lineup.class.getName(), AppRun.nextStarted(screen).getComponent().getClassName());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.mnu_favorite));
		assertEquals(favorite.class.getName(), AppRun.nextStarted(screen).getComponent().getClassName());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.mnu_news));
		assertEquals(news.class.getName(), AppRun.nextStarted(screen).getComponent().getClassName());

		// EndTime >= StartTime is NULL in SQL while EndTime is unset, so the count of 1 needs the
		// pause to have closed the visit.
		run.pause();
		assertEquals(1, count("SELECT count(*) FROM Analytics WHERE Description = 'More' AND EndTime >= StartTime"));
	}

	@Test
	public void mapZoomButtonsStopAtTheirLimits() throws Exception {
		lineup from = AppRun.launch();
		from.findViewById(R.id.lineup_map).performClick();
		ActivityController<map> run = AppRun.start(map.class, AppRun.nextStarted(from));
		map screen = run.get();
		ViewGroup zoom = zoomControls(screen);
		// Child 0 of the zoom controls is taken as zoom-out and child 1 as zoom-in, as
		// ZoomControls lays them out.
		View out = zoom.getChildAt(0), in = zoom.getChildAt(1);
		View view = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		int width = visible(view).width();

		assertFalse(in.isEnabled());
		// The decoded map is a static field, read by reflection so the shown rectangle can be
		// checked against the bitmap's bounds.
		Bitmap image = ReflectionHelpers.getStaticField(map.class, "bmLargeImage");
		for (int i = 1; i <= 6; i++) {
			assertTrue(out.isEnabled());
			out.performClick();
			// the map fills the view at every level: the shown part lies inside the bitmap
			assertTrue(visible(view).toString(), new Rect(0, 0, image.getWidth(), image.getHeight()).contains(visible(view)));
		}
		assertFalse(out.isEnabled());
		assertTrue(in.isEnabled());
		// Each zoom-out widens the shown part by 1/0.8, so six steps give width / 0.8^6; for a
		// width of 400 that is 400 / 0.262144 = 1525.9, truncated to 1525, with 2 pixels allowed
		// for rounding at each step.
		assertEquals((int) (width / Math.pow(0.8, 6)), visible(view).width(), 2);
		for (int i = 1; i <= 6; i++) {
			assertTrue(in.isEnabled());
			in.performClick();
		}
		assertFalse(in.isEnabled());
		assertTrue(out.isEnabled());
		// The six zoom-ins must land exactly on the starting width, not just near it.
		assertEquals(width, visible(view).width());

		// leaving lets the map go; coming back decodes it again
		run.pause();
		assertNull(ReflectionHelpers.getStaticField(map.class, "bmLargeImage"));
		run.resume();
		image = ReflectionHelpers.getStaticField(map.class, "bmLargeImage");
		assertEquals(1600, image.getWidth());
		assertEquals(2100, image.getHeight());
		// Two Map rows, one for each resume; only the first, closed by the pause, has an EndTime.
		assertEquals(2, count("SELECT count(*) FROM Analytics WHERE Description = 'Map'"));
		assertEquals(1, count("SELECT count(*) FROM Analytics WHERE Description = 'Map' AND EndTime IS NOT NULL"));

		assertTrue(shadowOf(screen).clickMenuItem(R.id.mnu_more));
		assertEquals(more.class.getName(), AppRun.nextStarted(screen).getComponent().getClassName());
	}

	@Test
	public void mapDragPansPastTheSlopAndAHeldPressStopsIt() throws Exception {
		lineup from = AppRun.launch();
		from.findViewById(R.id.lineup_map).performClick();
		map screen = AppRun.start(map.class, AppRun.nextStarted(from)).get();
		View view = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// Slop in pixels for this context's density; moving half of it stays below the threshold.
		int slop = ViewConfiguration.get(screen).getScaledTouchSlop();

		Rect start = visible(view);
		// a move within the slop is still a press
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, 300, 300);
		touch(view, down, MotionEvent.ACTION_MOVE, 300 - slop / 2, 300);
		assertEquals(start, visible(view));
		// past the slop the map follows the finger: dragging left shows more to the right
		touch(view, down, MotionEvent.ACTION_MOVE, 200, 150);
		assertEquals(new Rect(100, 150, 100 + start.width(), 150 + start.height()), visible(view));
		// Another 50 pixels left moves the shown part's left edge from 100 to 150.
		touch(view, down, MotionEvent.ACTION_MOVE, 150, 150);
		assertEquals(150, visible(view).left);
		touch(view, down, MotionEvent.ACTION_UP, 150, 150);

		// zooming out keeps the centre of the visible part
		Rect before = visible(view);
		zoomControls(screen).getChildAt(0).performClick();
		assertEquals(before.centerX(), visible(view).centerX(), 1);
		assertEquals(before.centerY(), visible(view).centerY(), 1);

		// a held press stops the pan for the rest of the gesture
		before = visible(view);
		down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, 300, 300);
		// Idling the main looper past the tap timeout plus the long-press timeout lets the
		// long-press callback run before the move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10));
		touch(view, down, MotionEvent.ACTION_MOVE, 200, 200);
		assertEquals(before, visible(view));
	}

	@Test
	public void notesTypedForAnArtistAreKeptAndShown() throws Exception {
		AppRun.launch();
		// The artist page is started directly, with the id as a long extra.
		ActivityController<artist> page = AppRun.start(artist.class, new Intent().putExtra("com.dradetia.hullabalou.artistid", 3L));
		page.get().findViewById(R.id.artist_detail_notes).performClick();
		Intent toNotes = AppRun.nextStarted(page.get());
		// Artist is paused before notes starts, as when notes covers it, and is resumed only after
		// notes is torn down.
		page.pause();
		ActivityController<notes> edit = AppRun.start(notes.class, toNotes);
		EditText text = edit.get().findViewById(R.id.notes_text);
		assertEquals("", text.getText().toString());
		text.setText("Front row, bring earplugs");
		// The full teardown runs before artist resumes, so whichever of these callbacks saves the
		// text has run.
		edit.pause().stop().destroy();
		page.resume();

		String desc = ((TextView) page.get().findViewById(R.id.artist_detail_desc)).getText().toString();
		// The description leads with a dashed notes header line, then the saved text, then a
		// newline.
		assertTrue(desc, desc.startsWith("notes - - - - - - - - - - - - - - -\nFront row, bring earplugs\n"));
		assertEquals("Front row, bring earplugs", ((TextView) AppRun.start(notes.class, toNotes).get().findViewById(R.id.notes_text)).getText().toString());
		// Artist 1's Notes column still reads as empty after the edit made for artist 3.
		assertEquals("", AppRun.query("SELECT Notes FROM Artists WHERE ArtistID = 1"));
		assertEquals(1, count("SELECT count(*) FROM Analytics WHERE Description = 'Artist - Notes' AND EndTime IS NOT NULL"));
	}

	@Test
	public void autofillsKeepEditsAndFallBackToTheirDefaults() throws Exception {
		more from = openMore();
		from.findViewById(R.id.more_autofills).performClick();
		Intent toAutofills = AppRun.nextStarted(from);
		ActivityController<autofills> run = AppRun.start(autofills.class, toAutofills);
		assertEquals("Going to see ARTISTNAME at STAGENAME, EVENTNAME", text(run.get(), R.id.autofills_status_before));
		assertEquals("Watching ARTISTNAME at STAGENAME, EVENTNAME", text(run.get(), R.id.autofills_status_during));
		assertEquals("ARTISTNAME at STAGENAME, EVENTNAME", text(run.get(), R.id.autofills_photo));
		((EditText) run.get().findViewById(R.id.autofills_status_before)).setText("");
		((EditText) run.get().findViewById(R.id.autofills_status_during)).setText("Loving ARTISTNAME");
		((EditText) run.get().findViewById(R.id.autofills_photo)).setText("Snap of ARTISTNAME");
		// Tearing the screen down fully runs the callbacks that store the fields before the second
		// instance reads them.
		run.pause().stop().destroy();

		autofills again = AppRun.start(autofills.class, toAutofills).get();
		// This field was emptied before the teardown, yet the default template comes back.
		assertEquals("Going to see ARTISTNAME at STAGENAME, EVENTNAME", text(again, R.id.autofills_status_before));
		assertEquals("Loving ARTISTNAME", text(again, R.id.autofills_status_during));
		assertEquals("Snap of ARTISTNAME", text(again, R.id.autofills_photo));
		// The second template is stored under key af2 in the autofills preferences file.
		assertEquals("Loving ARTISTNAME", RuntimeEnvironment.getApplication().getSharedPreferences("autofills", 0).getString("af2", null));
	}

	@Test
	public void eulaNamesTheAppAndCompanyAndItsLogoOpensTheStudio() throws Exception {
		more from = openMore();
		from.findViewById(R.id.more_eula).performClick();
		eula screen = AppRun.start(eula.class, AppRun.nextStarted(from)).get();
		String licence = text(screen, R.id.eula_text);
		assertTrue(licence, licence.contains("HullabaLOU App") && licence.contains("Northwind Apps Co."));
		assertOpens(screen, screen.findViewById(R.id.dradetia_logo_overlay), web.class, "http://www.studio.example");
	}

	@Test
	public void webLoadsItsPageStepsBackAndLogsTheVisit() throws Exception {
		more from = openMore();
		from.findViewById(R.id.more_info).performClick();
		ActivityController<web> run = AppRun.start(web.class, AppRun.nextStarted(from));
		web screen = run.get();
		ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.web_browser));
		assertEquals("http://www.samplefest.example/info", page.getLastLoadedUrl());

		// With history available the back key calls goBack and the activity stays open.
		page.setCanGoBack(true);
		back(screen);
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		page.setCanGoBack(false);
		back(screen);
		// Without history goBack is not called again; the count stays at 1 and the activity
		// finishes.
		assertEquals(1, page.getGoBackInvocations());
		assertTrue(screen.isFinishing());

		run.pause();
		// The visit is logged as a Type 13 row whose Description is the loaded url, closed by the
		// pause.
		assertEquals(1, count("SELECT count(*) FROM Analytics WHERE Type = 13 AND Description = 'http://www.samplefest.example/info' AND EndTime >= StartTime"));
	}

	private static more openMore() throws Exception {
		lineup from = AppRun.launch();
		assertTrue(shadowOf(from).clickMenuItem(R.id.mnu_more));
		return AppRun.start(more.class, AppRun.nextStarted(from)).get();
	}

	/**
	 * Clicks button, checks the fired intent's target class and url extra, then starts that screen
	 * so it is created from that intent.
	 */
	private static <T extends Activity> void assertOpens(Activity from, View button, Class<T> screen, String url) {
		button.performClick();
		Intent next = AppRun.nextStarted(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(url, next.getStringExtra("com.dradetia.hullabalou.url"));
		AppRun.start(screen, next);
	}

	private static ViewGroup zoomControls(map screen) {
		ViewGroup content = screen.findViewById(android.R.id.content);
		// The zoom controls are the content view's last child; the cast fails the test if another
		// view is there.
		return (ZoomControls) content.getChildAt(content.getChildCount() - 1);
	}

	/** Draws the map view when it has asked for a redraw, as the system does, and gives the part of the map it shows. */
	private static Rect visible(View view) {
		// Drawing only when invalidated matches the system, so a click that changed nothing leaves
		// scrollRect as it was.
		if (view.isDirty())
			view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		// The copy keeps a Rect the caller has kept, such as start or before, from changing with
		// later gestures.
		return new Rect((Rect) ReflectionHelpers.getField(view, "scrollRect"));
	}

	private static void touch(View view, long down, int action, float x, float y) {
		// Every event of one gesture carries the same down time; the event time is now and the
		// meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static void back(Activity screen) {
		// Key down then key up, as a hardware back press delivers them.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int count(String sql) {
		// AppRun.query gives the single result as a string, here a count.
		return Integer.parseInt(AppRun.query(sql));
	}
}
