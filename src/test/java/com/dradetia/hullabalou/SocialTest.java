package com.dradetia.hullabalou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetia.hullabalou.activities.artist;
import com.dradetia.hullabalou.activities.lineup;
import com.dradetia.hullabalou.activities.logins;
import com.dradetia.hullabalou.activities.more;
import com.dradetia.hullabalou.activities.social;
import com.dradetia.hullabalou.activities.web;
import com.dradetia.hullabalou.twitter.TwitterOAuth;
import com.facebook.android.AsyncFacebookRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	@Before
	public void setUp() throws Exception {
		AsyncFacebookRunner.posts.clear();
		AppRun.twitter();
	}

	@Test
	public void facebookLoginKeepsSessionAndLogsOut() throws Exception {
		logins screen = openLogins();
		ImageView fb = screen.findViewById(R.id.logins_fb);
		assertEquals(R.drawable.fb_login_button, image(fb));
		fb.performClick();
		assertEquals(R.drawable.fb_logout_button, image(fb));

		logins again = AppRun.start(logins.class, new Intent(screen, logins.class)).get();
		ImageView fb2 = again.findViewById(R.id.logins_fb);
		assertEquals(R.drawable.fb_logout_button, image(fb2));
		fb2.performClick();
		assertEquals(R.drawable.fb_login_button, image(fb2));
		assertNull(screen.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", null));
	}

	// ---- helpers ----

	private logins openLogins() throws Exception {
		lineup l = AppRun.launch();
		shadowOf(l).clickMenuItem(R.id.mnu_more);
		more m = AppRun.start(more.class, AppRun.nextStarted(l)).get();
		m.findViewById(R.id.more_logins).performClick();
		return AppRun.start(logins.class, AppRun.nextStarted(m)).get();
	}

	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
