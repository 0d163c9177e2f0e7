/*
 * A CheckedTextView that manages its own check-mark drawable, loaded from a selector resource in
 * the constructor. The drawable's state follows the view's drawable state, and onDraw draws it at
 * the left edge, centred vertically, over the text. When the view is checked,
 * onCreateDrawableState adds the checked state and notifies an optional OnCheckListener.
 */
package com.ixrotro.loop.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckedTextView;

import com.ixrotro.loop.R;

/**
 * A toggle Widget that drawing custom Drawable.
 */
public class SkinCheckedTextView extends CheckedTextView {
	private OnCheckListener mOnCheckListener;
	private Drawable mCheckMarkDrawable;

	public SkinCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Drawable d = context.getApplicationContext().getResources()
				.getDrawable(R.drawable.check_box_blue_selector);
		setCheckMarkDrawable(d);
	}

	@Override
	public void setCheckMarkDrawable(Drawable d) {
		// The replaced drawable loses its callback and scheduled frames, so it can no longer
		// invalidate this view.
		if (mCheckMarkDrawable != null) {
			mCheckMarkDrawable.setCallback(null);
			unscheduleDrawable(mCheckMarkDrawable);
		}
		if (d != null) {
			d.setCallback(this);
			d.setVisible(getVisibility() == VISIBLE, false);
			d.setState(getDrawableState());
			// The view is kept at least as tall as the mark.
			setMinimumHeight(d.getIntrinsicHeight());
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		mCheckMarkDrawable = d;
	}

	@Override
	public Drawable getCheckMarkDrawable() {
		return mCheckMarkDrawable;
	}

	public void setOnCheckListener(OnCheckListener l) {
		this.mOnCheckListener = l;
	}

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the checked state merged in below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			// This runs each time the drawable state is rebuilt while checked, so the listener can
			// be told more than once for one check.
			if (mOnCheckListener != null)
				mOnCheckListener.onChecked(this);
		}
		return drawableState;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mCheckMarkDrawable != null) {
			int[] myDrawableState = getDrawableState();
			mCheckMarkDrawable.setState(myDrawableState);
			invalidate();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		//re-measure the check mark drawable's bound!
		int h = getCheckMarkDrawable().getIntrinsicHeight();
		int w = getCheckMarkDrawable().getIntrinsicWidth();
		int th =getMeasuredHeight();
		// Example: measured height 48 and a 32 px drawable give t = 8, bounds 0,8 to w,40.
		int t =(th-h)/2;
		Log.d("sct", ">>"+h+","+w+","+t+","+(h+t));
		getCheckMarkDrawable().setBounds(0,t,w,h+t);
		getCheckMarkDrawable().draw(canvas);
	}
	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
	}
	/**
	 * Notified from onCreateDrawableState while the view is checked.
	 */
	public interface OnCheckListener {
		public void onChecked(SkinCheckedTextView c);
	}
}
