/*
 * Checks what the app shows on a first start, what it keeps across a restart, and how the about,
 * exit and back actions behave, each test driving the inherited host field through clicks, menu
 * items, key events and confirmations. One test closes that host and builds a new one, so its
 * second half sees only what the first run saved. Activities started by the app are read back from
 * Robolectric's record of started intents rather than actually shown.
 */
package com.ixrotro.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ixrotro.loop.entity.Music;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;

public class StartTest extends AppTest {

	@Test
	public void firstStartShowsTheDefaultEntryAndUrl() throws Exception {
		// A fresh start holds exactly one entry, the default one, and the url field starts with
		// the default online path.
		assertEquals(1, host.list().size());
		Music music = host.list().get(0);
		assertEquals("Tie a Link of ARCUS!", music.getShowName());
		assertEquals(PlayListActivity.DEFAULT_PATH, music.getPath());
		assertEquals(PlayListActivity.DEFAULT_ONLINE_PATH, host.text(R.id.url));

		// The packaged resources carry the ids that the committed R classes name.
		Resources res = host.activity().getResources();
		// Counts only the names that resolve: getIdentifier returns 0 for fields with no packaged
		// resource, and those are skipped rather than failed.
		int checked = 0;
		for (Class<?> rClass : new Class<?>[] { R.class, com.seldatra.audiolibrary.R.class }) {
			for (Class<?> type : rClass.getClasses()) {
				for (Field field : type.getFields()) {
					int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.ixrotro.loop");
					if (id != 0) {
						assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
						checked++;
					}
				}
			}
		}
		// Keeps the test from passing with nothing compared, as it would if no name resolved at
		// all.
		assertTrue(checked > 100);
	}

	@Test
	public void listNameAndModeAreThereAfterARestart() throws Exception {
		// A one-second mono 44100 Hz tone in external storage gives the list a second entry, shown
		// later by its file name without the extension.
		host.choose(TestAudio.wav(new File(Environment.getExternalStorageDirectory(), "music/tone.wav"), 1, 44100, 1));
		// Two clicks on the play mode button move it away from its start, and after the restart
		// its background must be the bt_list_order_normal drawable.
		host.click(R.id.playMode);
		host.click(R.id.playMode);
		host.saveListAs("mine");
		host.close();

		// The old host is closed first, so this one starts from the saved list, list name and
		// mode.
		host = new AppHost();
		assertEquals(2, host.list().size());
		assertEquals("Tie a Link of ARCUS!", host.list().get(0).getShowName());
		assertEquals("tone", host.list().get(1).getShowName());
		assertEquals("mine", host.text(R.id.listName));
		TextView playMode = (TextView) host.activity().findViewById(R.id.playMode);
		assertEquals(R.drawable.bt_list_order_normal, shadowOf(playMode.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutOpensFromTheButtonAndTheMenu() {
		host.click(R.id.about);
		Intent intent = shadowOf(host.activity()).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(about.getString(R.string.about_introduce), ((TextView) about.findViewById(R.id.introduce)).getText().toString());

		// Menu item id 2 is expected to start the about screen, the same as the button.
		host.activity().onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(AboutActivity.class.getName(), shadowOf(host.activity()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitStopsTheServiceAndCloses() {
		host.click(R.id.exit);
		host.confirm();
		assertTrue(host.activity().isFinishing());
		// Exit both finishes the activity and leaves no running service.
		assertNull(host.service());

		// Reopens so that the same exit can be checked again through menu item id 3.
		host.reopen();
		host.activity().onOptionsItemSelected(new RoboMenuItem(3));
		host.confirm();
		assertTrue(host.activity().isFinishing());
		assertNull(host.service());
	}

	@Test
	public void backMovesToTheBackAndTheUrlSurvivesReopening() {
		// Back is consumed and moves the task behind others instead of finishing the activity.
		assertTrue(host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(host.activity()).isTaskMovedToBack());

		((TextView) host.activity().findViewById(R.id.url)).setText("http://localhost/typed.ogg");
		// Typed text in the url field, not only the default, must come back after reopening.
		host.reopen();
		assertEquals("http://localhost/typed.ogg", host.text(R.id.url));
	}
}
