/*
 * Model starts this service with an intent holding requestType, the URLs, last-modified dates,
 * actionType and a Messenger. onHandleIntent runs the chosen step into one result Bundle and
 * always replies exactly once, even after a failure. download fetches one text document and stores
 * its body and date under keys chosen by the caller. downloadImages fills the ImageLoader file
 * cache with the URLs that are not cached yet. An IOException stops the rest of the step and
 * becomes errorCode 501.
 */
package com.velviren.model;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.velviren.application.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/*
 * Downloads one step of the content for Model (requestType 1 device info, 2 catalog and layout,
 * 3 images into the image cache) and answers through the MESSENGER: what = actionType, obj = a
 * Bundle with errorCode and the results
 */
public class AYCEContentDownloadService extends IntentService {

	private static final String TAG = "AYCEContentDownload";
	public static final int ERROR_DOWNLOAD = 501;

	public AYCEContentDownloadService() {
		super("AYCEContentDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Bundle result = new Bundle();
		int errorCode = 0;
		try {
			// An unknown requestType matches no case, so the reply carries only errorCode 0.
			switch (extras.getInt("requestType")) {
			case 1:
				download(extras.getString("deviceInfoURL"), null, result, "deviceInfoResult", null);
				break;
			case 2:
				// The catalog is fetched before the layout; if the catalog throws, the layout is
				// never tried and its keys stay absent.
				download(extras.getString("catalogURL"), extras.getString("catalogLastModified"),
						result, "catalogResult", "catalogLastModified");
				download(extras.getString("layoutURL"), extras.getString("layoutLastModified"),
						result, "layoutResult", "layoutLastModified");
				break;
			case 3:
				downloadImages(extras.getStringArrayList("imagesToDownload"));
				break;
			}
		} catch (IOException e) {
			Log.e(TAG, "Download failed: " + e.getMessage());
			errorCode = ERROR_DOWNLOAD;
		}
		// errorCode is always present, 0 on success, so the receiver can check it before reading
		// any results.
		result.putInt("errorCode", errorCode);
		// The reply's what is the caller's actionType; on RemoteException the result is dropped
		// after logging.
		try {
			((Messenger) extras.get("MESSENGER")).send(
					Message.obtain(null, extras.getInt("actionType"), result));
		} catch (RemoteException e) {
			Log.e(TAG, "Model is gone: " + e.getMessage());
		}
	}

	/*
	 * Not modified (304) leaves the result empty and keeps the last modified date
	 */
	private void download(String url, String lastModified, Bundle result, String resultKey,
			String lastModifiedKey) throws IOException {
		HttpResponse response = Utils.getURL(url, lastModified);
		int statusCode = response.getStatusLine().getStatusCode();
		String body = "";
		// On 200 the whole body is buffered in memory and decoded as UTF-8. The response's
		// Last-Modified replaces the date passed in, or becomes "" when the header is missing.
		if (statusCode == HttpStatus.SC_OK) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.CopyStream(response.getEntity().getContent(), os);
			body = os.toString("UTF-8");
			Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
			lastModified = lastModifiedHeader == null ? "" : lastModifiedHeader.getValue();
		} else if (statusCode != HttpStatus.SC_NOT_MODIFIED) {
			throw new IOException(url + " answered " + statusCode);
		}
		result.putString(resultKey, body);
		// lastModifiedKey is null for the device info request, which stores no date.
		if (lastModifiedKey != null)
			result.putString(lastModifiedKey, lastModified);
	}

	private void downloadImages(ArrayList<String> imageUrls) throws IOException {
		// A missing list, or a null entry in it, is skipped without error.
		if (imageUrls == null)
			return;
		for (String url : imageUrls) {
			if (url == null)
				continue;
			File cacheFile = Model.getInstance().getImageLoader().getCacheFile(url);
			// An image already in the cache is not fetched again. When getFileFromWeb returns
			// null, the failure is only logged and the loop goes on to the next URL.
			if (!cacheFile.exists() && Utils.getFileFromWeb(cacheFile, url) == null)
				Log.e(TAG, "No image at " + url);
		}
	}
}
