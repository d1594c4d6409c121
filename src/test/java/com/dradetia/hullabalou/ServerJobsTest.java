/*
 * Robolectric tests for the jobs that talk to servers: splash's update check, the news feed,
 * server-sent database updates, artist image downloads, analytics uploads started by an alarm,
 * crash mail, and the application's request queue. Most tests use the seed server whose url
 * AppRun.seed() gives. They poll with AppRun.waitFor until background work shows up in the
 * database, in files or in views. fetch and upload run the provider and the analytics service the
 * way the queue and the alarm would, so their results can be checked once they return. Settings
 * are changed through the settings preferences file, and a new lineup is started where the app
 * must read them again.
 */
package com.dradetia.hullabalou;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hullabalou.activities.artist;
import com.dradetia.hullabalou.activities.lineup;
import com.dradetia.hullabalou.activities.news;
import com.dradetia.hullabalou.activities.splash;
import com.dradetia.hullabalou.data.Feed;
import com.dradetia.hullabalou.data.DatabaseHelper;
import com.dradetia.hullabalou.data.Request;
import com.dradetia.hullabalou.stubs.SeedServer;
import com.dradetia.hullabalou.util.AnalyticsService;
import com.dradetia.hullabalou.util.RepeatingAlarm;
import com.dradetia.hullabalou.util.VersionXMLHandler;
import com.dradetia.hullabalou.views.WebImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.xml.sax.InputSource;

