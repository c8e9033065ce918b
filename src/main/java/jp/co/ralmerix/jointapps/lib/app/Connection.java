/*
 * Wraps Apache HttpClient GET and POST requests and keeps the last response in one field that the
 * reader methods use for a stream, a string, a bitmap, the session cookie or the status. Headers
 * added with addHeader build up and are sent on every later request from the same instance. A
 * request must come before any reader that uses the response. getStatusCode reports OK when no
 * request has been made. Timeouts come from static fields that getParams reads on each request,
 * but the multipart upload builds a default client instead.
 */
package jp.co.ralmerix.jointapps.lib.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Connection {
	/**
	 * The upload and registration URLs are shared by every instance, and the two getters only
	 * return them.
	 */
	public static String UrlFileUpload = null;
	public static String UrlResourceRegist = null;
	/**
	 * Both timeouts are in milliseconds, so 60000 is 60 seconds. Changes apply to requests made
	 * after the change.
	 */
	public static int ConnectionTimeout = 60000;
	public static int SoTimeout = 60000;

	public static final int OK = 200;

	public static final int NOT_MODIFIED = 304;

	public static final int BAD_REQUEST = 400;

	public static final int FORBIDDEN = 403;

	/**
	 * This list is never cleared. A header added twice is sent twice.
	 */
	private List<Pair<String, String>> headers = new LinkedList<Pair<String, String>>();
	private HttpResponse response = null;

	public String getUrlForFileUpload() {
		return UrlFileUpload;
	}

	public String getUrlForResourceRegist() {
		return UrlResourceRegist;
	}

	private HttpParams getParams() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, ConnectionTimeout);
		HttpConnectionParams.setSoTimeout(params, SoTimeout);
		return params;
	}

	private void setHeader(HttpUriRequest method) {
		for (Pair<String, String> pair : headers) {
			method.addHeader(pair.first, pair.second);
		}
	}

	public void addHeader(String name, String value) {
		headers.add(new Pair<String, String>(name, value));
	}

	/**
	 * A new client is built for each call. A malformed url throws URISyntaxException before any
	 * connection is made.
	 */
	public void load(String url) throws URISyntaxException,
			ClientProtocolException, IOException {
		HttpParams params = getParams();
		HttpClient client = new DefaultHttpClient(params);
		HttpGet method = new HttpGet();
		method.setURI(new URI(url));
		setHeader(method);
		this.response = client.execute(method);
	}

	public void post(String url, StringEntity entity)
			throws URISyntaxException, ClientProtocolException, IOException {
		HttpParams params = getParams();
		HttpClient client = new DefaultHttpClient(params);
		HttpPost method = new HttpPost();
		method.setURI(new URI(url));
		// The form Content-Type is added before the custom headers. A custom Content-Type is
		// therefore sent as a second header and does not replace this one.
		method.addHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		setHeader(method);
		method.setEntity(entity);
		this.response = client.execute(method);
	}

	/**
	 * Sends a one-field form. For example, post(url, "q", "a b") sends the body q=a+b.
	 */
	public void post(String url, String name, String value)
			throws URISyntaxException, ClientProtocolException, IOException {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair(name, value));
		post(url, data);
	}

	public void post(String url, List<NameValuePair> data)
			throws URISyntaxException, ClientProtocolException, IOException {
		post(url, new UrlEncodedFormEntity(data, "UTF-8"));
	}

	public void postFile(String url, Map<String, String> params,
			Map<String, File> files) throws URISyntaxException,
			ClientProtocolException, IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Each text value is URL-encoded before it becomes a text/plain part, so "a b" arrives as
		// "a+b". Each file becomes its own part under its key.
		for (String key : params.keySet()) {
			StringBody text = new StringBody(URLEncoder.encode(params.get(key),
					"UTF-8"), ContentType.TEXT_PLAIN);
			builder = builder.addPart(key, text);
		}
		for (String key : files.keySet()) {
			FileBody file = new FileBody(files.get(key));
			builder = builder.addPart(key, file);
		}
		// This client ignores ConnectionTimeout and SoTimeout. It returns a CloseableHttpResponse,
		// which closeForPostFile casts to.
		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost method = new HttpPost(url);
		setHeader(method);
		method.setEntity(builder.build());
		this.response = client.execute(method);
	}

	public void closeForPostFile() {
		try {
			// Any IOException raised while closing is ignored.
			CloseableHttpResponse response = (CloseableHttpResponse) this.response;
			response.close();
		} catch (IOException e) {
		}
	}

	/**
	 * A StringEntity, including UrlEncodedFormEntity, goes to the more specific StringEntity
	 * overload above, so only other entity types arrive here.
	 */
	public void post(String url, AbstractHttpEntity entity)
			throws URISyntaxException, ClientProtocolException, IOException {
		HttpParams params = getParams();
		HttpClient client = new DefaultHttpClient(params);
		HttpPost method = new HttpPost();
		method.setURI(new URI(url));
		method.addHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		setHeader(method);
		method.setEntity(entity);
		this.response = client.execute(method);
	}

	public InputStream getInputStream() throws IOException {
		HttpEntity entity = this.response.getEntity();
		// Returns null when the response has no body. The caller owns the returned stream and must
		// close it.
		return (entity == null) ? null : entity.getContent();
	}

	public String getString() throws IOException {
		HttpEntity entity = this.response.getEntity();
		// Reads the whole body into a string, and returns null when there is no body.
		return (entity == null) ? null : EntityUtils.toString(entity);
	}

	public Bitmap getBitmap() throws IOException {
		HttpEntity entity = this.response.getEntity();
		// Expects the response to have a body. The stream is closed in finally even if decoding
		// throws, and decodeStream returns null for data it cannot decode.
		InputStream in = entity.getContent();
		try {
			return BitmapFactory.decodeStream(new FlushedInputStream(in));
		} finally {
			in.close();
		}
	}

	public Bitmap getBitmapScale(int inSampleSize) throws IOException {
		HttpEntity entity = this.response.getEntity();
		InputStream in = entity.getContent();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// For example, an inSampleSize of 4 decodes a 1000x800 image as 250x200.
		options.inSampleSize = inSampleSize;
		try {
			return BitmapFactory.decodeStream(new FlushedInputStream(in), null,
					options);
		} finally {
			in.close();
		}
	}

	public String getSession() {
		String session = null;
		// Checks every element of every Set-Cookie header. If several are named session, the last
		// one wins, and the result is null when none is found.
		for (Header header : this.response.getHeaders("Set-Cookie")) {
			for (HeaderElement element : header.getElements()) {
				if (element.getName().equals("session")) {
					session = element.getValue();
				}
			}
		}
		return session;
	}

	public int getStatusCode() {
		return (this.response == null) ? OK : this.response.getStatusLine()
				.getStatusCode();
	}

	public String loadToString(String url) throws URISyntaxException,
			ClientProtocolException, IOException {
		load(url);
		return getString();
	}

	/**
	 * Wraps the response stream so that a skip made while decoding a bitmap moves as far as
	 * requested, unless the stream ends first.
	 */
	private static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}
		// Keeps skipping until n bytes are skipped or the stream ends,
		// reading a single byte whenever the underlying skip makes no progress.
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// For example, with n = 10, if in.skip returns 0, one byte is read and counted,
				// and the loop then asks for the remaining 9.
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						// At end of stream the loop stops and returns the shorter count actually
						// skipped.
						break;
					} else {
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
