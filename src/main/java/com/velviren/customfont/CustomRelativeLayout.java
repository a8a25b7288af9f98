/*
 * A RelativeLayout that reads the boolean IsXLargeScreen attribute from its XML once, at
 * construction, and reports it through isLargeScreen. Layouts without the attribute read false.
 */
package com.velviren.customfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velviren.R;

/*
 * The page's root: its IsXLargeScreen attribute tells the page to use the large images
 */
public class CustomRelativeLayout extends RelativeLayout {

	private final boolean isLargeScreen;

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRelativeLayout);
		isLargeScreen = a.getBoolean(R.styleable.CustomRelativeLayout_IsXLargeScreen, false);
		// The TypedArray is returned for reuse once its value has been read.
		a.recycle();
	}

	public boolean isLargeScreen() {
		return isLargeScreen;
	}
}