/** Jobs that talk to servers: update check, news, database updates, artist images, analytics, crash mail, request queue. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Holds the refusing server's files; JUnit deletes the folder after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updateCheckOffersTheNewerVersion() throws Exception {
		splash s = splash();
		AlertDialog offer = offer(s);
		assertEquals("A new version of the Sample Fest guide is available.", AppRun.message(offer));
		offer.getButton(BUTTON_POSITIVE).performClick();
		Intent upgrade = AppRun.nextStarted(s);
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		assertEquals("http://updates.example/app", upgrade.getDataString());
		// A new splash runs a new check, so dialog 0 is offered again.
		s = splash();
		offer(s).getButton(BUTTON_NEGATIVE).performClick();
		assertLineup(s);
	}

	@Test
	public void updateCheckFallsBackToLineup() throws Exception {
		shadowOf(getApplication()).checkActivities(true); // no market takes the VIEW
		splash s = splash();
		// With nothing to take the VIEW intent, accepting the offer still leads to lineup.
		offer(s).getButton(BUTTON_POSITIVE).performClick();
		assertLineup(s);
		PackageInfo app = shadowOf(s.getPackageManager()).getInternalMutablePackageInfo(s.getPackageName());
		app.versionCode = 2; // the server's version
		assertLineup(s = splash());
		// Once the installed version matches the server's, no dialog 0 is made and splash goes
		// straight to lineup.
		assertNull(shadowOf(s).getDialogById(0));
		app.versionCode = 1;
		AppRun.exec("UPDATE Settings SET AppID = ?", "unknown"); // no document on the server: as when it is down
		assertLineup(s = splash());
		assertNull(shadowOf(s).getDialogById(0));
	}

	@Test
	public void versionDocumentKeepsTheWholeUpdateServer() throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		VersionXMLHandler handler = new VersionXMLHandler();
		spf.newSAXParser().parse(new InputSource(new StringReader(
				"<response><version>2</version><updateserver>http://updates.example/app?a=1&amp;b=2</updateserver></response>")), handler);
		assertEquals(2, handler.getParsedData().getVersion());
		assertEquals("http://updates.example/app?a=1&b=2", handler.getParsedData().getUpdateServer());
	}

	@Test
	public void newsFeedBecomesStoriesOnceEachListedNewestFirst() throws Exception {
		lineup first = AppRun.launch();
		String feed = AppRun.seed().url() + "news.xml";
		settings().edit().putString("Feed1URL", feed).commit();
		// A new lineup is started so the fetch runs with the Feed1URL just written.
		lineup screen = relaunch(first);
		AppRun.waitFor("the stories", () -> AppRun.query("SELECT COUNT(*) FROM Stories").equals("4"));
		// Running the same feed again through the provider must leave the story count at 4.
		fetch(screen, 0, new Vector<>(List.of(new Feed(1, "News", feed, -1))));
		assertEquals("4", AppRun.query("SELECT COUNT(*) FROM Stories"));
		shadowOf(screen).clickMenuItem(R.id.mnu_news);
		news list = next(screen, news.class);
		assertEquals(Arrays.asList(
				"Gates open at noon each day. | Mon, 20 Sep 2027 08:00:00 -0500",
				"Parking passes are on sale now. | Fri, 10 Sep 2027 10:00:00 -0500",
				"Set times for Friday, Saturday and Sunday are up. | Wed, 01 Sep 2027 15:30:00 -0500",
				"The full Sample Fest 2027 lineup is out. | Mon, 16 Aug 2027 09:30:00 -0500"),
				rows(list, R.id.description, R.id.pubDate));
	}

	@Test
	public void databaseUpdatesRunTheServersSqlOnce() throws Exception {
		lineup screen = AppRun.launch();
		AppRun.waitFor("the updates", () -> AppRun.query("PRAGMA user_version").equals("3")
				&& settings().getInt("StaticDBVersion", 0) == 1);
		screen.findViewById(R.id.lineup_sort).performClick();
		List<String> rows = rows(screen, R.id.artistname, R.id.venue);
		// Rows added by the server's SQL show in the lineup list, as "artist | venue".
		assertTrue(rows.toString(), rows.contains("The Sample Notes Revisited | Main"));
		assertTrue(rows.toString(), rows.contains("Lorem Ipsum Trio | Big Top"));
		// Type 4 with data 3 and type 6 with data 1 repeat the versions already applied, so
		// neither returns a response.
		assertNull(fetch(screen, 4, 3).response);
		assertNull(fetch(screen, 6, 1).response);
		assertEquals("3", AppRun.query("PRAGMA user_version"));
	}

	@Test
	public void artistImageIsDownloadedCachedAndReused() throws Exception {
		DatabaseHelper installed = new DatabaseHelper(getApplication());
		installed.createDataBase(); // installed before the launch, so the image URL can name this run's stand-in
		installed.close();
		// The ImageURL must point at this run's seed server, whose url is known only after
		// AppRun.seed().
		AppRun.exec("UPDATE Artists SET ImageURL = ? WHERE ArtistID = 2", AppRun.seed().url() + "artists/sample.png");
		lineup screen = AppRun.launch();
		// Cached under the artist_ prefix plus the url's file name.
		File cached = new File(screen.getFilesDir(), "artist_sample.png");
		AppRun.waitFor("the artist image", () -> cached.exists()
				&& "sample.png".equals(AppRun.query("SELECT Image FROM Artists WHERE ArtistID = 2")));
		View row = screen.getListView().getChildAt(1); // Placeholder Parade: only an ImageURL
		assertNotNull(bitmap((WebImageView) row.findViewById(R.id.artistimage)));
		// Position 1 with id 2 opens artist 2's page.
		screen.getListView().performItemClick(row, 1, 2); // artist 2's page binds it again
		artist page = next(screen, artist.class);
		Bitmap shown = bitmap((WebImageView) page.findViewById(R.id.artist_detail_image));
		assertTrue(shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromStream() instanceof FileInputStream); // the cached file

		// a view with only a url caches the image under the url's file name; resized, it fits its width
		WebImageView plain = new WebImageView(screen, "", 0, AppRun.seed().url() + "artists/sample.png", false);
		plain.setResize(true);
		screen.addContentView(plain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		plain.loadImage();
		AppRun.waitFor("the plain view's image", () -> new File(screen.getFilesDir(), "sample.png").exists());
		// With resize on, the bitmap is scaled to the view's width.
		assertEquals(plain.getWidth(), bitmap(plain).getWidth());
	}

	@Test
	public void missingArtistImageShowsNoPhoto() throws Exception {
		lineup screen = AppRun.launch();
		View row = screen.getListAdapter().getView(2, null, screen.getListView()); // Dummy Data: no image
		assertNoPhoto((WebImageView) row.findViewById(R.id.artistimage));
		WebImageView broken = new WebImageView(screen, "", 1, AppRun.seed().url() + "artists/missing.png", false);
		screen.addContentView(broken, new ViewGroup.LayoutParams(10, 10));
		broken.loadImage();
		// The failure is seen once child 1's ImageView has any drawable.
		AppRun.waitFor("the failed download", () -> ((ImageView) broken.getChildAt(1)).getDrawable() != null);
		assertNoPhoto(broken);
		assertFalse(new File(screen.getFilesDir(), "artist_missing.png").exists());
	}

	@Test
	public void analyticsAlarmUploadsFinishedRowsAndDeletesThem() throws Exception {
		AppRun.launch();
		List<String> received = AppRun.seed().analyticsRows();
		settings().edit().putString("AnalyticsURL", AppRun.seed().url() + "Analytics/").commit();
		int before = received.size();
		String finished = AppRun.query("SELECT COUNT(*) FROM Analytics WHERE EndTime IS NOT NULL");
		upload();
		// One received entry per finished row, counted from the rows the seed server held before.
		assertEquals(finished, String.valueOf(received.size() - before));
		assertEquals("sample", new JSONObject(received.get(before)).getString("AppID"));
		assertEquals("0", AppRun.query("SELECT COUNT(*) FROM Analytics WHERE EndTime IS NOT NULL"));
		// Open rows, with no EndTime, are neither sent nor deleted.
		assertEquals("1", AppRun.query("SELECT COUNT(*) FROM Analytics")); // lineup's visit, still open
		ServiceController<AnalyticsService> nothingToSend = alarm();
		assertTrue(shadowOf(nothingToSend.get()).isStoppedBySelf());
		nothingToSend.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void analyticsUploadsQuotesAndBackslashes() throws Exception {
		AppRun.launch();
		List<String> received = AppRun.seed().analyticsRows();
		settings().edit().putString("AnalyticsURL", AppRun.seed().url() + "Analytics/").putString("AppID", "a\\\"b").commit();
		AppRun.exec("UPDATE Analytics SET Description = ? WHERE EndTime IS NOT NULL", "The \"Sample\" Notes \\ live");
		upload();
		JSONObject last = new JSONObject(received.get(received.size() - 1));
		assertEquals("a\\\"b", last.getString("AppID"));
		assertEquals("The \"Sample\" Notes \\ live", last.getString("Description"));
		assertEquals("0", AppRun.query("SELECT COUNT(*) FROM Analytics WHERE EndTime IS NOT NULL"));
	}

	@Test
	public void analyticsRowsStayWhenTheUploadFails() throws Exception {
		AppRun.launch();
		Files.writeString(tmp.newFile("refuse").toPath(), "{\"Code\":500,\"Message\":\"try later\"}");
		SeedServer refusing = SeedServer.start(0, tmp.getRoot());
		int closed;
		// The port of a socket that was opened and then closed at once, so nothing is listening
		// there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String finished = AppRun.query("SELECT COUNT(*) FROM Analytics WHERE EndTime IS NOT NULL");
		try {
			for (String url : new String[] { refusing.url() + "refuse", "http://127.0.0.1:" + closed + "/Analytics/" }) {
				settings().edit().putString("AnalyticsURL", url).commit();
				upload();
				// The url is the failure message, showing which of the two cases kept or lost
				// rows.
				assertEquals(url, finished, AppRun.query("SELECT COUNT(*) FROM Analytics WHERE EndTime IS NOT NULL"));
			}
		} finally {
			// Stops the refusing server even when an assertion fails.
			refusing.stop();
		}
	}

	@Test
	public void crashIsOfferedByMailOnTheNextLineupStart() throws Exception {
		lineup screen = AppRun.launch();
		assertNull(shadowOf(screen).peekNextStartedActivity()); // no report, no mail
		// The default handler is called directly with a known message; it returns, so the test
		// goes on and finds that message in the mail.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom in a test"));
		screen = relaunch(screen);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom in a test"));
		screen = relaunch(screen);
		assertNull(shadowOf(screen).peekNextStartedActivity()); // the report went with the first mail
	}

	@Test
	public void requestQueueHandsBackCachesAndRetries() throws Exception {
		EventApplication app = (EventApplication) getApplication();
		String image = AppRun.seed().url() + "artists/sample.png";
		// The AtomicReference lets the waitFor poll see the array that the callback sets.
		AtomicReference<int[]> ids = new AtomicReference<>();
		Request.IResponseHandler callback = (type, user, ticket, r) -> ids.set(new int[] { type, user, ticket });
		Request r = new Request();
		r.url = image;
		int ticket = app.queueRequest(7, 11, r, callback, false);
		AppRun.waitFor("the callback", () -> ids.get() != null);
		assertArrayEquals(new int[] { 7, 11, ticket }, ids.get());
		assertTrue(r.success);
		assertTrue(r.response instanceof Bitmap);
		// A request queued with a callback is handed back through it, not kept in the cache.
		assertFalse(app.isRequestCached(ticket));

		Request c = new Request();
		c.url = image;
		int cached = app.cacheRequest(7, 12, c);
		AppRun.waitFor("the cached request", () -> app.isRequestCached(cached));
		// Passing true returns the cached request and leaves it in place; passing false returns it
		// and removes it, so the next lookup gives null.
		assertSame(c, app.getCompletedRequest(cached, true));
		assertSame(c, app.getCompletedRequest(cached, false));
		assertFalse(app.isRequestCached(cached));
		assertNull(app.getCompletedRequest(cached, false));

		app.setMaximumRetryTimes(3);
		ids.set(null);
		Request f = new Request();
		f.url = AppRun.seed().url() + "artists/missing.png";
		app.queueRequest(7, 13, f, callback, false);
		AppRun.waitFor("the failed request", () -> ids.get() != null);
		assertFalse(f.success);
		// The missing image fails on each try, so the request reports failure after exactly the 3
		// retries allowed.
		assertEquals(3, f.retryTimes);
	}

	private static splash splash() throws Exception {
		// The seed server is started before splash, whose update check needs it.
		AppRun.seed();
		return Robolectric.buildActivity(splash.class).setup().get();
	}

	private static AlertDialog offer(splash s) {
		// Dialog 0 must exist and be showing; an existing dialog alone does not count.
		AppRun.waitFor("the update offer", () -> shadowOf(s).getDialogById(0) != null && shadowOf(s).getDialogById(0).isShowing());
		return (AlertDialog) shadowOf(s).getDialogById(0);
	}

	private static void assertLineup(splash s) {
		assertEquals(lineup.class.getName(), AppRun.nextStarted(s).getComponent().getClassName());
	}

	/** Lineup's menu to news, and news' menu back to a new lineup. */
	private static lineup relaunch(lineup from) {
		shadowOf(from).clickMenuItem(R.id.mnu_news);
		news n = next(from, news.class);
		shadowOf(n).clickMenuItem(R.id.mnu_lineup);
		return next(n, lineup.class);
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = AppRun.nextStarted(from);
		// Fails unless the intent targets the expected class, then builds that screen from it.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return AppRun.start(screen, intent).get();
	}

	/** Runs a lineup request with the app's provider and hands the result to lineup, as the queue does. */
	private static Request fetch(lineup screen, int type, Object data) {
		Request r = new Request();
		r.typeId = type;
		r.data = data;
		((EventApplication) getApplication()).getProvider().processRequest(r);
		screen.onResponseCompleted(r.success, type, type, 0, r);
		return r;
	}

	private static ServiceController<AnalyticsService> alarm() {
		// The receiver is called directly; it must start AnalyticsService and hold a wake lock
		// while it does.
		new RepeatingAlarm().onReceive(getApplication(), new Intent(getApplication(), RepeatingAlarm.class));
		Intent started = shadowOf(getApplication()).getNextStartedService();
		assertEquals(AnalyticsService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Create, then one start command with flags 0 and start id 1, as the system would deliver
		// it.
		return Robolectric.buildService(AnalyticsService.class, started).create().startCommand(0, 1);
	}

	/** The alarm's upload up to the service stopping itself; the system then destroys it. */
	private static void upload() {
		ServiceController<AnalyticsService> service = alarm();
		// The service counts as stopped once it has called stopSelf.
		AppRun.waitFor("the service to stop", () -> shadowOf(getApplication()).getNextStoppedService() != null);
		service.destroy();
		// Destroying the service must release the wake lock the alarm took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static Bitmap bitmap(WebImageView view) {
		// Child 1 of a WebImageView holds the image; this assumes a BitmapDrawable there.
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) view.getChildAt(1)).getDrawable()).getBitmap();
	}

	private static void assertNoPhoto(WebImageView view) {
		// Displayed child 1 is the image, and its drawable was made from c_nophoto.
		assertEquals(1, view.getDisplayedChild());
		assertEquals(R.drawable.c_nophoto, shadowOf((android.graphics.drawable.Drawable) ((ImageView) view.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	private static List<String> rows(ListActivity screen, int first, int second) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row for each position, joined as
			// "first | second" like the expected lists.
			View row = screen.getListAdapter().getView(i, null, screen.getListView());
			rows.add(((TextView) row.findViewById(first)).getText() + " | " + ((TextView) row.findViewById(second)).getText());
		}
		return rows;
	}

	private static SharedPreferences settings() {
		// Mode 0 is MODE_PRIVATE; the file is shared with the app, so edits here change what it
		// reads.
		return getApplication().getSharedPreferences("settings", 0);
	}
}
