/*
 * Plain LinearLayout with no added behaviour; BDListView gives an instance a fixed height and
 * inserts it as the empty footer below its items.
 */
package com.ixrotro.loop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 用于底部测量列表高的定位的View
 * 
 */
public class CalcHeightView extends LinearLayout

{

	public CalcHeightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalcHeightView(Context context) {
		super(context);
	}

	public CalcHeightView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
