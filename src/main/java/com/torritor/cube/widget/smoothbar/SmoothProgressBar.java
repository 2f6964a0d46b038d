/*
 * A ProgressBar with only the layout-inflation constructor, passing context and attributes
 * straight to ProgressBar.
 */
package com.torritor.cube.widget.smoothbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

	public SmoothProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
