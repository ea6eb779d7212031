package com.be.commotion.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONTokener;

public class HttpClientHelper {

	/**
	 * Returns null when the request fails, answers with an error status or throws; an empty body
	 * still yields a tokener over an empty string.
	 */
	public static JSONTokener getHttpGetContent(final String url) {

		JSONTokener jtoken = null;

		HttpClient client = new DefaultHttpClient();
		// Only the connect timeout is set, so a stalled read can still block the caller.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); // Timeout
		// Limit

		HttpGet get = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(get);
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				InputStream in = entity.getContent();
				String content = convertStreamToString(in);

				if (content != null) {
					jtoken = new JSONTokener(content);
				}
			}
		} catch (Exception e) {
		}
		return jtoken;
	}

	/** Performs an HTTP Post request to the specified url with the
	 * specified parameters.
	 * @param url The web address to post the request to
	 * @param postParameters The parameters to send via the request
	 * @throws IOException If the post fails
	 */
	public static void doHttpPost(final String url, final List<NameValuePair> postParameters) throws IOException {

		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); // Timeout
		// Limit
		try {

			HttpPost post = new HttpPost(url);

			// Parameters are form-encoded as UTF-8; the response body is read and then discarded.
			post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8")); 
			final HttpResponse response = client.execute(post);

			if (response != null) {
				response.getStatusLine();
				HttpEntity entity = response.getEntity();

				InputStream in = entity.getContent();
				String content = convertStreamToString(in);

				if (content != null) {
					new JSONTokener(content);
				}
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static Bitmap downloadImage(final String imageUrl) {
		Bitmap bitmap = null;
		// A null URL throws here rather than returning null.
		if (imageUrl.equals("")) {
			return null;
		}
		InputStream in = null;

		try {
			in = openHttpConnection(imageUrl, true);

			// A non-200 response leaves the stream null, and decodeStream returns null for it.
			bitmap = BitmapFactory.decodeStream(in);

			if (in != null) {
				in.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Interface to pass with the asynchronized image download call
	 */
	public interface IDownloadImage {
		/**
		 * Called on the background thread, not the UI thread, with null when the download fails.
		 */
		void imageDownloaded(Bitmap bitmap);
	}

	/**
	 * This function perform an asynchronized image downloading to keep the ui responsive
	 * 
	 * @param imageUrl Absolute url of the image to be downloaded
	 * @param maxWidth The image is decoded at the smallest power-of-two reduction no wider than
	 *            this; 0 leaves the width unlimited
	 * @param maxHeight The same for the height
	 */
	public static void downloadImageAsync(final String imageUrl, final int maxWidth,
			final int maxHeight, final IDownloadImage callback) {
		Thread bgThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = openHttpConnection(imageUrl, true);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					if (in != null && (maxWidth > 0 || maxHeight > 0)) {
						// The bounds are read first, then the stream is rewound for the decode.
						in = new BufferedInputStream(in);
						in.mark(Integer.MAX_VALUE);
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(in, null, options);
						in.reset();
						options.inJustDecodeBounds = false;
						while ((maxWidth > 0 && options.outWidth / options.inSampleSize > maxWidth)
								|| (maxHeight > 0 && options.outHeight / options.inSampleSize > maxHeight)) {
							options.inSampleSize *= 2;
						}
					}
					bitmap = BitmapFactory.decodeStream(in, null, options);
					if (in != null) {
						in.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (callback != null) {
					callback.imageDownloaded(bitmap);
				}

			}
		});

		bgThread.start();
	}

	/**
	 * Delegates with caching turned off.
	 */
	private static InputStream openHttpConnection(final String urlString)
			throws IOException {
		return openHttpConnection(urlString, false);
	}

	private static InputStream openHttpConnection(final String urlString, boolean useCache)
			throws IOException {
		InputStream in = null;
		int response = 0;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		// Non-HTTP schemes such as file: are rejected before any request is made.
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			if(useCache){
				httpConn.setDefaultUseCaches(true);
				httpConn.setUseCaches(true);
			}
			httpConn.connect();
			// Any status other than 200 returns a null stream instead of throwing.
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (Exception ex) {
			// The cause is dropped, so callers only see this generic message.
			throw new IOException("Error connecting");
		}
		return in;
	}

	public static Bitmap decodeFromUrl(final HttpClient client, final URL url,
			final Bitmap.Config bitmapConfig) {
		Bitmap bitmap = null;

		InputStream instream = null;

		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = bitmapConfig;
		try {
			// Throws URISyntaxException for URLs that are not valid URIs; it is swallowed and null
			// is returned.
			final HttpGet request = new HttpGet(url.toURI());
			final HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return bitmap;
			}
			// Buffers the whole body in memory so decoding reads a complete, repeatable stream.
			final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
					response.getEntity());
			instream = bufHttpEntity.getContent();
			bitmap = BitmapFactory.decodeStream(instream, null, decodeOptions);
		} catch (final Exception e) {
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (final IOException e) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * A null stream gives "", never null; the input stream is always closed, even if reading
	 * fails.
	 */
	private static String convertStreamToString(InputStream is)
			throws IOException {
		String result = "";
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));

				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			result = writer.toString();
		}

		return result;
	}

}
