/*
 * Tests the long-press menu of the play list rows through AppHost: renaming, moving and deleting
 * entries, editing loop information in samples or in seconds, and converting a file to OGG. Each
 * test adds files with the file chooser, works the menu and its dialogs, and then checks the list,
 * the toasts, the stored list and, for loops, the number of audio frames written.
 */
package com.ixrotro.loop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.TextView;

import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.entity.OggLoopInfo;
import com.ixrotro.loop.utils.SerializableObjectUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class ItemMenuTest extends AppTest {

	/**
	 * list() is read again for each index. The names come out in screen order, so a whole order
	 * can be checked with one array compare.
	 */
	private String[] shownNames() {
		String[] names = new String[host.list().size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = host.list().get(i).getShowName();
		}
		return names;
	}

	/**
	 * Acts on whichever dialog opened last, so it must follow the menu entry or click that opens
	 * that dialog.
	 */
	private static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static void dialogText(int id, String text) {
		((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
	}

	@Test
	public void customNameDeleteAndMoves() throws Exception {
		// The startup entry stays at index 0, so a lands at index 1 and b at index 2. The moves
		// below show that entry as "Tie a Link of ARCUS!".
		host.choose(TestAudio.wav(new File(music, "a.wav"), 0.2, 8000, 1));
		host.choose(TestAudio.wav(new File(music, "b.wav"), 0.2, 8000, 1));

		host.itemMenu(1, "设置名称");
		// Tapping the name layout fills the field with the file's own name, "a", and the assert
		// checks that before the name is replaced.
		dialogClick(R.id.inputNameLayout);
		assertEquals("a", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
		dialogText(R.id.name, "My Song");
		dialogClick(R.id.dialog_common_confirm);
		host.run(200);
		assertEquals("My Song", host.list().get(1).getShowName());
		host.itemMenu(1, "设置名称");
		// An empty name brings the failure toast. Afterwards the entry has no custom name at all,
		// so it shows "a" again.
		dialogText(R.id.name, "");
		dialogClick(R.id.dialog_common_confirm);
		host.run(200);
		assertEquals("自定义名称为空或不合法，设置失败", ShadowToast.getTextOfLatestToast());
		assertNull(host.list().get(1).getCustomName());

		// The top row's menu has four entries and no move up, because it can only move down.
		host.row(0).performLongClick();
		assertArrayEquals(new CharSequence[] { "设置名称", "从播放列表删除", "修改循环信息", "向下移动" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// The order [startup, a, b] with "move down" on index 1 becomes [startup, b, a]. "Move up"
		// on the new index 1 (b) then gives [b, startup, a].
		host.itemMenu(1, "向下移动");
		assertArrayEquals(new String[] { "Tie a Link of ARCUS!", "b", "a" }, shownNames());
		host.itemMenu(1, "向上移动");
		assertArrayEquals(new String[] { "b", "Tie a Link of ARCUS!", "a" }, shownNames());

		// Deleting asks first, and confirm() presses the positive button of that question.
		host.itemMenu(1, "从播放列表删除");
		host.confirm();
		assertArrayEquals(new String[] { "b", "a" }, shownNames());
	}

	@Test
	public void loopInfoEnteredInSamplesOrSecondsIsPlayed() throws Exception {
		// Clearing removes the startup entry, so the OGG becomes row 0.
		host.click(R.id.clear);
		host.confirm();
		File ogg = TestAudio.encoded(new File(music, "edit.ogg"), 1);
		// The thxml beside the OGG names it "Edit" and gives it a loop of 44100 samples starting
		// at 0, which the sample dialog shows next.
		try (FileWriter thxml = new FileWriter(new File(music, "edit.thxml"))) {
			thxml.write("<thxml><bgm file=\"edit.ogg\" pos=\"e,0,44100\">Edit</bgm></thxml>");
		}
		host.choose(ogg);
		// With the limit switch on, the loop region repeats a set number of times, so playback
		// ends and a COMPLETION event comes.
		host.click(R.id.limit);

		host.itemMenu(0, "修改循环信息");
		dialogClick(R.id.inputPcmLayout);
		assertEquals("44100", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pcmLength)).getText().toString());
		dialogText(R.id.pcmStart, "4410");
		dialogText(R.id.pcmLength, "8820");
		dialogClick(R.id.dialog_common_confirm);
		host.run(200);
		OggLoopInfo info = host.list().get(0).getOggLoopInfo();
		assertTrue(info.isCustomInfo());
		// 8820 samples show as 0.2 s in the seconds dialog, so the track runs at 44100 samples a
		// second.
		assertEquals(8820, info.getOggLoopPcmLength());

		host.itemMenu(0, "修改循环信息");
		dialogClick(R.id.inputSecondLayout);
		assertEquals("0.2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.secondLength)).getText().toString());
		dialogText(R.id.secondStart, "0.25");
		dialogText(R.id.secondLength, "0.5");
		dialogClick(R.id.dialog_common_confirm);
		host.run(200);
		info = host.list().get(0).getOggLoopInfo();
		assertEquals(OggLoopInfo.InfoType.SECOND, info.getInfoType());

		// At 44100 Hz the 0.5 s loop is 22050 frames. The expected total is the whole track plus
		// one more pass through that region.
		host.framesWritten = 0;
		host.play(0);
		assertTrue(host.await("START Edit"));
		assertTrue(host.await("COMPLETION"));
		assertEquals(TestAudio.frames(ogg) + 22050, host.framesWritten);
	}

	@Test
	public void convertsToOggAndPlaysTheResult() throws Exception {
		host.choose(TestAudio.encoded(new File(music, "c.mp3"), 0.5));
		File fake = new File(music, "fake.mp3");
		try (FileWriter writer = new FileWriter(fake)) {
			writer.write("no sound here");
		}
		host.choose(fake);

		// Row 2 holds the file that only contains text. Its conversion fails with a toast, and the
		// entry keeps its .mp3 path.
		host.itemMenu(2, "转换为OGG格式");
		host.confirm();
		assertTrue(host.runUntil(() -> ShadowToast.showedToast("转换失败"), 10000));
		assertEquals(fake.getPath(), host.list().get(2).getPath());

		host.itemMenu(1, "转换为OGG格式");
		host.confirm();
		// Conversion runs against the real clock, so the wait allows up to 20 s.
		assertTrue(host.runUntil(() -> ShadowToast.showedToast("转换成功"), 20000));
		assertEquals("正在转换，请耐心等待……", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		Music converted = host.list().get(1);
		// The converted entry keeps its place in the list and now points at c.ogg in the same
		// folder.
		assertEquals(new File(music, "c.ogg").getPath(), converted.getPath());
		assertTrue(converted.isOggFile());
		// The extra run gives the screen time to store the list again under the "list" key before
		// it is read back.
		host.run(300);
		List<?> stored = (List<?>) SerializableObjectUtils.getSerializableObject(host.activity(), "list");
		assertEquals(converted.getPath(), ((Music) stored.get(1)).getPath());
		host.play(1);
		assertTrue(host.await("START c"));
	}
}
