/*
 * A TextView that paints its own text and, when the text is wider than the view and ellipsize is
 * MARQUEE, scrolls it on a 200 ms Handler tick. Each new text in onTextChanged replaces the
 * ScrollerController, which wraps one Scroller: a static one aligned by gravity, or a moving one.
 * The controller's handleMessage calls scroll() and requeues itself while scroll() returns true,
 * and onDraw hands the canvas to the current scroller. setScroller, attach and detach start or
 * stop the tick, with mScroll holding whether ticking is wanted. fontHeight is shared by every
 * scroller for vertical placement.
 */
package com.ixrotro.loop.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	/**
	 * Text the current controller was built for; onTextChanged compares against it, so a repeat of
	 * equal text keeps the running scroller and its position.
	 */
	private String mLastText;
	private static final int NOSCROLLER_SYTLE = 0;
	private static final int DIRECTIONLEFT_STYLE = 1;
	private static final int DOUBLEDIRECTION_SYTLE = 2;
	private int defultstyle = DIRECTIONLEFT_STYLE;
	private ScrollerController mScrollerController;
	private int mFontColor = Color.BLACK;
	private int mOuterGlowColor = Color.WHITE;
	/**
	 * Whether ticking is wanted; a controller can exist while its tick is stopped, and attach or
	 * text changes start it only when this is true.
	 */
	private boolean mScroll = true;
	/**
	 * Set in onTextChanged and read by every scroller's draw to place the baseline.
	 */
	private int fontHeight;

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOuterGlowColor(int outerGlowColor){
		mOuterGlowColor = outerGlowColor;
	}

	public int getOuterGlowColor(){
		return mOuterGlowColor;
	}

	@Override
	public void setTextColor(int color) {
		mFontColor = color;
		super.setTextColor(color);
	}
	
	public int getTextColor() {
		return mFontColor;
	}

	public int getYPostition() {
		return 0;
	}

	public void setScroller(boolean scroller) {
		// Calls that repeat the current value do nothing.
		if(mScroll != scroller){
			mScroll = scroller;
			if(scroller){
				if (mScrollerController != null) {
					mScrollerController.startScroll();
				}
			}else{
				if (mScrollerController != null) {
					mScrollerController.stopScroll();
				}
			}
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		if (mLastText == null || !mLastText.equals(text.toString())) {
			mLastText = text.toString();
			fontHeight = getFontHeight();
			if (mScrollerController != null) {
				// The old controller is a Handler that may still have a tick queued; stopping it
				// keeps the discarded scroller from invalidating the view after replacement.
				mScrollerController.stopScroll();
			}
			// Scrolling is chosen only for non-empty text wider than the view with MARQUEE
			// ellipsize; for example, width 200 and text width 250 scrolls, but 150 gets the
			// static strategy. A width of 0 before layout also gives the static strategy until the
			// text changes.
			if (!TextUtils.isEmpty(text) && isNeedScroller()) {
				mScrollerController = new ScrollerController(
						MarqueeTextView.this, defultstyle);
				if (mScroll) {
					mScrollerController.startScroll();
				} 
			} else {
				mScrollerController = new ScrollerController(
						MarqueeTextView.this, NOSCROLLER_SYTLE);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mScrollerController != null && mScroll) {
			mScrollerController.startScroll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ticks stop while the view is off the window, and start again when it is put back.
		if (mScrollerController != null) {
			mScrollerController.stopScroll();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so the scroller does all the drawing; before any text change
		// there is no controller and nothing is drawn.
		if(mScrollerController != null)
			mScrollerController.draw(canvas);
	}
	
	/**
	 * scroll() advances one tick and returns whether another tick should be queued; draw paints
	 * the current position.
	 */
	interface Scroller {
		public boolean scroll();

		public void draw(Canvas canvas);
	}

	private boolean isNeedScroller() {
		boolean result = false;
		final String text = getText().toString();
		final Paint mPaint = getPaint();
		int width = getWidth();
		if (width == 0)
			return false;
		float textWidth = mPaint.measureText(text);
		if (textWidth > width && getEllipsize() == TruncateAt.MARQUEE) {
			result = true;
		}
		return result;
	}

	/**
	 * A Handler on the thread that creates it, holding the one Scroller picked by style; it is
	 * also the tick timer.
	 */
	class ScrollerController extends Handler {
		private static final int OP_SCROLLER = 1;
		private Scroller mScroller;

		public ScrollerController(MarqueeTextView textview, int style) {
			switch (style) {
			case NOSCROLLER_SYTLE:
				mScroller = new NoScroller(textview);
				break;
			case DIRECTIONLEFT_STYLE:
				mScroller = new DirectionLeftScroller(textview);
				break;
			case DOUBLEDIRECTION_SYTLE:
				mScroller = new DoubleDirectionScroller(textview);
				break;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case OP_SCROLLER:
				// Clearing pending ticks first keeps at most one queued, even if startScroll
				// posted another before this one ran.
				removeMessages(what);
				boolean isScroll = mScroller.scroll();
				if (isScroll) {
					// A false result ends the loop until startScroll is called again.
					sendEmptyMessageDelayed(OP_SCROLLER, 200);
				}
				break;
			}
		}

		public void draw(Canvas canvas) {
			mScroller.draw(canvas);
		}

		public void startScroll() {
			sendEmptyMessageDelayed(OP_SCROLLER, 200);
		}

		public void stopScroll() {
			removeMessages(OP_SCROLLER);
		}
	}

	class NoScroller implements Scroller {
		private MarqueeTextView mTextView;
		private int mLeftPos = 0;
		private Paint mPaint;

		public NoScroller(MarqueeTextView textview) {
			mTextView = textview;
			mPaint = new Paint();
		}

		@Override
		public void draw(Canvas canvas) {
			align();
			canvas.save();
			// Example: view height 40 and fontHeight 14 give a baseline at 7 + 20 = 27; x comes
			// from align().
			canvas.translate(mLeftPos,
					(fontHeight >> 1) + (mTextView.getHeight() >> 1) + mTextView.getYPostition());
			// The default glow color, white, means no glow is drawn.
			if (mTextView.getOuterGlowColor() != Color.WHITE){
				drawShader(canvas, mTextView.getText().toString(), mTextView.getOuterGlowColor());
				drawBorder(canvas, mTextView.getText().toString(), mTextView.getOuterGlowColor());
			}
			drawText(canvas, mTextView.getText().toString(), mTextView.getTextColor(), mPaint);
			
			canvas.restore();
		}

		@Override
		public boolean scroll() {
			return false;
		}

		/**
		 * Example: width 200 and text width 120 give 0 for LEFT, 80 for RIGHT and 40 for CENTER.
		 */
		private void align() {
			int width = mTextView.getWidth();
			Paint mPaint = mTextView.getPaint();
			final String text = mTextView.getText().toString();
			float textWidth = mPaint.measureText(text);
			int gravity = mTextView.getGravity();
			// Gravity is compared as a whole value, so any other value leaves mLeftPos at its last
			// setting, initially 0.
			switch (gravity) {
			case Gravity.LEFT:
				mLeftPos = 0;
				break;
			case Gravity.RIGHT:
				mLeftPos = (int) (width - textWidth);
				break;
			case Gravity.CENTER:
				mLeftPos = (int) (width - textWidth) / 2;
				break;
			}
		}

	}

	class DirectionLeftScroller implements Scroller {

		/**
		 * Pixels moved left per 200 ms tick.
		 */
		private int speed = 5;
		private int mLeft = 0;
		/**
		 * Offsets of two further copies of the text, relative to mLeft.
		 */
		private int mFirstLeft = 0;
		private int mSecondleft = 0;
		Paint mPaint;
		private MarqueeTextView mTextView;
		private String mText;

		public DirectionLeftScroller(MarqueeTextView textview) {
			mText = textview.getText().toString();
			mTextView = textview;
			mPaint = new Paint();
		}

		@Override
		public boolean scroll() {
			final String text = mTextView.getText().toString();
			mLeft -= speed;
			int width = mTextView.getWidth();
			float textWidth = mTextView.getPaint().measureText(text);
			// Example: width 200 and text width 300 reset everything once mLeft drops below -400,
			// at -405 after 81 ticks; in between the copies sit at 300 + 100 = 400 and 800, so
			// each is one text width plus half the view width after the other.
			if (mLeft + (width / 2 + textWidth) < 0) {
				mLeft = 0;
				mFirstLeft = 0;
				mSecondleft = 0;
			}
			if (mFirstLeft + mLeft < 0)
				mFirstLeft = (int) (mSecondleft + textWidth + width / 2);
			if (mSecondleft + mLeft < 0) {
				mSecondleft = (int) (mFirstLeft + textWidth + width / 2);
			}
			// postInvalidate requests a redraw so draw picks up the new mLeft.
			mTextView.postInvalidate();
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			canvas.translate(mLeft,
					(fontHeight >> 1) + (mTextView.getHeight() >> 1) + mTextView.getYPostition());
			// Clearing earlier settings before drawText configures the paint again.
			mPaint.reset();
			Paint paint = drawText(canvas, mText, mTextView.getTextColor(), mPaint);
			// The paint returned by drawText is already set up, so both copies reuse it.
			canvas.drawText(mText, mFirstLeft, 0, paint);
			canvas.drawText(mText, mSecondleft, 0, paint);
			canvas.restore();
		}
	}

	class DoubleDirectionScroller implements Scroller {

		private int speed = 10;
		private int mLeft = 0;
		private MarqueeTextView mTextView;
		private Paint mPaint;
		private String mText;
		/**
		 * Number of direction reversals before scrolling ends.
		 */
		private int maxScrolltime = 3;
		private int curScrolltime = 0;

		public DoubleDirectionScroller(MarqueeTextView textview) {
			mTextView = textview;
			mText = textview.getText().toString();
			curScrolltime = 0;
			mPaint = new Paint();
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			canvas.translate(mLeft,
					(fontHeight >> 1) + (mTextView.getHeight() >> 1) + mTextView.getYPostition());
			if (mTextView.getOuterGlowColor() != Color.WHITE){
				drawShader(canvas, mText, mTextView.getOuterGlowColor());
				drawBorder(canvas, mText, mTextView.getOuterGlowColor());
			}
			drawText(canvas, mText, mTextView.getTextColor(), mPaint);
			canvas.restore();
		}

		@Override
		public boolean scroll() {
			boolean result = false;
			// After the third reversal the text returns to 0 and false is returned, so
			// handleMessage stops queueing ticks.
			if (curScrolltime >= maxScrolltime) {
				mLeft = 0;
				mTextView.postInvalidate();
			} else {
				final String text = mTextView.getText().toString();
				mLeft -= speed;
				float textWidth = mTextView.getPaint().measureText(text);
				int width = mTextView.getWidth();
				// Example: width 200 and text width 300 reverse when mLeft + 300 < 100, at -210
				// after 21 ticks; moving right at -10 per tick, the next reversal comes when mLeft
				// - 100 > 0, at 110.
				if ((speed > 0 && mLeft + textWidth < width / 2)
						|| (speed < 0 && mLeft - width / 2 > 0)) {
					speed = -speed;
					curScrolltime++;
				}
				mTextView.postInvalidate();
				result = true;
			}
			return result;
		}
		
	}
	
	/**
	 * Sets antialiasing, color and the view's text size on the given paint and draws at the canvas
	 * origin, so callers translate first; the paint is returned for drawing more copies.
	 */
	private Paint drawText(Canvas canvas, String Text, int fontColor, Paint paint){
		paint.setAntiAlias(true);
		paint.setColor(fontColor);
		paint.setTextSize(getTextSize());
		canvas.drawText(Text, 0, 0, paint);
		return paint;
	}
	
	/**
	 * Outer glow layer: a stroke 5 px wider than the view paint's stroke, blurred with radius 3
	 * and alpha 245 of 255, drawn before the text so the text lies on top.
	 */
	private Paint drawShader(Canvas canvas, String Text, int outerGlowColor){
		Paint paint = new Paint();
		MaskFilter   mBlur = new BlurMaskFilter(3, Blur.NORMAL);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setMaskFilter(mBlur); 
		paint.setAntiAlias(true);
		paint.setStrokeWidth(getPaint().getStrokeWidth()+5);
		paint.setColor(outerGlowColor);
		paint.setTextSize(getTextSize());
		paint.setAlpha(245);
		canvas.drawText(Text, 0, 0, paint);
		return paint;
	}
	
	/**
	 * Inner edge of the glow: a narrower stroke (+2 px) with a SOLID blur of radius 5, which keeps
	 * the stroke itself opaque and blurs only outward.
	 */
	private Paint drawBorder(Canvas canvas, String Text, int outerGlowColor){
		Paint paint = new Paint();
		MaskFilter   mBlur = new BlurMaskFilter(5, Blur.SOLID);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setMaskFilter(mBlur); 
		paint.setAntiAlias(true);
		paint.setStrokeWidth(getPaint().getStrokeWidth()+2);
		paint.setColor(outerGlowColor);
		paint.setTextSize(getTextSize());
		paint.setAlpha(245);
		canvas.drawText(Text, 0, 0, paint);
		return paint;
	}
	/**
	 * Measures the advance width of a capital H at the view's text size; scrollers use it as the
	 * glyph height when centering vertically.
	 */
	private int getFontHeight(){
		Paint paint = new Paint();
		paint.setTextSize(getTextSize());
		return (int)paint.measureText("H");
	}
}
