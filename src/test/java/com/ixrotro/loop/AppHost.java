package com.ixrotro.loop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrotro.loop.adapter.MusicAdapter;
import com.ixrotro.loop.afilechooser.FileChooserActivity;
import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part that Robolectric leaves out: it starts PlayListActivity, hands every
 * Intent that the app passes to startService to one real MusicService (created on the first),
 * destroys the service on stopService, and runs the main looper along with the real clock.
 */
public class AppHost {
	private static final long STEP_MILLIS = 20;

	private ActivityController<PlayListActivity> controller;
	private ServiceController<MusicService> service;
	private int startId;
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private int seen;
	/** Frames written to AudioTrack, and the loudest sample, since the last reset. */
	public volatile long framesWritten;
	public volatile int peak;
	private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> {
		framesWritten += data.length / (2 * format.getChannelCount());
		ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		while (samples.remaining() > 1) {
			peak = Math.max(peak, Math.abs(samples.getShort()));
		}
	};

	public AppHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "START", "PAUSE", "RESTART", "STOP", "COMPLETION", "ERROR" }) {
			filter.addAction("com.ixrotro_loop.action." + action);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring("com.ixrotro_loop.action.".length());
				events.add(action.equals("START") ? action + " " + intent.getStringExtra("music_name") : action);
			}
		}, filter);
		ShadowAudioTrack.addAudioDataListener(audioListener);
		open();
		// A first start adds the default track in the background; a busy machine may need longer.
		runUntil(() -> !list().isEmpty(), 5000);
	}

	private void open() {
		controller = Robolectric.buildActivity(PlayListActivity.class).setup();
		run(300);
	}

	public PlayListActivity activity() {
		return controller.get();
	}

	public MusicService service() {
		return service == null ? null : service.get();
	}

	private void deliverServiceIntents() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(MusicService.class).create();
			}
			service.get().onStartCommand(intent, 0, ++startId);
		}
		if (app.getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Runs the app for the given real time. */
	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Runs the app until the condition holds; false when it didn't within the time given. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			deliverServiceIntents();
			shadowOf(Looper.getMainLooper()).idle();
			deliverServiceIntents();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(STEP_MILLIS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(STEP_MILLIS, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs the app until the service broadcasts the event ("START name", "PAUSE", "RESTART",
	 * "STOP", "COMPLETION" or "ERROR") after the last one awaited.
	 */
	public boolean await(String event) {
		return runUntil(() -> {
			int index = events.subList(seen, events.size()).indexOf(event);
			if (index < 0) {
				return false;
			}
			seen += index + 1;
			return true;
		}, 6000);
	}

	/** Closes the play list screen and opens it again, the service going on. */
	public void reopen() {
		controller.pause().stop().destroy();
		open();
	}

	/** Closes the screen and ends the service, as the system does when the app goes away. */
	public void close() {
		ShadowAudioTrack.removeAudioDataListener(audioListener);
		controller.pause().stop().destroy();
		deliverServiceIntents();
		if (service != null) {
			service.destroy();
			service = null;
		}
		run(50);
	}

	/**
	 * Opens the file chooser with the open button, taps down the folders to the file and hands
	 * the chooser's result back to the play list screen.
	 */
	public void choose(File file) {
		click(R.id.openfile);
		ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
		ActivityController<FileChooserActivity> chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup();
		Deque<File> taps = new ArrayDeque<File>();
		for (File f = file; !f.equals(Environment.getExternalStorageDirectory()); f = f.getParentFile()) {
			taps.push(f);
		}
		for (File tap : taps) {
			ListView list = (ListView) chooser.get().findViewById(R.id.content);
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItemAtPosition(i).equals(tap)) {
					list.performItemClick(null, i, i);
					break;
				}
			}
		}
		ShadowActivity result = shadowOf(chooser.get());
		shadowOf(activity()).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
		chooser.pause().stop().destroy();
		run(500);
	}

	public void click(int id) {
		activity().findViewById(id).performClick();
		run(100);
	}

	public String text(int id) {
		return ((TextView) activity().findViewById(id)).getText().toString();
	}

	private MusicAdapter adapter() {
		ListView list = (ListView) activity().findViewById(R.id.song_list);
		return (MusicAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The list as the screen shows it. */
	public List<Music> list() {
		return adapter().getItems();
	}

	/** A row of the list, as the list's adapter makes it. */
	public View row(int position) {
		ListView list = (ListView) activity().findViewById(R.id.song_list);
		return adapter().getView(position, null, list);
	}

	/** Taps a row: plays its track. */
	public void play(int position) {
		row(position).performClick();
		run(100);
	}

	/** Long-presses a row and picks the menu entry with the given label. */
	public void itemMenu(int position, String label) {
		row(position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		shadowOf(menu).clickOnItem(Arrays.asList(items).indexOf(label));
		run(300);
	}

	/** Saves the list with the save button, under the name typed into its dialog. */
	public void saveListAs(String name) {
		click(R.id.save);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.name)).setText(name);
		dialog.findViewById(R.id.dialog_common_confirm).performClick();
		run(500);
	}

	/** Presses the positive button of the newest alert dialog. */
	public void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(300);
	}
}
