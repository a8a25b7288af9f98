/*
 * A single-line TextView whose marquee repeats without limit while startScroll is in effect.
 * pauseScroll stops it and cuts the text with an ellipsis.
 */
package com.velviren.customfont;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * A one-line text that scrolls (marquee) while started
 */
public class CustomAutoScrollTextView extends TextView {

	public CustomAutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setMarqueeRepeatLimit(-1);
	}

	public void startScroll() {
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// The marquee only moves while the view is selected.
		setSelected(true);
	}

	public void pauseScroll() {
		setSelected(false);
		setEllipsize(TextUtils.TruncateAt.END);
	}

}
