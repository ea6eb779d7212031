package com.be.commotion.util;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * One multipart/form-data POST sent with HttpURLConnection. The write calls collect the parts in
 * memory and execute sends them, so it must run off the UI thread. A file that cannot be read is
 * remembered and thrown by execute, which lets callers handle every failure in one place.
 */
public class HttpStream {

	private static final String LINE_END = "\r\n";

	private final String mUrl;
	private final String mBoundary = "CommotionBoundary" + Long.toHexString(System.nanoTime());
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
	private IOException mWriteError;

	/**
	 * @param activity The calling screen; the request itself needs no context
	 * @param url The address the form is posted to
	 */
	public HttpStream(Activity activity, String url) {
		mUrl = url;
	}

	/**
	 * Adds a text part; a null value is sent empty.
	 * @param isUserText True for text the user typed, which is declared as UTF-8 so the server
	 *            decodes any non-ASCII characters correctly
	 */
	public void writeFormField(String name, String value, boolean isUserText) {
		writePartHeader(name, null, isUserText ? "text/plain; charset=UTF-8" : null);
		writeText(value == null ? "" : value);
		writeText(LINE_END);
	}

	/**
	 * Adds a file part read from the stream, which is closed afterwards.
	 */
	public void writeFile(String name, String fileName, InputStream in) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		writePartHeader(name, fileName, type == null ? "application/octet-stream" : type);
		try (InputStream file = in) {
			copy(file, mBody);
		} catch (IOException e) {
			keepFirstError(e);
		}
		writeText(LINE_END);
	}

	/**
	 * Adds a file part read from a local file path.
	 */
	public void writeFile(String name, String fileName, String path) {
		try {
			writeFile(name, fileName, new FileInputStream(path));
		} catch (FileNotFoundException e) {
			keepFirstError(e);
		}
	}

	/**
	 * Sends the form and returns the response body.
	 * @throws IOException If a part could not be read, the request failed or the server answered
	 *             with a status outside 2xx
	 */
	public String execute() throws IOException {
		if (mWriteError != null) {
			throw mWriteError;
		}
		writeText("--" + mBoundary + "--" + LINE_END);
		byte[] body = mBody.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}

			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + mUrl);
			}

			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				copy(in, response);
			}
			return new String(response.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private void writePartHeader(String name, String fileName, String contentType) {
		StringBuilder header = new StringBuilder("--").append(mBoundary).append(LINE_END)
				.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			header.append("; filename=\"").append(fileName).append('"');
		}
		header.append(LINE_END);
		if (contentType != null) {
			header.append("Content-Type: ").append(contentType).append(LINE_END);
		}
		writeText(header.append(LINE_END).toString());
	}

	private void writeText(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		mBody.write(bytes, 0, bytes.length);
	}

	private void keepFirstError(IOException e) {
		if (mWriteError == null) {
			mWriteError = e;
		}
	}
}
