/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the game id and APK URL
 * extras, fetches the file through Utils.getURL, and copies the body in 8 KB chunks while
 * reporting whole-percent progress. It then checks that the saved file parses as a package. Every
 * failure lands in the one catch: a non-200 status, a read error or an unparsable file. The catch
 * logs it, records error 505 with the game id and sets the failed state.
 */
package com.velviren.model;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.velviren.application.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/*
 * Downloads a game's APK into getFileStreamPath(gameId): state 1 with progress while it downloads,
 * 3 with the package name read from the file when done, 2 on failure
 */
public class AYCEApkDownloadService extends IntentService {

	private static final String TAG = "AYCEApkDownloadService";

	public AYCEApkDownloadService() {
		super("AYCEApkDownloadService");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		Model model = Model.getInstance();
		String gameId = intent.getStringExtra(Model.GAME_ID);
		String apkUrl = intent.getStringExtra(Model.APK_URL);
		// State 1 at 0% is set before any network work, so the download counts as started even if
		// the connection then fails.
		model.setAPKstate("", gameId, 1, 0);
		try {
			HttpResponse response = Utils.getURL(apkUrl, null);
			// A non-200 status is turned into an IOException so that it takes the same failure
			// path as a read error.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(apkUrl + " answered " + response.getStatusLine().getStatusCode());
			HttpEntity entity = response.getEntity();
			// getContentLength is negative when the length is unknown, and then no progress is
			// reported until the end.
			long total = entity.getContentLength();
			long done = 0;
			int progress = 0;
			byte[] buffer = new byte[8192];
			int count;
			// readable by the package installer
			InputStream is = entity.getContent();
			OutputStream os = openFileOutput(gameId, MODE_WORLD_READABLE);
			try {
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
					done += count;
					// Reports only when the whole percent grows, so there are at most 100 updates.
					// For example, with total 2,000,000, the first update comes once done reaches
					// 20,000 (1%).
					if (total > 0 && (int) (done * 100 / total) > progress) {
						progress = (int) (done * 100 / total);
						model.setAPKstate("", gameId, 1, progress);
					}
				}
			} finally {
				// Closing in finally frees both streams even when a read or write throws midway.
				os.close();
				is.close();
			}
			File apkFile = getFileStreamPath(gameId);
			// getPackageArchiveInfo returns null for a file it cannot parse as a package, which is
			// treated as a failed download.
			PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
			if (packageInfo == null)
				throw new IOException("Not an APK: " + apkUrl);
			model.setAPKstate(packageInfo.packageName, gameId, 3, 100);
		} catch (IOException e) {
			Log.e(TAG, "Download of " + gameId + " failed: " + e.getMessage());
			model.logError(505, gameId);
			model.setAPKstate("", gameId, 2, 0);
		}
	}
}
