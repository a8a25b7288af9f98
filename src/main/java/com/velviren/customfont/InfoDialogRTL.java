/*
 * Overrides setMessage so that every message goes through setMessageRTL, with a gravity chosen
 * from a string resource.
 */
package com.velviren.customfont;

import android.content.Context;
import android.view.Gravity;

import com.velviren.R;

/*
 * An info dialog whose message is aligned as INFO_DLG_TEXT_RTL says, as Model aligns the
 * registration terms
 */
public class InfoDialogRTL extends InfoDialog {

	public InfoDialogRTL(Context context) {
		super(context);
	}

	@Override
	public void setMessage(String message) {
		// Only the exact value "R" selects Gravity.LEFT; any other value selects Gravity.RIGHT.
		setMessageRTL(message, getContext().getString(R.string.INFO_DLG_TEXT_RTL).equals("R")
				? Gravity.LEFT : Gravity.RIGHT);
	}
}
