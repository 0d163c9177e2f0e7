/*
 * ListView subclass that adds a fixed-height empty footer, passes scroll callbacks on to a list of
 * listeners, can stop its own touch handling, and estimates scroll offset from the measured
 * heights of the first two adapter items. init registers the view as the only framework scroll
 * listener, and setOnScrollListener just edits the internal list. setAdapter puts the footer back
 * before the adapter is set and can attach an observer that recomputes heights on data changes.
 * computeScrollY or reset must run before getComputedScrollY, because the offset array is null
 * until then.
 */
package com.ixrotro.loop.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.ixrotro.loop.R;

import java.util.ArrayList;
import java.util.List;

public class BDListView extends SkinListView implements
		AbsListView.OnScrollListener {

	/**
	 * A CalcHeightView as tall as ui_mini_bar_height, added again on each setAdapter while
	 * mNeedFoot is true.
	 */
	View mFootView;
	boolean mNeedFoot = true;
	private List<AbsListView.OnScrollListener> mScrollListener = new ArrayList<AbsListView.OnScrollListener>();

	public BDListView(Context context) {
		super(context);
		init();
	}

	public BDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BDListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setFragment(String page) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// Any Throwable from drawing is printed and swallowed, so the frame may be drawn only
			// in part instead of the exception propagating; layoutChildren below does the same.
			super.dispatchDraw(canvas);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void layoutChildren() {
		try {
			super.layoutChildren();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void init() {
		// add empty footview, will remove in setAdapter
		mFootView = new CalcHeightView(getContext());
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, getResources()
						.getDimensionPixelSize(R.dimen.ui_mini_bar_height));
		mFootView.setLayoutParams(layoutParams);
		// Registered through super, because the override below only edits the internal list and
		// never reaches the framework.
		super.setOnScrollListener(this);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// 删除之后再添加，防止重复添加
		mScrollListener.remove(l);
		// Unlike the single listener of a plain ListView, each distinct listener is kept alongside
		// the others, and null adds nothing.
		if (l != null) {
			mScrollListener.add(l);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Listeners are dropped on detach, so they must be set again if the view is attached
		// again.
		mScrollListener.clear();
	}

	/**
	 * Entries are only ever added here, never removed, so hasExistFooter reports whether a view
	 * was ever added as a header or footer.
	 */
	List<View> mOtherViews = new ArrayList<View>();

	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
		if (!mOtherViews.contains(v)) {
			mOtherViews.add(v);
		}
	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
		if (!mOtherViews.contains(v)) {
			mOtherViews.add(v);
		}
	}

	private boolean isSupportComputed = false;

	public void setAdapter(ListAdapter adapter, boolean isSupportComputed) {
		// Must be set before setAdapter runs, since setAdapter reads it.
		this.isSupportComputed = isSupportComputed;
		setAdapter(adapter);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		try {
			// Removing first keeps repeated setAdapter calls from stacking footers.
			removeFooterView(mFootView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mNeedFoot) {
			// Added before super.setAdapter, which older ListView versions require for footer
			// views.
			addFooterView(mFootView, null, false);
		}
		super.setAdapter(adapter);
		if (isSupportComputed && !scrollIsComputed) {
			// Each qualifying call registers another observer; a data change then runs reset,
			// which recomputes the heights.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					reset();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mInterceptor) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean super_retval = false;
		// While intercepting, this returns false and only notifies the listener, and onTouchEvent
		// also returns false, so the list itself does not scroll.
		if (mInterceptor) {
			// add listener so that listener actually do something, not always
			// intercept
			if (mOnInterceptor != null) {
				mOnInterceptor.intercepted();
			}
		} else {
			try {
				super_retval = super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
			}
		}
		return super_retval;
	}

	private boolean mInterceptor;
	private OnInterceptor mOnInterceptor;

	public void setInterceptor(boolean isInterceptor) {
		this.mInterceptor = isInterceptor;
	}

	public void setOnInterceptor(OnInterceptor listener) {
		mOnInterceptor = listener;
		// A non-null listener turns interception on, and null turns it off.
		setInterceptor(listener != null);
	}

	public interface OnInterceptor {
		void intercepted();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			for (OnScrollListener l : mScrollListener) {
				l.onScrollStateChanged(view, scrollState);
			}
		}
	}

	protected int firstItemIndex;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
		for (OnScrollListener l : mScrollListener) {
			// Each listener's exception is swallowed so one failing listener does not stop the
			// rest, unlike onScrollStateChanged, which catches nothing.
			try {
				l.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			} catch (Exception e) {
			}
		}
	}

	public boolean hasExistFooter(View footerView) {
		return mOtherViews.contains(footerView);
	}

	@Override
	public void setSelector(Drawable sel) {
		super.setSelector(sel);
	}

	@Override
	public void setDivider(Drawable divider) {
		super.setDivider(divider);
	}

	public void setNeedFoot(boolean needFoot) {
		this.mNeedFoot = needFoot;
	}

	public int getListHeight() {
		return mHeight;
	}

	public void setComputed(boolean isComputed) {
		scrollIsComputed = isComputed;
	}

	public void computeScrollY() {
		mHeight = 0;
		mItemCount = getAdapter().getCount();
		mItemOffsetY = new int[2];
		// Only items 0 and 1 are measured, without constraints: heights 40 and 60 give offsets [0,
		// 40] and mHeight 100; an adapter with fewer items can throw from getView, which reset
		// catches.
		for (int i = 0; i < 2; i++) {
			View view = getAdapter().getView(i, null, BDListView.this);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
						0, MeasureSpec.UNSPECIFIED));
				mItemOffsetY[i] = mHeight;
				mHeight += view.getMeasuredHeight();
			}
		}
		scrollIsComputed = true;
	}

	private int mHeight;
	private int mItemCount;
	private int[] mItemOffsetY;

	private boolean scrollIsComputed = false;

	public boolean scrollYIsComputed() {
		return scrollIsComputed;
	}

	public int getComputedScrollY() {
		int pos = 0;
		// Offsets are kept for the first two items only; further down the second one's is used.
		if (getFirstVisiblePosition() > 1)
			pos = 1;
		else
			pos = getFirstVisiblePosition();

		// With item 0 first and the top child at -15 this gives 0 - (-15) = 15; a list scrolled
		// past item 1 always uses offset 40, plus the child's hidden part.
		return mItemOffsetY[pos] - getChildAt(0).getTop();
	}

	public void reset() {
		mItemCount = 0;
		mItemOffsetY = null;

		scrollIsComputed = false;
		mHeight = 0;
		try {
			// If computing throws, the exception is printed and scrollIsComputed stays false.
			computeScrollY();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
