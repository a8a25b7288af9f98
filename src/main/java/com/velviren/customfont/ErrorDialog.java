/*
 * A CustomDialog that gets the error dialog title string as soon as it is constructed.
 */
package com.velviren.customfont;

import android.content.Context;

import com.velviren.R;

public class ErrorDialog extends CustomDialog {

	public ErrorDialog(Context context) {
		super(context);
		setTitle(context.getString(R.string.error_dialog_title));
	}
}
