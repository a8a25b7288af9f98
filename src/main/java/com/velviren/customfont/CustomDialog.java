/*
 * A title-less dialog laid out from custom_dialog, with setters for its title, its message and
 * each of its two buttons. setButton gives a button a background drawable, a label looked up from
 * that drawable's name, a click listener and visibility.
 */
package com.velviren.customfont;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velviren.R;

/*
 * The app's dialog: a title, a message and up to two buttons, each showing a drawable
 */
public class CustomDialog extends Dialog {

	private final TextView titleView;
	private final TextView messageView;

	public CustomDialog(Context context) {
		super(context);
		// Must come before setContentView, because the window rejects the feature once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		titleView = (TextView) findViewById(R.id.title);
		messageView = (TextView) findViewById(R.id.message);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * Gravity is set first so the text is laid out with it.
	 */
	public void setMessageRTL(String message, int gravity) {
		messageView.setGravity(gravity);
		messageView.setText(message);
	}

	/*
	 * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE
	 */
	public void setButton(int which, int drawableId, View.OnClickListener listener) {
		// Any which other than BUTTON_POSITIVE selects the negative button.
		Button button = (Button) findViewById(which == DialogInterface.BUTTON_POSITIVE ? R.id.positive_button
				: R.id.negative_button);
		button.setBackgroundResource(drawableId);
		// the word on the button is the string named like its drawable
		Resources res = getContext().getResources();
		// Example: the drawable named upgrade gives the string resource named upgrade.
		button.setText(res.getIdentifier(res.getResourceEntryName(drawableId), "string",
				getContext().getPackageName()));
		button.setOnClickListener(listener);
		// Buttons never passed to setButton keep the visibility the layout gives them.
		button.setVisibility(View.VISIBLE);
	}
}
