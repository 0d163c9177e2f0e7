/*
 * Tests playback through the real MusicService that AppHost runs. It covers formats played in
 * turn, loop regions and their repeat count, pause, seek, volume, next and stop, the play modes,
 * errors, audio focus and media buttons. Most tests first clear the list, then add generated files
 * with the chooser, then wait for the broadcast events that AppHost records. Frame counts come
 * from AudioTrack writes, and the play state comes from the start button's icon.
 */
package com.ixrotro.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ixrotro.loop.broadcast.MediaButtonReceiver;
import com.ixrotro.loop.service.MusicService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

public class PlaybackTest extends AppTest {

	/** Clears the list, so that the default online entry is out of the way. */
	private void clearList() {
		host.click(R.id.clear);
		host.confirm();
	}

	/**
	 * The start button shows the pause icon only while a track plays, so the icon's resource tells
	 * the play state.
	 */
	private boolean playing() {
		ImageButton start = (ImageButton) host.activity().findViewById(R.id.start);
		return shadowOf(start.getDrawable()).getCreatedFromResId() == R.drawable.bt_minibar_pause_normal;
	}

	private boolean startsPlaying(String name) {
		return host.await("START " + name);
	}

	@Test
	public void oggMp3Mp2AndWavPlayOneAfterTheOther() throws Exception {
		clearList();
		host.choose(TestAudio.encoded(new File(music, "a.ogg"), 0.6));
		host.choose(TestAudio.encoded(new File(music, "b.mp3"), 0.6));
		host.choose(TestAudio.encoded(new File(music, "c.mp2"), 0.6));
		// d.wav is mono at 22050 Hz, and each of the four tracks lasts 0.6 s.
		host.choose(TestAudio.wav(new File(music, "d.wav"), 0.6, 22050, 1));
		assertEquals(4, host.list().size());

		host.play(0);
		assertTrue(startsPlaying("a"));
		assertTrue(playing());
		assertEquals("a", host.text(R.id.name));
		// The service's foreground notification carries the track's title.
		assertEquals("a", shadowOf(host.service()).getLastForegroundNotification().extras.getString("android.title"));
		// A 0.6 s track shows a total of 0:00, and the position stays within the first ten
		// seconds.
		assertTrue(host.runUntil(() -> host.text(R.id.progress_text).matches("0:0\\d/0:00"), 2000));
		// In the default order each track starts when the one before it completes, in list order.
		for (String next : new String[] { "b", "c", "d" }) {
			assertTrue(next, startsPlaying(next));
		}
		// After the last track the screen shows the last-track toast and the position text goes
		// back to 00:00.
		assertTrue(host.await("COMPLETION"));
		assertEquals("已经是最后一首", ShadowToast.getTextOfLatestToast());
		assertEquals("00:00", host.text(R.id.progress_text));
	}

