package com.dradetia.hullabalou.fb;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

/*
 * Base for the Facebook request listeners; each subclass reads the answer in onComplete(String)
 */
public abstract class BaseRequestListener implements RequestListener {
}
