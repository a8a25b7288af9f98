/*
 * HTTP and small helpers shared by the app. getURL and postURL build Apache requests that all pass
 * through execute, which adds Model's deviceId2 header when set and runs them on a new
 * DefaultHttpClient. getFileFromWeb uses getURL and CopyStream to save a response to a file.
 * extractInnerJson unwraps server JSON, md5 gives a hex digest, and init stores the application
 * context for getContext.
 */
package com.velviren.application;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velviren.model.Model;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Null until init is called.
	 */
	private static Context appContext;

	public static void init(Context context) {
		appContext = context;
	}

	public static Context getContext() {
		return appContext;
	}

	/*
	 * GET, with If-Modified-Since when lastModified is given
	 */
	public static HttpResponse getURL(String url, String lastModified) throws IOException {
		HttpGet get = new HttpGet(url);
		// An empty or null lastModified sends a plain GET; a 304 answer is returned to the caller
		// like any other.
		if (!TextUtils.isEmpty(lastModified))
			get.setHeader("If-Modified-Since", lastModified);
		return execute(get);
	}

	public static HttpResponse postURL(String url, String body) throws IOException {
		return postURLEx(url, body, null);
	}

	public static HttpResponse postURLEx(String url, String body, Map<String, String> extraHeaders)
			throws IOException {
		HttpPost post = new HttpPost(url);
		// The body is sent as UTF-8 text.
		post.setEntity(new StringEntity(body, "UTF-8"));
		// setHeader replaces an earlier header of the same name, so a deviceId2 passed here is
		// overwritten by execute when Model has one.
		if (extraHeaders != null)
			for (Map.Entry<String, String> header : extraHeaders.entrySet())
				post.setHeader(header.getKey(), header.getValue());
		return execute(post);
	}

	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		String deviceId2 = Model.getInstance().deviceId2;
		if (!TextUtils.isEmpty(deviceId2))
			request.setHeader("deviceId2", deviceId2);
		// A new client per request, so no connection or cookie state is kept between calls.
		return new DefaultHttpClient().execute(request);
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// Reads until the end of the stream; neither stream is closed here.
		while ((count = is.read(buffer)) != -1)
			os.write(buffer, 0, count);
	}

	/*
	 * Server answers wrap their body in one outer member: returns that member's value, or null
	 */
	public static String extractInnerJson(String json) {
		if (TextUtils.isEmpty(json))
			return null;
		try {
			JsonElement element = JsonParser.parseString(json);
			if (element.isJsonObject()) {
				JsonObject outer = element.getAsJsonObject();
				// Example: {"data":{"a":1}} gives {"a":1}, while {"a":1,"b":2}, an array, or
				// invalid text gives null. A string value comes back as JSON, with its quotes.
				if (outer.size() == 1)
					return outer.entrySet().iterator().next().getValue().toString();
			}
		} catch (JsonParseException e) {
			Log.e(TAG, "Not JSON: " + e.getMessage());
		}
		return null;
	}

	/*
	 * Downloads url into outputFile; null when the server doesn't answer 200
	 */
	public static File getFileFromWeb(File outputFile, String url)
			throws MalformedURLException, IOException {
		HttpResponse response;
		// HttpGet rejects a malformed URL with IllegalArgumentException, which is turned into the
		// checked MalformedURLException.
		try {
			response = getURL(url, null);
		} catch (IllegalArgumentException e) {
			throw new MalformedURLException(url);
		}
		// The body of a non-200 answer isn't read, and outputFile is never opened.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			return null;
		InputStream is = response.getEntity().getContent();
		OutputStream os = new FileOutputStream(outputFile);
		try {
			CopyStream(is, os);
		} finally {
			os.close();
			is.close();
		}
		return outputFile;
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as positive and %032x pads leading zeros, so the
			// result is always 32 hex digits. A null s hashes the text "null", and a missing
			// algorithm or encoding gives "".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			return "";
		}
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
