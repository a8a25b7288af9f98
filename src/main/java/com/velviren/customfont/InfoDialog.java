/*
 * A CustomDialog that gets the info dialog title string as soon as it is constructed.
 */
package com.velviren.customfont;

import android.content.Context;

import com.velviren.R;

public class InfoDialog extends CustomDialog {

	public InfoDialog(Context context) {
		super(context);
		setTitle(context.getString(R.string.info_dialog_title));
	}
}
