package com.dradetia.hullabalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hullabalou.activities.artist;
import com.dradetia.hullabalou.activities.lineup;
import com.dradetia.hullabalou.activities.logins;
import com.dradetia.hullabalou.activities.more;
import com.dradetia.hullabalou.activities.photos;
import com.dradetia.hullabalou.activities.social;
import com.dradetia.hullabalou.activities.web;
import com.dradetia.hullabalou.fb.SessionEvents;
import com.dradetia.hullabalou.stubs.TwitterServer;
import com.dradetia.hullabalou.twitter.TwitterOAuth;
import com.facebook.android.AsyncFacebookRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		// posts is static and outlives each test, so it is emptied first; the Facebook checks
		// index into it from zero.
		AsyncFacebookRunner.posts.clear();
		twitter = AppRun.twitter();
	}

	@Test
	public void facebookLoginKeepsSessionAndLogsOut() throws Exception {
		ActivityController<logins> first = openLogins();
		// Taken while only the first logins screen is live; after a second one starts and the
		// first is destroyed, the count must match again, so the first screen's session listeners
		// must have been removed.
		int listeners = listeners();
		logins screen = first.get();
		ImageView fb = screen.findViewById(R.id.logins_fb);
		assertEquals(R.drawable.fb_login_button, image(fb));
		fb.performClick();
		assertEquals(R.drawable.fb_logout_button, image(fb));

		// A fresh logins screen must already show the logout button: the session made by the first
		// screen is not tied to it.
		logins again = AppRun.start(logins.class, new Intent(screen, logins.class)).get();
		ImageView fb2 = again.findViewById(R.id.logins_fb);
		assertEquals(R.drawable.fb_logout_button, image(fb2));
		first.pause().stop().destroy(); // the screen gone for good lets its session listeners go
		assertEquals(listeners, listeners());
		fb2.performClick();
		assertEquals(R.drawable.fb_login_button, image(fb2));
		// Logging out must also drop the stored token, not only swap the button image.
		assertNull(screen.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", null));
	}

	@Test
	public void twitterSignsInByPinAndLogsOut() throws Exception {
		ActivityController<logins> controller = openLogins();
		logins screen = controller.get();
		ImageView tw = screen.findViewById(R.id.logins_twitter);
		assertEquals(R.drawable.twitter_login_button, image(tw));
		// Paused as when another screen covers it; the Twitter button is checked only after the
		// resume below.
		controller.pause();
		signInTwitter(screen);
		SharedPreferences prefs = screen.getSharedPreferences("Twitter_Prefs", Context.MODE_PRIVATE);
		assertTrue(prefs.getString("user_token", "").startsWith("acc"));
		assertNotNull(prefs.getString("user_secret", null));
		assertNull(prefs.getString("request_token", null));

		controller.resume();
		assertEquals(R.drawable.twitter_logout, image(tw));
		tw.performClick();
		assertEquals(R.drawable.twitter_login_button, image(tw));
		assertNull(prefs.getString("user_token", null));
		assertNull(prefs.getString("user_secret", null));
	}

	@Test
	public void socialPostsToFacebookOnceConnected() throws Exception {
		logins start = openLogins().get();
		social screen = openFromArtist(start, R.id.artist_detail_social, social.class);
		// DateFirst is left as seeded here and the text reads "Going to see"; the Twitter test
		// moves DateFirst a minute into the past and gets "Watching".
		String text = "Going to see Mock Orchestra at Main, Sample Fest 2027";
		assertEquals(text, ((TextView) screen.findViewById(R.id.social_text_example)).getText().toString());

		screen.findViewById(R.id.social_fb).performClick();
		// Not signed in yet: the dialog's positive button starts logins, which the test then opens
		// from the recorded Intent.
		shown(screen, R.string.fb_not_connected_text_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		logins l = AppRun.start(logins.class, AppRun.nextStarted(screen)).get();
		l.findViewById(R.id.logins_fb).performClick();

		screen.findViewById(R.id.social_fb).performClick();
		AlertDialog ok = shown(screen, R.string.social_success_message);
		assertEquals(1, AsyncFacebookRunner.posts.size());
		assertEquals("me/feed", AsyncFacebookRunner.posts.get(0).getString("graph_path"));
		assertEquals(text, AsyncFacebookRunner.posts.get(0).getString("message"));
		ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("OK to close the screen", screen::isFinishing);

		social again = openFromArtist(start, R.id.artist_detail_social, social.class);
		again.findViewById(R.id.social_fb).performClick();
		shown(again, R.string.social_dup_error_message);
		assertEquals(1, AsyncFacebookRunner.posts.size());
	}

	@Test
	public void socialPostsToTwitterOnceSignedIn() throws Exception {
		logins start = openLogins().get();
		// From DateFirst on, the during template
		start.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("DateFirst", System.currentTimeMillis() / 1000 - 60).commit();
		social screen = openFromArtist(start, R.id.artist_detail_social, social.class);
		String text = "Watching Mock Orchestra at Main, Sample Fest 2027";
		assertEquals(text, ((TextView) screen.findViewById(R.id.social_text_example)).getText().toString());

		screen.findViewById(R.id.social_twitter).performClick();
		shown(screen, R.string.twitter_not_connected_text_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		signInTwitter(AppRun.start(logins.class, AppRun.nextStarted(screen)).get());

		// statuses() returns a copy, so index before is the first status added after this count.
		int before = twitter.statuses().size();
		screen.findViewById(R.id.social_twitter).performClick();
		shown(screen, R.string.social_success_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(text, twitter.statuses().get(before));
		AppRun.waitFor("OK to close the screen", screen::isFinishing);

		// The API refuses the same status again: the error dialog
		social again = openFromArtist(start, R.id.artist_detail_social, social.class);
		again.findViewById(R.id.social_twitter).performClick();
		shown(again, R.string.social_error_message);
		// Still one more than before: the duplicate refusal left the list unchanged.
		assertEquals(before + 1, twitter.statuses().size());
	}

	@Test
	public void socialPostsToBoth() throws Exception {
		logins start = openLogins().get();
		start.findViewById(R.id.logins_fb).performClick();
		signInTwitter(start);
		social screen = openFromArtist(start, R.id.artist_detail_social, social.class);
		String text = "Both " + System.nanoTime();
		((TextView) screen.findViewById(R.id.social_text_example)).setText(text);
		screen.findViewById(R.id.social_both).performClick();
		// The posts complete asynchronously, so both results are awaited before the success dialog
		// is looked for.
		AppRun.waitFor("both posts", () -> twitter.statuses().contains(text) && AsyncFacebookRunner.posts.size() == 1);
		shown(screen, R.string.social_success_message);
		assertEquals(text, AsyncFacebookRunner.posts.get(0).getString("message"));
	}

	@Test
	public void photoPostUploadsScaledRotatedCopy() throws Exception {
		logins start = openLogins().get();
		// The name holds a $, which the caption and the Facebook message must carry through
		// unchanged.
		AppRun.exec("UPDATE Artists SET Name = 'Ca$h Orchestra' WHERE ArtistID = 6");
		File picked = new File(start.getFilesDir(), "picked.png");
		// A blank 1600x800 picture in the app's files folder; MediaProvider hands its path back as
		// the DATA column.
		ImageIO.write(new BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB), "png", picked);
		MediaProvider.path = picked.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");

		photos screen = openFromArtist(start, R.id.artist_detail_photo, photos.class);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ImageView preview = screen.findViewById(R.id.photos_image);
		// The preview is a quarter of each side, 1600x800 to 400x200, and the rotate button swaps
		// the sides to 200x400.
		assertSize(400, 200, ((BitmapDrawable) preview.getDrawable()).getBitmap());
		screen.findViewById(R.id.photos_rotate).performClick();
		assertSize(200, 400, ((BitmapDrawable) preview.getDrawable()).getBitmap());
		assertEquals("Ca$h Orchestra at Main, Sample Fest 2027", ((TextView) screen.findViewById(R.id.photos_caption)).getText().toString());

		screen.findViewById(R.id.photos_fb_button).performClick();
		shown(screen, R.string.fb_not_connected_text_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.start(logins.class, AppRun.nextStarted(screen)).get().findViewById(R.id.logins_fb).performClick();
		// Signing in alone posts nothing; the photo goes up only on the next press of the Facebook
		// button.
		assertTrue(AsyncFacebookRunner.posts.isEmpty());

		screen.findViewById(R.id.photos_fb_button).performClick();
		shown(screen, R.string.social_success_message);
		Bundle post = AsyncFacebookRunner.posts.get(0);
		assertEquals("me/photos", post.getString("graph_path"));
		assertEquals("Ca$h Orchestra at Main, Sample Fest 2027", post.getString("message"));
		// Halved (1600 / 720 rounds down to 2) and turned a quarter
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the bounds are read, so the uploaded file's size is checked without decoding its
		// pixels.
		BitmapFactory.decodeFile(post.getString("upload_image"), bounds);
		assertEquals(400, bounds.outWidth);
		assertEquals(800, bounds.outHeight);
	}

	@Test
	public void cancelledPickClosesPhotos() throws Exception {
		photos screen = openFromArtist(openLogins().get(), R.id.artist_detail_photo, photos.class);
		// A cancelled pick carries no data Intent; the photos screen must then finish itself.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
	}

	// ---- helpers ----

	/** The media store as a picker's Uri reaches it: one row whose DATA column is the image's file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; static because Robolectric creates
		 * the provider instance from the class.
		 */
		static String path;

		/**
		 * Answers every query the same way, whatever the Uri, projection or selection: one row
		 * holding path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/png"; }
		/**
		 * Writes change nothing and report no rows affected.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Compared as one "WxH" string, so a failure shows both sides at once.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/** Opens artist 6 (Mock Orchestra, Main; the seed updates leave both alone) and the screen behind one of its buttons. */
	private static <T extends Activity> T openFromArtist(Activity from, int button, Class<T> screen) {
		Intent i = new Intent(from, artist.class).putExtra("com.dradetia.hullabalou.artistid", 6L);
		artist a = AppRun.start(artist.class, i).get();
		a.findViewById(button).performClick();
		Intent next = AppRun.nextStarted(a);
		// Fails early if the button opened a screen other than the one expected.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return AppRun.start(screen, next).get();
	}

	/** Waits for the dialog with the given message to show. */
	private static AlertDialog shown(Activity screen, int message) {
		String text = screen.getString(message);
		// Matched on its text, so a dialog shown earlier and still open is not taken for the one
		// awaited.
		AppRun.waitFor("the dialog " + text, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(AppRun.message(d));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** From logins: the Twitter button, the authorize page in web, its PIN link, the access token. */
	private void signInTwitter(logins screen) {
		screen.findViewById(R.id.logins_twitter).performClick();
		Intent toOAuth = AppRun.nextStarted(screen);
		assertEquals(TwitterOAuth.class.getName(), toOAuth.getComponent().getClassName());
		TwitterOAuth oauth = AppRun.start(TwitterOAuth.class, toOAuth).get();
		Intent toWeb = AppRun.nextStarted(oauth);
		String url = toWeb.getStringExtra("com.dradetia.hullabalou.url");
		assertTrue(url, url.startsWith(System.getProperty("hullabalou.twitter.url") + "oauth/authorize?oauth_token="));
		String requestToken = oauth.getSharedPreferences("Twitter_Prefs", Context.MODE_PRIVATE).getString("request_token", null);
		String pin = twitter.pinFor(requestToken);
		assertNotNull(pin);

		web page = AppRun.start(web.class, toWeb).get();
		WebView view = page.findViewById(R.id.web_browser);
		assertEquals(url, view.getUrl());
		// Plays a tap on the page's PIN link: the web screen's client must claim the
		// hullabalou-pin scheme and hand the PIN back in an Intent.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "hullabalou-pin:" + pin));
		Intent back = AppRun.nextStarted(page);
		assertEquals(pin, back.getStringExtra("com.dradetia.hullabalou.pin"));
		TwitterOAuth done = AppRun.start(TwitterOAuth.class, back).get();
		// The second TwitterOAuth, started with the PIN, exchanges it and finishes; callers then
		// find the access token in Twitter_Prefs.
		assertTrue(done.isFinishing());
	}

	private ActivityController<logins> openLogins() throws Exception {
		lineup l = AppRun.launch();
		// Logins is reached as a user would: the lineup menu, the more screen, then its logins
		// entry.
		shadowOf(l).clickMenuItem(R.id.mnu_more);
		more m = AppRun.start(more.class, AppRun.nextStarted(l)).get();
		m.findViewById(R.id.more_logins).performClick();
		// Returns the controller rather than the activity, so tests can pause, resume or destroy
		// the screen.
		return AppRun.start(logins.class, AppRun.nextStarted(m));
	}

	/** The Facebook session listeners registered now. */
	private static int listeners() {
		// Reads SessionEvents' private static lists by name; renaming those fields breaks this
		// helper at run time, not at compile time.
		return ReflectionHelpers.<List<?>>getStaticField(SessionEvents.class, "mAuthListeners").size()
				+ ReflectionHelpers.<List<?>>getStaticField(SessionEvents.class, "mLogoutListeners").size();
	}

	private static int image(ImageView view) {
		// Identifies the drawable by the resource id it was created from, as recorded by
		// Robolectric's shadow.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
