/*
 * Maps each image URL to a file named by the MD5 of that URL, in an images folder under the app
 * cache. getCacheFile always gives the same path for the same URL, which is how the downloading
 * side and getIconBitmap meet on one file.
 */
package com.velviren.model.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velviren.R;
import com.velviren.application.Utils;

import java.io.File;

/*
 * The file cache of the content's images, filled by AYCEContentDownloadService
 */
public class ImageLoader {

	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getCacheFile(String url) {
		return new File(cacheDir, Utils.md5(url));
	}

	/*
	 * The cached image of url, or the placeholder when it isn't cached
	 */
	public Bitmap getIconBitmap(Context context, String url) {
		Bitmap bitmap = null;
		if (url != null) {
			File file = getCacheFile(url);
			if (file.exists())
				bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.drawable.no_thumbnail);
	}
}
