/*
 * Wraps blocking Apache HttpClient requests. load sends a GET and post sends a form-encoded POST.
 * Each builds a new client with timeouts taken from resources and attaches every header added so
 * far. The latest response is kept in a field, and the readers (stream, string, bitmap, session
 * cookie) use it, so load or post must run before them. Headers stay across calls on the same
 * instance.
 */
package jp.co.ralmerix.jointapps.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import jp.co.ralmerix.jointapps.R;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Connection {

	/**
	 * HTTP status codes that callers compare with getStatusCode.
	 */
	public static final int NOT_MODIFIED = 304;
	public static final int OK = 200;
	public static final int BAD_REQUEST = 400;
	public static final int FORBIDDEN = 403;

	private Context context = null;
	/**
	 * Headers accumulate in insertion order and are never cleared, so every later request repeats
	 * them; adding a name twice sends it twice.
	 */
	private List<Pair<String, String>> headers = new LinkedList<Pair<String, String>>();
	/**
	 * Each load or post replaces this; it stays null until the first request completes.
	 */
	private HttpResponse response = null;

	public Connection(Context context) {
		this.context = context;
	}

	/**
	 * Both timeouts are integer resources: one limits connection setup, the other limits waiting
	 * for socket data.
	 */
	private HttpParams getParams() {
		Resources res = context.getResources();
		int conTimeout = res.getInteger(R.integer.connection_timeout);
		int soTimeout = res.getInteger(R.integer.connection_so_timeout);

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, conTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);

		return params;
	}

	private void setHeader(HttpUriRequest method) {
		for(Pair<String, String> header : headers) {
			method.addHeader(header.first, header.second);
		}
	}

	public void addHeader(String header, String param) {
		headers.add(new Pair<String, String>(header, param));
	}

	public void load(String uri) throws URISyntaxException, ClientProtocolException, IOException {
		HttpParams params = getParams();
		HttpClient client = new DefaultHttpClient(params);
		HttpGet method = new HttpGet();
		method.setURI(new URI(uri));
		setHeader(method);
		response = client.execute(method);
	}

	public void post(String uri, StringEntity entity) throws URISyntaxException, ClientProtocolException, IOException {
		HttpParams params = getParams();
		HttpClient client = new DefaultHttpClient(params);
		HttpPost method = new HttpPost();
		method.setURI(new URI(uri));
		// The form content type is added before the stored headers, so a stored Content-Type is
		// sent as an extra header rather than replacing this one.
		method.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		setHeader(method);
		method.setEntity(entity);
		response = client.execute(method);
	}

	public InputStream getInputStream() throws IOException {
		HttpEntity entity = response.getEntity();
		// Returns null when the response has no body; otherwise the caller gets the body stream
		// and must close it.
		return entity == null ? null : entity.getContent();
	}

	public String getString() throws IOException {
		HttpEntity entity = response.getEntity();
		return entity == null ? null : EntityUtils.toString(entity);
	}

	public Bitmap getBitmap() throws IOException {
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		try {
			// The wrapper makes skip keep going. The stream is closed after decoding even if
			// decoding throws, and decodeStream returns null for data it cannot decode.
			return BitmapFactory.decodeStream(new FlushedInputStream(in));
		} finally {
			in.close();
		}
	}

	public Bitmap getBitmapScale(int scale) throws IOException {
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inSampleSize divides each side by the factor: a 1000x800 image with scale 4 decodes to
		// 250x200, one sixteenth of the pixels.
		opt.inSampleSize = scale;
		try {
			return BitmapFactory.decodeStream(new FlushedInputStream(in), null, opt);
		} finally {
			in.close();
		}
	}

	public String getSession() {
		String session = null;
		Header[] cookieHeaders = response.getHeaders("Set-Cookie");
		// Every element of every Set-Cookie header is checked, and the last one named session
		// wins; the result is null if none is found.
		for (Header cookie : cookieHeaders) {
			for(HeaderElement elements : cookie.getElements()) {
				final String name = elements.getName();
				if (name.equals("session")) {
					session = elements.getValue();
				}
			}
		}
		return session;
	}

	public int getStatusCode() {
		// Before any request has run, this reports OK rather than failing.
		return response == null ? Connection.OK : response.getStatusLine().getStatusCode();
	}

	public String loadToString(String uri) throws URISyntaxException, ClientProtocolException, IOException {
		load(uri);
		return getString();
	}

	/**
	 * Stream handed to the bitmap decoder; its skip keeps going until n bytes are consumed or the
	 * stream ends.
	 */
	private static class FlushedInputStream
		extends FilterInputStream
	{

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// When the wrapped stream skips nothing, one byte is read instead and counted as
				// skipped. For n=3 with the inner skip always returning 0, three reads consume the
				// bytes. EOF ends the loop early, returning fewer than n.
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break;  // がんばったけどEOF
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
