/*
 * Base for the app tests. Before each test it builds a fresh AppHost, which opens the play list
 * screen and waits for its first entry, and after each test it closes it again.
 */
package com.ixrotro.loop;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Starts the app for each test, and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AppHost host;
	protected final File music = new File(Environment.getExternalStorageDirectory(), "music");

	@Before
	public void startApp() {
		host = new AppHost();
	}

	@After
	public void closeApp() {
		host.close();
	}
}