	/**
	 * Makes a 1 s OGG and a thxml beside it. Its pos gives the loop start and length in samples.
	 */
	private File loopTrack(String pos) throws Exception {
		File ogg = TestAudio.encoded(new File(music, "loop.ogg"), 1);
		try (FileWriter thxml = new FileWriter(new File(music, "loop.thxml"))) {
			thxml.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<thxml>\n<bgm file=\"loop.ogg\" pos=\"loop," + pos + "\">Loop</bgm>\n</thxml>\n");
		}
		return ogg;
	}

	/**
	 * Only returns once COMPLETION arrives, so it needs a loop that ends, either by being limited
	 * or switched off.
	 */
	private long playedFrames(int position) {
		host.framesWritten = 0;
		host.play(position);
		assertTrue(startsPlaying("Loop"));
		assertTrue(host.await("COMPLETION"));
		return host.framesWritten;
	}

	@Test
	public void theLoopSwitchSetsHowOftenTheLoopRegionRepeats() throws Exception {
		clearList();
		// The loop starts at sample 11025 and runs 22050 samples.
		File ogg = loopTrack("11025,22050");
		host.choose(ogg);
		assertTrue(host.list().get(0).isSupportOggLoop());
		long frames = TestAudio.frames(ogg);

		host.click(R.id.limit);
		((android.widget.EditText) host.activity().findViewById(R.id.loopCount)).setText("2");
		host.run(100);
		// With a count of 2 the region plays twice more: the track's frames plus 2 × 22050 =
		// 44100.
		assertEquals(frames + 2 * 22050, playedFrames(0));

		host.click(R.id.sk_togglebutton);
		// With the loop switch off, the track plays straight through once.
		assertEquals(frames, playedFrames(0));

		host.click(R.id.sk_togglebutton);
		host.play(0);
		assertTrue(startsPlaying("Loop"));
		// With the loop switched back on, playback keeps repeating inside the 1 s track. 2.5 s
		// later it still plays, and the position reads under one second.
		host.run(2500);
		assertTrue(playing());
		assertTrue(host.service() != null && host.text(R.id.progress_text).startsWith("0:00/"));
	}

	@Test
	public void aLoopRegionOutsideTheTrackIsReportedAndPlaysStraight() throws Exception {
		clearList();
		// 22050 + 88200 reaches sample 110250, which is past the end of the 1 s track.
		File ogg = loopTrack("22050,88200");
		host.choose(ogg);
		assertEquals(TestAudio.frames(ogg), playedFrames(0));
		assertTrue(ShadowToast.showedToast("循环信息有误，无法添加LOOP标志"));
		assertFalse(host.list().get(0).isSupportOggLoop());
	}

	@Test
	public void pauseContinueSeekVolumeNextAndStop() throws Exception {
		clearList();
		// long.wav runs 8 s at 8000 Hz in stereo, and short.wav runs 4 s at 44100 Hz in stereo.
		host.choose(TestAudio.wav(new File(music, "long.wav"), 8, 8000, 2));
		host.choose(TestAudio.wav(new File(music, "short.wav"), 4, 44100, 2));
		host.play(0);
		assertTrue(startsPlaying("long"));

		host.click(R.id.start);
		assertTrue(host.await("PAUSE"));
		assertFalse(playing());
		host.run(300);
		String pausedAt = host.text(R.id.progress_text);
		// While paused, the position text stays the same through 1.2 s more of running.
		host.run(1200);
		assertEquals(pausedAt, host.text(R.id.progress_text));
		host.click(R.id.start);
		assertTrue(host.await("RESTART"));
		assertTrue(playing());

		Context context = RuntimeEnvironment.getApplication();
		MusicService.doChangeVolume(context, 0.25f);
		host.run(300);
		// The peak is reset after the change has settled, so samples written at the old volume
		// don't count. A quarter of 8000, plus 1 for rounding, is the upper bound, and more than
		// 1000 shows that sound still plays.
		host.peak = 0;
		host.run(300);
		assertTrue("peak " + host.peak, host.peak > 1000 && host.peak <= 8000 / 4 + 1);

		SeekBar seekBar = (SeekBar) host.activity().findViewById(R.id.progress_seekbar);
		// A change from the user at 5 on the 8 s track seeks there, so the text shows 0:05 or 0:06
		// of 0:08.
		host.activity().onProgressChanged(seekBar, 5, true);
		assertTrue(host.runUntil(() -> host.text(R.id.progress_text).matches("0:0[56]/0:08"), 1500));

		host.click(R.id.next);
		assertTrue(startsPlaying("short"));

		// STOP reaches the service directly, not through the screen. The position then resets to
		// 00:00.
		MusicService.doAction(context, "STOP");
		assertTrue(host.await("STOP"));
		assertFalse(playing());
		assertEquals("00:00", host.text(R.id.progress_text));
	}

	@Test
	public void playModeCyclesAndCompletionFollowsIt() throws Exception {
		int[] icons = { R.drawable.bt_list_button_roundplay_press, R.drawable.bt_list_order_normal, R.drawable.bt_list_roundsingle_press,
				R.drawable.bt_list_random_press, R.drawable.bt_list_order_press };
		// Five clicks go round the whole cycle and end on the ordered mode. The clicks below then
		// step through list loop, single, single loop and random.
		for (int icon : icons) {
			host.click(R.id.playMode);
			assertEquals(icon, shadowOf(host.activity().findViewById(R.id.playMode).getBackground()).getCreatedFromResId());
		}
		clearList();
		host.choose(TestAudio.wav(new File(music, "x.wav"), 0.5, 44100, 1));
		host.choose(TestAudio.wav(new File(music, "y.wav"), 0.5, 44100, 1));

		host.click(R.id.playMode); // list loop: from the last back to the first
		host.play(1);
		assertTrue(startsPlaying("y"));
		assertTrue(startsPlaying("x"));

		host.click(R.id.playMode); // single: stops after the track
		host.play(1);
		assertTrue(startsPlaying("y"));
		assertTrue(host.await("COMPLETION"));
		// The pause after COMPLETION shows that no next track starts in single mode.
		host.run(700);
		assertFalse(playing());

		host.click(R.id.playMode); // single loop: the same again
		host.play(1);
		assertTrue(startsPlaying("y"));
		assertTrue(host.await("COMPLETION"));
		assertTrue(startsPlaying("y"));

		host.click(R.id.playMode); // random: the other track of the two
		// The mode changes while y plays. With two tracks, random moves to x at completion.
		assertTrue(host.await("COMPLETION"));
		assertTrue(startsPlaying("x"));
	}

	@Test
	public void aPlaybackErrorShowsItsMessageDropsTheItemAndPlaysTheNext() throws Exception {
		clearList();
		File text = new File(music, "text.mp3");
		File gone = TestAudio.wav(new File(music, "gone.wav"), 1, 44100, 1);
		music.mkdirs();
		try (FileWriter writer = new FileWriter(text)) {
			writer.write("not audio at all");
		}
		// text.mp3 is row 0, gone.wav is row 1 and good.wav is row 2.
		host.choose(text);
		host.choose(gone);
		host.choose(TestAudio.wav(new File(music, "good.wav"), 1, 44100, 1));

		host.play(0);
		// The error drops row 0, shows the unsupported-format message, and the next track, gone,
		// starts.
		assertTrue(host.await("ERROR"));
		assertTrue(startsPlaying("gone"));
		assertEquals("播放错误，错误信息为：不支持的文件格式或不是音频文件", ShadowToast.getTextOfLatestToast());
		assertEquals(2, host.list().size());

		// A file that can't be opened takes the same way.
		gone.delete();
		// A folder now stands at gone.wav's path, so opening it fails with the unknown-error
		// message. That entry is dropped and good plays.
		gone.mkdir();
		host.play(0);
		assertTrue(host.await("ERROR"));
		assertTrue(startsPlaying("good"));
		assertEquals("播放错误，错误信息为：未知错误", ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.list().size());
	}

	@Test
	public void audioFocusLossPausesAndGainRestarts() throws Exception {
		clearList();
		host.choose(TestAudio.wav(new File(music, "tone.wav"), 3, 44100, 1));
		host.play(0);
		assertTrue(startsPlaying("tone"));
		AudioManager audioManager = (AudioManager) host.service().getSystemService(Context.AUDIO_SERVICE);
		// The listener comes from the last focus request, which the service made when it started
		// playing.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(host.await("PAUSE"));
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(host.await("RESTART"));
	}

	/**
	 * Each press is a fresh ACTION_UP key event sent to MediaButtonReceiver, with 100 ms of
	 * running between presses.
	 */
	private void pressMediaButton(int keyCode, int times) {
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < times; i++) {
			long now = SystemClock.uptimeMillis();
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(context, MediaButtonReceiver.class))
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
			context.sendOrderedBroadcast(intent, null);
			host.run(100);
		}
	}

	@Test
	public void mediaButtonsPlayPauseNextAndPrevious() throws Exception {
		clearList();
		for (String name : new String[] { "m1", "m2", "m3" }) {
			host.choose(TestAudio.wav(new File(music, name + ".wav"), 5, 44100, 1));
		}
		// One hook press plays, pauses or restarts, two presses skip to the next track, and three
		// go back. So from m2, three presses play m1.
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK, 1);
		assertTrue(startsPlaying("m1"));
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK, 1);
		assertTrue(host.await("PAUSE"));
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK, 1);
		assertTrue(host.await("RESTART"));
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK, 2);
		assertTrue(startsPlaying("m2"));
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK, 3);
		assertTrue(startsPlaying("m1"));
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
		assertTrue(startsPlaying("m2"));
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
		assertTrue(startsPlaying("m1"));
	}
}
