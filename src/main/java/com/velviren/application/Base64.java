/*
 * Static pass-through to android.util.Base64, so app code uses one Base64 name; the flags and
 * results are those of the platform class.
 */
package com.velviren.application;

/*
 * Base64 of the app, handed on to android.util.Base64 (flags as there)
 */
public class Base64 {

	public static final int NO_WRAP = android.util.Base64.NO_WRAP;

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
