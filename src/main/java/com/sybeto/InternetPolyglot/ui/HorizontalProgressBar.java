/*
 * Forces the progress bar to recompute its size-dependent layout on demand.
 */
package com.sybeto.InternetPolyglot.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class HorizontalProgressBar extends ProgressBar {

	public HorizontalProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void update()
	{
        // Re-runs the size-change handling with the current width and height, passing zero as the
        // previous size.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
