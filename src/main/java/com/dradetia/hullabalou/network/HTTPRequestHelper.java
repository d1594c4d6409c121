package com.dradetia.hullabalou.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * HttpClient wrapper. Results are Bundles holding STATUSCODE, STATUSRESPONSE and RESPONSE (the
 * body); a failed request gives STATUSCODE -1 and the error message as STATUSRESPONSE.
 */
public class HTTPRequestHelper {

	private ResponseHandler<String> _responseHandler = null;
	
	public HTTPRequestHelper() {
	}
	
	public HTTPRequestHelper(ResponseHandler<String> responseHandler) {
		_responseHandler = responseHandler;
	}
	
	public Bundle performGetResponse(String url, String user, String pass, Map<String,String> headers) {
		try {
			return toBundle(execute(new HttpGet(url), user, pass, headers));
		} catch (Exception e) {
			return toBundle(e);
		}
	}
	
	/**
	 * Form-posts params and passes the response to the handler given to the constructor, which
	 * must come from getResponseHandlerInstance: a failure is sent to its Handler as well.
	 */
	public void performPost(String contentType, String url, String user, String pass, Map<String,String> headers, Map<String,String> params) {
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String,String> param : params.entrySet())
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
			entity.setContentType(contentType);
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			_responseHandler.handleResponse(execute(post, user, pass, headers));
		} catch (Exception e) {
			((BundleResponseHandler) _responseHandler).send(toBundle(e));
		}
	}
	
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
		return new BundleResponseHandler(handler);
	}
	
	private HttpResponse execute(HttpRequestBase request, String user, String pass, Map<String,String> headers) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		if (user != null)
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pass));
		if (headers != null)
			for (Map.Entry<String,String> header : headers.entrySet())
				request.addHeader(header.getKey(), header.getValue());
		return client.execute(request);
	}
	
	private static Bundle toBundle(HttpResponse response) throws IOException {
		Bundle b = new Bundle();
		b.putInt("STATUSCODE", response.getStatusLine().getStatusCode());
		b.putString("STATUSRESPONSE", response.getStatusLine().toString());
		// Bodies without a declared charset are read as UTF-8.
		b.putString("RESPONSE", EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
		return b;
	}
	
	private static Bundle toBundle(Exception e) {
		Bundle b = new Bundle();
		b.putInt("STATUSCODE", -1);
		b.putString("STATUSRESPONSE", e.getMessage());
		return b;
	}
	
	/**
	 * Sends each response, or an error, to the Handler as a Message whose data is the Bundle.
	 */
	private static class BundleResponseHandler implements ResponseHandler<String> {
		
		private final Handler _handler;
		
		public BundleResponseHandler(Handler handler) {
			_handler = handler;
		}
		
		public String handleResponse(HttpResponse response) throws IOException {
			Bundle b = toBundle(response);
			send(b);
			return b.getString("RESPONSE");
		}
		
		public void send(Bundle b) {
			Message message = _handler.obtainMessage();
			message.setData(b);
			_handler.sendMessage(message);
		}
	}
}
