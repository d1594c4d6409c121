// Stand-in for the seed content server and the analytics endpoint, serving a local folder on 127.0.0.1.
package com.dradetia.hullabalou.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeedServer {
	private final HttpServer server;
	private final File root;
	private final List<String> analyticsRows = new CopyOnWriteArrayList<String>();

	private SeedServer(HttpServer server, File root) {
		this.server = server;
		this.root = root;
	}

	/** Serves root on 127.0.0.1:port; port 0 picks any free port. */
	public static SeedServer start(int port, File root) throws IOException {
		SeedServer s = new SeedServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), root);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Each analytics object received so far, as JSON text (parsed with org.json). */
	public List<String> analyticsRows() {
		return analyticsRows;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("POST".equals(ex.getRequestMethod()) && "/Analytics/".equals(path)) {
			analytics(ex);
			return;
		}
		File f = new File(root, path);
		if (f.isFile())
			send(ex, 200, URLConnection.guessContentTypeFromName(f.getName()), Files.readAllBytes(f.toPath()));
		else
			send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
	}

	/** Takes the form field json, a JSON array of objects, and keeps its rows. */
	private void analytics(HttpExchange ex) throws IOException {
		String json = "";
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			if (pair.startsWith("json="))
				json = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
		String answer;
		try {
			JSONArray rows = new JSONArray(json);
			List<String> parsed = new ArrayList<String>();
			for (int i = 0; i < rows.length(); i++)
				parsed.add(rows.getJSONObject(i).toString());
			analyticsRows.addAll(parsed);
			answer = "{\"Code\":200,\"Message\":\"OK\"}";
		} catch (Exception e) {
			answer = "{\"Code\":400,\"Message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
