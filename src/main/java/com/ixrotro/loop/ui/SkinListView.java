/*
 * A ListView that, on API levels up to and including Honeycomb, hides the list selector and
 * instead gives each row without a background its own copy of the selector. Newer levels use the
 * normal selector.
 */
package com.ixrotro.loop.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class SkinListView extends ListView {

	public SkinListView(Context context) {
		super(context);
	}

	public SkinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SkinListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Selector kept for the older-level path; null on newer levels.
	 */
	Drawable sel;
	@Override
	public void setSelector(Drawable sel) {
		if(Build.VERSION.SDK_INT >Build.VERSION_CODES.HONEYCOMB){
			super.setSelector(sel);
		}else{
			// older versions: the selector is applied as each child's background in layoutChildren()
			this.sel=sel;
			super.setSelector(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	@Override
	public void addView(View child) {
		super.addView(child);
	}
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Rows that already have a background are skipped, so recycled rows keep the copy they got
		// earlier.
		if(Build.VERSION.SDK_INT <=Build.VERSION_CODES.HONEYCOMB && sel!=null){
			int count = getChildCount();
			for(int i=0;i<count;i++){
				View c = getChildAt(i);
				if(c.getBackground() ==null){
					// newDrawable gives each row its own Drawable instance, so one row's pressed
					// or focused state is not shared with the others.
					c.setBackgroundDrawable(sel.getConstantState().newDrawable());
				}
			}
		}
	}
	@Override
	public void setDivider(Drawable divider) {
		super.setDivider(divider);
		// The divider height is applied again after the divider changes, with a negative height
		// forced to 1.
		if(this.getDividerHeight() <0){
			this.setDividerHeight(1);
		}else
			this.setDividerHeight(getDividerHeight());
	}
}
