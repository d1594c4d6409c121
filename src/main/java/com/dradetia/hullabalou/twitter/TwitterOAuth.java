/*
 * Runs Twitter's PIN-based OAuth 1.0a sign-in across two launches of this activity, linked only by
 * the Twitter_Prefs preferences. Launched without extras, onCreate gets a request token, stores
 * it, opens the web activity on the authorization page and finishes. Launched again with a pin
 * extra, onResume reloads that request token, trades the pin for an access token, stores it as the
 * user token and secret, clears the request token and finishes. The two static helpers write or
 * remove each token and secret key on their own.
 */
package com.dradetia.hullabalou.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dradetia.hullabalou.R;
import com.dradetia.hullabalou.activities.web;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterOAuth extends Activity {
  /**
   * The three endpoints are read once, when the class loads. Paths are appended straight after the
   * property value, so an override of hullabalou.twitter.url must end in a slash.
   */
  public static final String
                             TWITTER_REQUEST_TOKEN_URL = System.getProperty("hullabalou.twitter.url", "http://api.twitter.com/") + "oauth/request_token";
  public static final String
                             TWITTER_ACCESS_TOKEN_URL = System.getProperty("hullabalou.twitter.url", "http://api.twitter.com/") + "oauth/access_token";
  public static final String TWITTER_AUTHORIZE_URL = System.getProperty("hullabalou.twitter.url", "http://api.twitter.com/") + "oauth/authorize";

  /**
   * The request_* keys hold the short-lived token between the two launches, and the user_* keys
   * hold the lasting access token.
   */
  public static final String PREFS = "Twitter_Prefs";
  public static final String REQUEST_TOKEN = "request_token";
  public static final String REQUEST_SECRET = "request_secret";
  public static final String USER_TOKEN = "user_token";
  public static final String USER_SECRET = "user_secret";

  private static final String TAG = "OAUTH";

  /**
   * The consumer carries the app credentials plus the current token pair, and the provider
   * performs the HTTP exchanges that update it.
   */
  private OAuthConsumer mConsumer = null;
  private OAuthProvider mProvider = null;

  SharedPreferences mSettings;
  Bundle mExtras;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.twitter);

    SharedPreferences settings = this.getSharedPreferences("settings", MODE_PRIVATE);
    // The app credentials come from the separate "settings" preferences under TwitterKey and
    // TwitterSecret, and are passed as null if those keys are absent.
    mConsumer = new CommonsHttpOAuthConsumer(settings.getString("TwitterKey",
        null), settings.getString("TwitterSecret", null));

    mProvider = new CommonsHttpOAuthProvider(TWITTER_REQUEST_TOKEN_URL, TWITTER_ACCESS_TOKEN_URL, TWITTER_AUTHORIZE_URL);
    // In 1.0a mode the PIN passed to retrieveAccessToken is sent as the verifier.
    mProvider.setOAuth10a(true);

    mSettings = this.getSharedPreferences(PREFS, MODE_PRIVATE);
    // Whether extras are present decides the phase: none means start sign-in here, and some means
    // onResume may finish it.
    mExtras = getIntent().getExtras();

    if (mExtras == null) {
      try {
        // The "oob" callback asks Twitter to show a PIN instead of redirecting. The returned
        // string is the authorization page URL.
        String url = mProvider.retrieveRequestToken(mConsumer,
            "oob");
        // The token is saved because the second phase runs in a new activity instance, and this
        // consumer does not carry over to it.
        saveRequestInformation(mSettings, mConsumer.getToken(), mConsumer
            .getTokenSecret());

        Intent intent = new Intent(this, web.class);
        intent.putExtra(
            "com.dradetia.hullabalou.url",
            url);

        startActivity(intent);
        // Calling finish() makes isFinishing() true, so the failure toast below shows only when
        // one of the catches ran.
        finish();
      } catch (OAuthMessageSignerException e) {
        e.printStackTrace();
      } catch (OAuthNotAuthorizedException e) {
        e.printStackTrace();
      } catch (OAuthExpectationFailedException e) {
        e.printStackTrace();
      } catch (OAuthCommunicationException e) {
        e.printStackTrace();
      }

      // Without a request token there is no page to sign in on: say so and go back
      if (!isFinishing()) {
        Toast.makeText(this, R.string.twitter_login_failed, Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // With extras but no pin string, nothing happens here and the activity stays open.
    if (mExtras != null) {
      String pin = mExtras.getString("com.dradetia.hullabalou.pin");

      if (pin != null) {
        try {
          String token = mSettings
              .getString(REQUEST_TOKEN, null);
          String secret = mSettings.getString(
              REQUEST_SECRET, null);

          // The stored pair is loaded into this instance's newly built consumer only when both
          // parts are present.
          if (token != null && secret != null) {
            mConsumer.setTokenWithSecret(token, secret);
          }

          // On success the consumer's token and secret are replaced by the access token pair,
          // which the next line saves.
          mProvider.retrieveAccessToken(mConsumer, pin);
          saveAuthInformation(mSettings, mConsumer.getToken(), mConsumer
              .getTokenSecret());

          // The used request token is cleared only after a successful exchange, because any
          // exception jumps past this line.
          saveRequestInformation(mSettings, null, null);
        } catch (OAuthMessageSignerException e) {
          e.printStackTrace();
        } catch (OAuthNotAuthorizedException e) {
          e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
          e.printStackTrace();
        } catch (OAuthCommunicationException e) {
          e.printStackTrace();
        } finally {
          // The activity closes whether or not the exchange worked. Failures are only printed,
          // with no message to the user.
          finish();
        }
      }
    }
  }

  /**
   * Save the token and secret obtained from Twitter.
   * 
   * @param token
   *          secret token
   * @param secret
   *          token secret
   */
  public static void saveRequestInformation(SharedPreferences settings,
      String token, String secret) {

    // Each of the two values is handled on its own: null removes its key and anything else stores
    // it. For example, (null, null) clears both, as onResume does after the exchange. commit()
    // writes the change before returning.
    SharedPreferences.Editor editor = settings.edit();
    if (token == null) {
      editor.remove(REQUEST_TOKEN);
      Log.d(TAG, "Clearing Request Token");
    } else {
      editor.putString(REQUEST_TOKEN, token);
      Log.d(TAG, "Saving Request Token");
    }

    if (secret == null) {
      editor.remove(REQUEST_SECRET);
      Log.d(TAG, "Clearing Request Secret");
    } else {
      editor.putString(REQUEST_SECRET, secret);
      Log.d(TAG, "Saving Request Secret");
    }

    editor.commit();
  }

  /**
   * Save the token and secret obtained from Twitter.
   * 
   * @param token
   *          secret token
   * @param secret
   *          token secret
   */
  public static void saveAuthInformation(SharedPreferences settings,
      String token, String secret) {

    // This works the same way as saveRequestInformation, but on the user_* keys, so passing two
    // nulls removes the stored access token pair.
    SharedPreferences.Editor editor = settings.edit();
    if (token == null) {
      editor.remove(USER_TOKEN);
      Log.d(TAG, "Clearing OAuth Token");
    } else {
      editor.putString(USER_TOKEN, token);
      Log.d(TAG, "Saving OAuth Token");
    }

    if (secret == null) {
      editor.remove(USER_SECRET);
      Log.d(TAG, "Clearing OAuth Secret");
    } else {
      editor.putString(USER_SECRET, secret);
      Log.d(TAG, "Saving OAuth Secret");
    }

    editor.commit();
  }
}
