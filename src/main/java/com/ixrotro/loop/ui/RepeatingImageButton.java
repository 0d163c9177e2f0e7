package com.ixrotro.loop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The image button of the mini bar's next control, as the layouts declare it.
 */
public class RepeatingImageButton extends ImageButton {

	public RepeatingImageButton(Context context) {
		super(context);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
