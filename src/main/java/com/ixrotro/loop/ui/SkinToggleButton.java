/*
 * A LinearLayout that inflates a ToggleButton and an ImageView and shows an on or off bitmap in
 * the image for the toggle's state. Toggle changes reach onCheckedChanged, which decodes the
 * matching bitmap and then forwards the change to an outside listener. The bitmap is recycled on
 * detach and decoded again on attach.
 */
package com.ixrotro.loop.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixrotro.loop.R;

public class SkinToggleButton extends LinearLayout implements
		OnCheckedChangeListener {
	private ToggleButton mToggleButton;
	private OnCheckedChangeListener mOnCheckedChangeListener;
	private Context mContext;
	private ImageView mImageView;
	private Bitmap bmp;
	/**
	 * Index 0 is shown when checked and index 1 when unchecked.
	 */
	private int[] imageIds = new int[] { R.drawable.btn_toggle_button_cache_on,
			R.drawable.btn_toggle_button_cache_off };

	public SkinToggleButton(Context context) {
		super(context);
		mContext = context;
		initView();
		initData();
	}

	public SkinToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
		initData();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root adds the layout's views as children of this LinearLayout.
		View vg = inflater.inflate(R.layout.skin_toggle_button, this);
		mToggleButton = (ToggleButton) vg.findViewById(R.id.sk_togglebutton);
		mImageView = (ImageView) vg.findViewById(R.id.sk_imageview);
		mToggleButton.setOnCheckedChangeListener(this);
	}

	private void initData() {
		// This must run after initView, because it reads mToggleButton and writes mImageView.
		setToggleButtonImage(mToggleButton.isChecked());
	}

	private void setToggleButtonImage(boolean isChecked) {
		try {
			if (isChecked) {
				bmp = BitmapFactory.decodeResource(getResources(), imageIds[0]);
			} else {
				bmp = BitmapFactory.decodeResource(getResources(), imageIds[1]);
			}
			// A null decode leaves the previous image showing; exceptions are printed and leave it
			// as well.
			if (bmp != null) {
				mImageView.setImageBitmap(bmp); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		setToggleButtonImage(isChecked);
		// The image is updated before the outside listener runs; the listener gets the inner
		// ToggleButton, not this layout.
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(btn, isChecked);
		}
	}

	public void setChecked(boolean isChecked) {
		// When the value changes, the toggle calls onCheckedChanged, which updates the image and
		// notifies the listener.
		mToggleButton.setChecked(isChecked); 
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		mOnCheckedChangeListener = l;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (bmp != null && bmp.isRecycled()) {
			// Put back after a detach freed the bitmap: decode the image again.
			setToggleButtonImage(mToggleButton.isChecked());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bmp != null) {
			// Frees the last decoded bitmap when the view leaves the window; onAttachedToWindow
			// decodes it again.
			bmp.recycle();
		}
	}
}
