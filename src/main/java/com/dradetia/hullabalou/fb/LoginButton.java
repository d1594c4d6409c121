/*
 * A Facebook login/logout image button: init sets the image from the current session and installs
 * a click handler. The handler either logs out or starts authorization, and keeps the stored
 * session, the SessionEvents listeners and the image in step.
 */
package com.dradetia.hullabalou.fb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.Facebook;
import com.dradetia.hullabalou.R;

/*
 * Facebook login/logout button; its image follows the session
 */
public class LoginButton extends ImageButton {
	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Until init runs, the button has no click listener of its own. The session is checked again
	 * on each click, not only when init runs.
	 */
	public void init(final Facebook fb, final String[] permissions) {
		setImageResource(fb.isSessionValid() ? R.drawable.fb_logout_button : R.drawable.fb_login_button);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (fb.isSessionValid()) {
					// Logout runs in a fixed order: the begin event fires, then the SDK logout,
					// then the stored session is cleared, then the finish event fires.
					SessionEvents.onLogoutBegin();
					fb.logout(getContext());
					SessionStore.clear(getContext());
					SessionEvents.onLogoutFinish();
					setImageResource(R.drawable.fb_login_button);
				} else {
					// The cast needs the button to sit inside an Activity. Saving, the login event
					// and the image swap happen only when the dialog reports completion.
					fb.authorize((Activity) getContext(), permissions, new Facebook.DialogListener() {
						public void onComplete(Bundle values) {
							SessionStore.save(fb, getContext());
							SessionEvents.onLoginSuccess();
							setImageResource(R.drawable.fb_logout_button);
						}
					});
				}
			}
		});
	}
}
