/*
 * Robolectric tests that drive the lineup, artist, favourite and news screens through their filter
 * buttons, rows, favourite and sort buttons, map buttons and menus. They check what the lists
 * show, which screen each action starts, which extras it carries and what lands in the database.
 * The local launch helper waits for the sample-data updates before any test reads a list. The
 * rows, text and names helpers turn a list into comparable strings, and filter checks the
 * highlight and the contents together.
 */
package com.dradetia.hullabalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.*;
import android.widget.*;

import com.dradetia.hullabalou.activities.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowInstrumentation;

/** Lineup, artist, favourites and news, driven through their own buttons, rows and menu. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
	/**
	 * X is the package prefix that the intent extra keys carry. NOTES is artist 1's name once the
	 * updates have arrived.
	 */
	private static final String X = "com.dradetia.hullabalou.", NOTES = "The Sample Notes Revisited";
	private static final String[] ALL = { NOTES, "Placeholder Parade", "Dummy Data", "Lorem Ipsum Trio", "Mock Orchestra" };
	/**
	 * Ids of the date and venue filter scroll views, passed to filter.
	 */
	private static final int DATES = R.id.filter_date_scoll, VENUES = R.id.filter_venue_scoll;

	@Test
	public void lineupShowsArtistsAndFiltersByDateVenueAndSort() throws Exception {
		lineup l = launch();
		// Only the first four rows are compared; a row with a missing field yields fewer " | "
		// parts.
		assertEquals(Arrays.asList(NOTES + " | Indie Rock - Chicago, IL | Friday - 7:00 PM | Main",
				"Placeholder Parade | Brass - New Orleans, LA | Saturday - 8:00 PM | Special",
				"Dummy Data | Electronic | Sunday - 6:00 PM | Garden",
				"Lorem Ipsum Trio | Austin, TX | TBA | Big Top"), rows(l).subList(0, 4));
		assertEquals(Arrays.asList(ALL), names(l));
		filter(l, DATES, "Sat", "Placeholder Parade"); // Retired Act plays Saturday too, but is inactive
		filter(l, DATES, "Now Playing", "Mock Orchestra"); // the update moved it to now
		filter(l, DATES, "All", ALL);
		filter(l, VENUES, "Special", "Placeholder Parade", "Mock Orchestra"); // every special event, at any venue
		filter(l, VENUES, "Main", NOTES, "Mock Orchestra");
		filter(l, DATES, "Sun"); // both filters apply together
		// An empty list shows its empty view, whose text is read here.
		assertEquals("No Artists match this filter.", texts(l, android.R.id.empty));
		filter(l, VENUES, "All", "Dummy Data");

		// The date filter is reset so that the sort clicks reorder all five artists.
		filter(l, DATES, "All", ALL);
		ImageButton sort = l.findViewById(R.id.lineup_sort);
		sort.performClick();
		// The first click reorders the list and shows button_timeon; the second restores the
		// default order and button_timeoff.
		assertEquals(Arrays.asList("Lorem Ipsum Trio", "Mock Orchestra", NOTES, "Placeholder Parade", "Dummy Data"), names(l));
		assertEquals(R.drawable.button_timeon, res(sort));
		sort.performClick();
		assertEquals(Arrays.asList(ALL), names(l));
		assertEquals(R.drawable.button_timeoff, res(sort));
		AppRun.exec("UPDATE Venues SET Active = 0");
		// The new lineup instance reads the now-inactive venues when it is built.
		l = AppRun.start(lineup.class, new Intent(l, lineup.class)).get();
		assertEquals(View.GONE, l.findViewById(R.id.filter_venue).getVisibility()); // no venue: no venue row
	}

	@Test
	public void lineupRowFavouriteRowOpenMapAndMenu() throws Exception {
		lineup l = launch();
		// Row 2 is Dummy Data, whose event is EventID 3, as fav(3) and assertArtist below confirm.
		ImageButton fav = row(l, 2).findViewById(R.id.favorite);
		fav.performClick();
		assertEquals(R.drawable.button_remove, res(fav));
		assertEquals("1", fav(3));
		// A freshly built view must read the favourite from the data, not keep the clicked state.
		fav = row(l, 2).findViewById(R.id.favorite); // scrolled away and back: bound again
		assertEquals(R.drawable.button_remove, res(fav));
		fav.performClick();
		assertEquals(R.drawable.button_add, res(fav));
		assertEquals("0", fav(3));
		assertArtist(clickRow(l, 2), 3);
		mapAndMenu(l, R.id.lineup_map, R.id.mnu_favorite, R.id.mnu_news, R.id.mnu_more);
	}

	@Test
	public void artistShowsFieldsAndOpensMediaPhotoSocialNotes() throws Exception {
		lineup l = launch();
		// Filling Media8 and Media9 gives artist 3 nine links, matching the column's child count
		// below.
		AppRun.exec("UPDATE Artists SET Media8 = ?, Media9 = ? WHERE ArtistID = 3", "http://media.example/dummydata/8", "http://media.example/dummydata/9");
		ActivityController<artist> ac = AppRun.start(artist.class, clickRow(l, 2));
		artist a = ac.get();
		assertEquals("Dummy Data | Electronic | Has many media links. | Garden Stage | Sunday - 6:00 PM - 7:00 PM",
				texts(a, R.id.artist_detail_name, R.id.artist_detail_info, R.id.artist_detail_desc, R.id.artist_detail_venue, R.id.artist_detail_date));
		ViewGroup column = a.findViewById(R.id.artist_detail_v_media_buttons);
		assertEquals(9, column.getChildCount()); // six or more links: a column
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.artist_detail_h_media_buttons)).getChildCount());
		// Button m must carry the URL ending in /m; for example, the third button gives a web
		// intent whose url extra ends in /3.
		for (int m = 1; m <= 9; m++) { // 1 opens outside the app, 2 to 9 in the web screen
			Intent w = click(column.getChildAt(m - 1));
			String url = "http://media.example/dummydata/" + m;
			if (m == 1)
				assertEquals(Intent.ACTION_VIEW + " " + url, w.getAction() + " " + w.getDataString());
			else
				assertEquals(web.class.getName() + " " + url, w.getComponent().getClassName() + " " + w.getStringExtra(X + "url"));
		}
		// Photos and social both receive the artist name and the stage name as extras.
		for (Class<?> screen : new Class<?>[] { photos.class, social.class }) {
			Intent s = click(a.findViewById(screen == photos.class ? R.id.artist_detail_photo : R.id.artist_detail_social));
			assertScreen(screen, s);
			assertEquals("Dummy Data", s.getStringExtra(X + "artistname"));
			assertEquals("Garden", s.getStringExtra(X + "stagename"));
		}
		Intent n = click(a.findViewById(R.id.artist_detail_notes));
		assertScreen(notes.class, n);
		assertEquals(3L, n.getLongExtra(X + "artistid", -1));

		// The Type 12 row with Description '3' is artist 3's visit; its EndTime stays null while
		// the screen is showing.
		String visit = "SELECT EndTime FROM Analytics WHERE Description = '3' AND Type = 12";
		assertNull(AppRun.query(visit));
		ac.pause();
		assertNotNull(AppRun.query(visit)); // leaving the artist ends its visit
	}

	@Test
	public void artistFavouriteShowsInLineup() throws Exception {
		lineup l = launch();
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		// Pausing lineup by hand mimics leaving it for the artist screen, so the later resume can
		// read the favourites again.
		in.callActivityOnPause(l);
		ActivityController<artist> ac = AppRun.start(artist.class, clickRow(l, 0));
		ImageButton fav = ac.get().findViewById(R.id.artist_detail_favorite);
		assertEquals(R.drawable.button_add, res(fav));
		fav.performClick();
		assertEquals(R.drawable.button_remove, res(fav));
		assertEquals("1", fav(1));
		// Pausing and stopping the artist screen before lineup resumes mirrors going back.
		ac.pause().stop();
		in.callActivityOnResume(l); // back in lineup
		// The row rebuilt after the resume shows button_remove for the favourite set in the artist
		// screen.
		assertEquals(R.drawable.button_remove, res(row(l, 0).findViewById(R.id.favorite)));
		fav = open(l, 0).findViewById(R.id.artist_detail_favorite);
		fav.performClick();
		assertEquals(R.drawable.button_add, res(fav));
		assertEquals("0", fav(1));
	}

	@Test
	public void artistBuildsInfoNotesMediaAndTimeFromItsData() throws Exception {
		lineup l = launch();
		// Notes appear in the description between dashed lines, ahead of the description text, as
		// the expected string shows.
		AppRun.exec("UPDATE Artists SET Notes = ? WHERE ArtistID = 1", "Bring earplugs");
		// Six media fields for artist 4, opened below as row 3, give the six buttons counted
		// there; artist 1 keeps two links, which show as a row.
		AppRun.exec("UPDATE Artists SET Media1 = ?, Media3 = ?, Media5 = ?, Media6 = ?, Media8 = ?, Media9 = ? WHERE ArtistID = 4", "a", "b", "c", "d", "e", "f");
		artist a = open(l, 0);
		assertEquals("Indie Rock - Chicago, IL | notes - - - - - - - - - - - - - - -\nBring earplugs\n"
				+ "- - - - - - - - - - - - - - - - - - -\nA bundled-image band.\n\nThey play loud. | Main Stage | Friday - 7:00 PM - 8:00 PM",
				texts(a, R.id.artist_detail_info, R.id.artist_detail_desc, R.id.artist_detail_venue, R.id.artist_detail_date));
		ViewGroup row = a.findViewById(R.id.artist_detail_h_media_buttons);
		assertEquals(2, row.getChildCount()); // fewer than six links: a row
		assertEquals(View.GONE, a.findViewById(R.id.artist_detail_v_media_buttons).getVisibility());
		// image first asserts that the switcher shows its second child, then the drawable is
		// checked.
		assertNotNull(image(a).getDrawable()); // the bundled image

		a = open(l, 3);
		// With no image, the c_nophoto resource is shown.
		assertEquals(R.drawable.c_nophoto, res(image(a)));
		assertEquals("Austin, TX | TBA | Big Top Stage",
				texts(a, R.id.artist_detail_info, R.id.artist_detail_date, R.id.artist_detail_venue));
		assertEquals(6, ((ViewGroup) a.findViewById(R.id.artist_detail_v_media_buttons)).getChildCount()); // six: a column
		assertEquals(View.INVISIBLE, a.findViewById(R.id.artist_detail_h_media_buttons).getVisibility());
	}

	@Test
	public void favouritesListFilterSortRemoveAndOpen() throws Exception {
		lineup l = launch();
		favorite f = AppRun.start(favorite.class, menu(l, R.id.mnu_favorite)).get();
		assertEquals("No Artists in your schedule yet. Add some from the lineup.", texts(f, android.R.id.empty));
		assertEquals(0, f.getListAdapter().getCount());
		mapAndMenu(f, R.id.favorite_map, R.id.mnu_lineup, R.id.mnu_news, R.id.mnu_more);
		// Rows 0, 2 and 3 are favourited from lineup, so the restarted favourite screen lists
		// those three.
		for (int r : new int[] { 0, 2, 3 })
			row(l, r).findViewById(R.id.favorite).performClick();
		f = AppRun.start(favorite.class, menu(l, R.id.mnu_favorite)).get();
		assertEquals(Arrays.asList(NOTES + " | Friday - 7:00 PM | Main", "Dummy Data | Sunday - 6:00 PM | Garden",
				"Lorem Ipsum Trio | TBA | Big Top"), rows(f));
		filter(f, DATES, "Sun", "Dummy Data");
		filter(f, DATES, "All", NOTES, "Dummy Data", "Lorem Ipsum Trio");
		ImageButton sort = f.findViewById(R.id.favorite_sort);
		sort.performClick();
		// The sort button toggles as it does in lineup: the first click reorders the list and the
		// second restores it.
		assertEquals(Arrays.asList("Lorem Ipsum Trio", NOTES, "Dummy Data"), names(f));
		assertEquals(R.drawable.button_timeon, res(sort));
		sort.performClick();
		assertEquals(Arrays.asList(NOTES, "Dummy Data", "Lorem Ipsum Trio"), names(f));
		assertEquals(R.drawable.button_timeoff, res(sort));
		assertArtist(clickRow(f, 1), 3);

		View row = row(f, 1);
		// Removing hides the row at once and clears the favourite in the database. It also starts
		// a screen, which is started here to see the list without Dummy Data.
		row.findViewById(R.id.favorite_remove).performClick();
		assertEquals(View.GONE, row.getVisibility());
		assertEquals("0", fav(3));
		f = AppRun.start(favorite.class, AppRun.nextStarted(f)).get();
		assertEquals(Arrays.asList(NOTES, "Lorem Ipsum Trio"), names(f));
	}

	@Test
	public void nowPlayingKeepsEventsFromAnHourBeforeToTwoHoursAfterNow() throws Exception {
		lineup l = launch();
		// StartDate is set in seconds from now. Offsets -3000 and +7000 stay in Now Playing and
		// -4000 and +7400 fall out, so events 1 and 3 remain; Mock Orchestra is there from the
		// update.
		long now = System.currentTimeMillis() / 1000;
		AppRun.exec("UPDATE Events SET StartDate = ? + CASE EventID WHEN 1 THEN -3000 WHEN 2 THEN -4000 WHEN 3 THEN 7000 ELSE 7400 END"
				+ ", Favorite = 1 WHERE EventID IN (1, 2, 3, 4)", now);
		filter(l, DATES, "Now Playing", NOTES, "Dummy Data", "Mock Orchestra");
		// Favourite = 1 on events 1 to 4 makes the favourites' Now Playing show the same two kept
		// events.
		filter(AppRun.start(favorite.class, menu(l, R.id.mnu_favorite)).get(), DATES, "Now Playing", NOTES, "Dummy Data");
	}

	@Test
	public void newsListsStoriesNewestFirstAndOpensLink() throws Exception {
		news n = AppRun.start(news.class, menu(launch(), R.id.mnu_news)).get();
		assertEquals(0, n.getListAdapter().getCount()); // the sample Feed1URL names no reachable host
		assertEquals("No news yet.", texts(n, android.R.id.empty));
		mapAndMenu(n, R.id.news_map, R.id.mnu_lineup, R.id.mnu_favorite, R.id.mnu_more);
		// point Feed1URL at the seed stand-in and start lineup again
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("settings", 0).edit().putString("Feed1URL", AppRun.seed().url() + "news.xml").commit();
		lineup l = AppRun.start(lineup.class, new Intent(app, lineup.class)).get();
		// The feed is fetched in the background, so the test waits until the three stories are in
		// the Stories table.
		AppRun.waitFor("the news feed", () -> "3".equals(AppRun.query("SELECT COUNT(*) FROM Stories WHERE Title IN ('Lineup announced', 'Day schedule posted', 'Gates open at noon')")));
		n = AppRun.start(news.class, menu(l, R.id.mnu_news)).get();
		List<String> expected = Arrays.asList("Gates open at noon each day. | Mon, 20 Sep 2027 08:00:00 -0500",
				"Set times for Friday, Saturday and Sunday are up. | Wed, 01 Sep 2027 15:30:00 -0500",
				"The full Sample Fest 2027 lineup is out. | Mon, 16 Aug 2027 09:30:00 -0500");
		List<String> shown = rows(n);
		shown.retainAll(expected); // the feed may carry more stories than these three
		assertEquals(expected, shown);
		// The second expected story is found by its text in the full list, and clicking it must
		// open its link in the web screen.
		Intent i = clickRow(n, rows(n).indexOf(expected.get(1)));
		assertScreen(web.class, i);
		assertEquals("http://www.samplefest.example/news/schedule", i.getStringExtra(X + "url"));
	}

	// --- helpers ---

	/** Lineup, once the database and static updates have come back and changed the sample data. */
	private static lineup launch() throws Exception {
		lineup l = AppRun.launch();
		// Waits until artist 1 and venue 2 carry their updated names, which only the background
		// updates write.
		AppRun.waitFor("the updates", () -> NOTES.equals(AppRun.query("SELECT Name FROM Artists WHERE ArtistID = 1"))
				&& "Big Top".equals(AppRun.query("SELECT Name FROM Venues WHERE VenueID = 2")));
		filter(l, DATES, "All"); // requery, so the list shows the updated data
		return l;
	}

	private static Intent menu(Activity a, int item) {
		// A RoboMenu filled by the activity's own onCreateOptionsMenu lets the test select an item
		// without a real menu. The intent that the selection starts is returned.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(item));
		return AppRun.nextStarted(a);
	}

	/** The map button and each menu item open their screens. */
	private static void mapAndMenu(Activity a, int mapButton, int... items) {
		assertScreen(map.class, click(a.findViewById(mapButton)));
		for (int i : items)
			assertScreen(i == R.id.mnu_lineup ? lineup.class : i == R.id.mnu_favorite ? favorite.class : i == R.id.mnu_news ? news.class : more.class, menu(a, i));
	}

	private static Intent click(View v) {
		v.performClick();
		return AppRun.nextStarted((Activity) v.getContext());
	}

	private static Intent clickRow(ListActivity a, int pos) {
		// The row view passed in is built fresh; the listener receives the position and the
		// adapter's item id.
		a.getListView().performItemClick(row(a, pos), pos, a.getListAdapter().getItemId(pos));
		return AppRun.nextStarted(a);
	}

	private static void assertScreen(Class<?> screen, Intent i) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
	}

	private static void assertArtist(Intent i, long id) {
		assertScreen(artist.class, i);
		assertEquals(id, i.getLongExtra(X + "artistid", -1));
	}

	private static View row(ListActivity a, int pos) {
		return a.getListAdapter().getView(pos, null, a.getListView());
	}

	/** Each row's texts, joined with " | ". */
	private static List<String> rows(ListActivity a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			out.add(text(row(a, i)));
		return out;
	}

	private static String text(View v) {
		// For example, a row of TextViews "A", "" and "B" gives "A | B": empty texts add nothing,
		// and the separator goes only between non-empty parts. Nested groups are flattened the
		// same way.
		String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String c = text(((ViewGroup) v).getChildAt(i));
			t += t.isEmpty() || c.isEmpty() ? c : " | " + c;
		}
		return t;
	}

	private static List<String> names(ListActivity a) {
		List<String> out = rows(a);
		// Keeps the first " | " part, the first non-empty text in each row.
		out.replaceAll(r -> r.split(" \\| ")[0]);
		return out;
	}

	/** Clicks the filter button; only it is highlighted, and the list shows those names. */
	private static void filter(ListActivity a, int scroll, String label, String... names) {
		ViewGroup b = (ViewGroup) ((ViewGroup) a.findViewById(scroll)).getChildAt(0);
		for (int i = 0; i < b.getChildCount(); i++)
			if (((TextView) b.getChildAt(i)).getText().toString().equals(label))
				b.getChildAt(i).performClick();
		for (int i = 0; i < b.getChildCount(); i++) {
			TextView t = (TextView) b.getChildAt(i);
			boolean lit = t.getBackground() != null && res(t.getBackground()) == R.drawable.c_filter_highlight;
			assertEquals(t.getText() + " highlighted", t.getText().toString().equals(label), lit);
		}
		// "All" with no names only refreshes the list and skips the check. Any other label with no
		// names expects an empty list, as with Sun under Main.
		if (names.length > 0 || !label.equals("All"))
			assertEquals(Arrays.asList(names), names(a));
	}

	private static ImageView image(artist a) {
		ViewSwitcher v = a.findViewById(R.id.artist_detail_image);
		// Fails unless the switcher has moved to its second child.
		assertEquals(1, v.getDisplayedChild());
		return (ImageView) v.getChildAt(1);
	}

	private static int res(View v) {
		return res(((ImageView) v).getDrawable());
	}

	private static int res(Drawable d) {
		// Robolectric records the resource id a drawable was created from, so assertions compare
		// ids such as R.drawable.button_add.
		return shadowOf(d).getCreatedFromResId();
	}

	private static String fav(int event) {
		// Reads one event's Favorite column as text, "1" or "0", or null when no such event
		// exists.
		return AppRun.query("SELECT Favorite FROM Events WHERE EventID = " + event);
	}

	private static artist open(ListActivity a, int row) {
		return AppRun.start(artist.class, clickRow(a, row)).get();
	}

	private static String texts(Activity a, int... ids) {
		List<String> out = new ArrayList<>();
		for (int id : ids)
			out.add(text(a.findViewById(id)));
		return String.join(" | ", out);
	}
}
