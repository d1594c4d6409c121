// Stand-in for the Twitter API (OAuth 1.0a sign-in by PIN and status updates; not rebuilt here), for signpost and the app to talk to.
package com.dradetia.hullabalou.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwitterServer {
	private final HttpServer server;
	private final Map<String, String> pins = new ConcurrentHashMap<String, String>();	// request token -> PIN
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	private final Random random = new Random();

	private TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Unlike Twitter, which checks the consumer key and the request's OAuth signature,
				// this handler issues a request token to any request without reading its headers
				// or parameters.
				String token = "req" + random.nextInt(Integer.MAX_VALUE);
				pins.put(token, String.valueOf(1000000 + random.nextInt(9000000)));
				send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&oauth_callback_confirmed=true");
			}
		});
		server.createContext("/oauth/authorize", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String pin = pins.get(String.valueOf(form(ex.getRequestURI().getRawQuery()).get("oauth_token")));
				if (pin == null) {
					send(ex, 404, "text/html", "<html><body>Unknown request token</body></html>");
				} else {
					send(ex, 200, "text/html", "<html><body><p>PIN: <code id=\"oauth_pin\">" + pin + "</code></p><a href=\"hullabalou-pin:" + pin + "\">Back to the app</a></body></html>");
				}
			}
		});
		server.createContext("/oauth/access_token", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> oauth = oauth(ex);
				String pin = pins.get(String.valueOf(oauth.get("oauth_token")));
				// Only the token and the PIN are checked; Twitter also verifies the OAuth
				// signature, which this stub ignores.
				if (pin == null || !pin.equals(oauth.get("oauth_verifier"))) {
					send(ex, 401, "text/plain", "Invalid request token or PIN");
					return;
				}
				pins.remove(oauth.get("oauth_token"));
				String token = "acc" + random.nextInt(Integer.MAX_VALUE);
				accessTokens.add(token);
				send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&user_id=1&screen_name=hullabalou");
			}
		});
		server.createContext("/1/statuses/update.json", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String status = form(new String(ex.getRequestBody().readAllBytes(), "UTF-8")).get("status");
				// Any access token this stub issued passes, with no signature check, unlike
				// Twitter.
				if (!accessTokens.contains(String.valueOf(oauth(ex).get("oauth_token")))) {
					send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
				} else if (statuses.contains(status)) {
					send(ex, 403, "application/json", "{\"error\":\"Status is a duplicate.\"}");
				} else {
					statuses.add(status);
					send(ex, 200, "application/json", "{\"id\":" + statuses.size() + ",\"text\":" + JSONObject.quote(status) + "}");
				}
			}
		});
		server.start();
	}

	// Port 0 picks a free port
	public static TwitterServer start(int port) throws IOException {
		return new TwitterServer(port);
	}

	// The PIN the authorize page shows for a request token not yet exchanged, else null
	public String pinFor(String requestToken) {
		return pins.get(requestToken);
	}

	// The kept statuses, oldest first
	public List<String> statuses() {
		return new ArrayList<String>(statuses);
	}

	// The OAuth parameters of the Authorization header
	private static Map<String, String> oauth(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) {
			params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		return params;
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : String.valueOf(encoded).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
