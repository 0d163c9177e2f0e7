/*
 * EditText whose background is a ShapeDrawable that strokes a rectangle one density-independent
 * pixel wide, inset by the stroke width, in the grid divider colour. The constructors with
 * attributes read that colour before calling init, because init copies mColor into the paint. The
 * single-argument constructor leaves mColor at 0, which is fully transparent.
 */
package com.ixrotro.loop.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ixrotro.loop.R;

public class BorderEditView extends EditText {
	private Paint mPaint;
	private Rect mRect;
	private int mColor = 0;
	private int mBorderWidth;

	public BorderEditView(Context context) {
		super(context);
		init();
	}

	public BorderEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		Context sContext = context.getApplicationContext();
		mColor = sContext.getResources().getColor(R.color.color_grid_divider);
		init();
	}

	public BorderEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Context sContext = context.getApplicationContext();
		mColor = sContext.getResources().getColor(R.color.color_grid_divider);
		init();
	}

	private void init() {
		// The cast truncates: density 2.0 gives 2 pixels, and 1.5 gives 1.
		mBorderWidth = (int) (1 * getResources().getDisplayMetrics().density);
		mPaint = new Paint();
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderWidth);
		mRect = new Rect();

		Shape shape = new Shape() {

			@Override
			public void draw(Canvas canvas, Paint paint) {
				// Recomputed on each draw from the current size, so it follows resizes: width 200
				// with border 2 gives left 2 and right 198; the paint passed in is ignored in
				// favour of mPaint.
				mRect.left = mBorderWidth;
				mRect.top = mBorderWidth;
				mRect.right = BorderEditView.this.getWidth() - mBorderWidth;
				mRect.bottom = BorderEditView.this.getHeight() - mBorderWidth;
				canvas.drawRect(mRect, mPaint);
			}
		};
		ShapeDrawable drawable = new ShapeDrawable(shape);
		// This replaces any background set in layout XML.
		setBackgroundDrawable(drawable);
	}
}
