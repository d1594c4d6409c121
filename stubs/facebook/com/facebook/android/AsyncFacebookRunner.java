// Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): answers Graph API posts locally on its own thread.
package com.facebook.android;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncFacebookRunner {
	// Every kept post: its parameters plus "graph_path" and the "id" it was given.
	public static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

	private Facebook mFb;

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener) {
		// Unlike the SDK, which sends the request to the Graph API over HTTP, this stub answers in
		// process from answer, with no network call.
		new Thread() {
			public void run() {
				listener.onComplete(answer(graphPath, parameters, httpMethod));
			}
		}.start();
	}

	private String answer(String graphPath, Bundle parameters, String httpMethod) {
		synchronized (posts) {
			String message = parameters.getString("message");
			String image = parameters.getString("upload_image");
			if (!mFb.isSessionValid()) {
				return error("An active access token must be used to query information about the current user.");
			}
			if (!"POST".equals(httpMethod) || !("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
				return error("Unsupported request: " + httpMethod + " " + graphPath);
			}
			if ("me/photos".equals(graphPath) && (image == null || !new File(image).exists())) {
				return error("(#324) Requires upload file");
			}
			if (!posts.isEmpty() && String.valueOf(message).equals(posts.get(posts.size() - 1).getString("message"))) {
				return error("(#506) Duplicate status message");
			}
			Bundle post = new Bundle(parameters);
			post.putString("graph_path", graphPath);
			post.putString("id", String.valueOf(100000 + posts.size()));
			posts.add(post);
			return "{\"id\":\"" + post.getString("id") + "\"}";
		}
	}

	private static String error(String message) {
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":" + org.json.JSONObject.quote(message) + "}}";
	}

	public static interface RequestListener {
		public void onComplete(String response);
	}
}
