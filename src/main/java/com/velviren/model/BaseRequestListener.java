/*
 * Gives every Model.FWRequestListener failure callback a default that writes the exception's
 * message to the error log and returns, so the failure goes no further.
 */
package com.velviren.model;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A request listener that only logs failures; onComplete is left to the caller
 */
public abstract class BaseRequestListener implements Model.FWRequestListener {

	private static final String TAG = "BaseRequestListener";

	@Override
	public void onIOException(IOException e) {
		Log.e(TAG, "IOException: " + e.getMessage());
	}

	@Override
	public void onServerError(Exception e) {
		Log.e(TAG, "Server error: " + e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e) {
		Log.e(TAG, "FileNotFoundException: " + e.getMessage());
	}
}
