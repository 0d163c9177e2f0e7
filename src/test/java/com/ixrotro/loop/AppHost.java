package com.ixrotro.loop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ixrotro.loop.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part that Robolectric leaves out: it starts PlayListActivity, hands every
 * Intent that the app passes to startService to one real MusicService (created on the first),
 * destroys the service on stopService, and runs the main looper along with the real clock.
 */
public class AppHost {
	private static final long STEP_MILLIS = 20;

	public final ActivityController<PlayListActivity> controller;
	private ServiceController<MusicService> service;
	private int startId;

	public AppHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(PlayListActivity.class).setup();
		run(200);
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

	/** Closes the screen and ends the service, as the system does when the app goes away. */
	public void close() {
		controller.pause().stop().destroy();
		deliverServiceIntents();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}
}
