/*
 * Exercises the app's custom views at their edges: the song list with a null scroll listener and a
 * long scroll, the loop switch taken off and put back on a window, and the marquee's redraw timer
 * while attached, detached and reattached. The list and switch come from the host's activity; the
 * marquee runs in a bare Activity so that nothing else posts redraws, and Robolectric's main
 * looper is advanced by hand to count them.
 */
package com.ixrotro.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;

import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.ui.BDListView;
import com.ixrotro.loop.ui.MarqueeTextView;
import com.ixrotro.loop.ui.SkinToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

/** The list, the loop switch and the marquee, taken off their window and put back. */
public class ViewsTest extends AppTest {

	@Test
	public void theListTakesANullListenerAndGivesItsScrollFarDown() {
		// A null scroll listener followed by a state change must go through without throwing.
		BDListView list = (BDListView) host.activity().findViewById(R.id.song_list);
		list.setOnScrollListener(null);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		// Thirty local entries go straight into the host's list; the adapter sits inside a
		// HeaderViewListAdapter, so the wrapped one is told of the change.
		for (int i = 0; i < 30; i++) {
			Music music = new Music();
			music.setMusicType(Music.MusicType.LOCAL);
			music.setFileName("song" + i + ".wav", false);
			host.list().add(music);
		}
		((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		list.reset();
		list.setSelection(20);
		// Lets the layout run so that selecting row 20 actually moves the first visible row past
		// the top.
		host.run(100);
		assertTrue(list.getFirstVisiblePosition() > 2);
		list.getComputedScrollY();
	}

	@Test
	public void theLoopSwitchShowsItsImageAgainWhenPutBack() {
		SkinToggleButton toggle = (SkinToggleButton) host.activity().findViewById(R.id.oggLoopSwitch);
		FrameLayout parent = (FrameLayout) host.activity().findViewById(android.R.id.content);
		((android.view.ViewGroup) toggle.getParent()).removeView(toggle);
		parent.addView(toggle);
		ImageView image = (ImageView) toggle.findViewById(R.id.sk_imageview);
		assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
	}

	/**
	 * Counts postInvalidate calls instead of redrawing, so the marquee's timer can be measured.
	 */
	private static class CountingMarquee extends MarqueeTextView {
		int invalidations;

		CountingMarquee(Activity activity) {
			super(activity);
		}

		@Override
		public void postInvalidate() {
			invalidations++;
		}
	}

	/**
	 * Zeroes the count, advances the main looper by one simulated second and returns the redraws
	 * posted in it.
	 */
	private static int ticksInOneSecond(CountingMarquee marquee) {
		marquee.invalidations = 0;
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return marquee.invalidations;
	}

	@Test
	public void theMarqueeTicksOnceWhileShownAndStopsWhenTakenOff() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountingMarquee marquee = new CountingMarquee(activity);
		marquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		frame.addView(marquee, new FrameLayout.LayoutParams(100, 40));
		shadowOf(Looper.getMainLooper()).idle();

		marquee.setText("first long title ".repeat(20));
		// A second setText must not start another timer: the rate stays at five redraws a second,
		// one every 200 ms.
		marquee.setText("second long title ".repeat(20));
		assertEquals(5, ticksInOneSecond(marquee));

		// Detached, the marquee posts nothing; put back, it resumes at the same rate.
		frame.removeView(marquee);
		assertEquals(0, ticksInOneSecond(marquee));
		frame.addView(marquee);
		assertEquals(5, ticksInOneSecond(marquee));
	}
}
