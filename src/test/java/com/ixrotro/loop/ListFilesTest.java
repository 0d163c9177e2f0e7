/*
 * Tests how files reach the play list. It browses in the file chooser and adds an OGG that has a
 * thxml with loop data beside it. It also imports the entries of a thxml file, reads thxml text
 * that is split by a read boundary, and saves, clears and imports a list file. Files are written
 * into the music folder, and then AppHost.choose taps down to them and hands the result back to
 * the screen.
 */
package com.ixrotro.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrotro.loop.afilechooser.FileChooserActivity;
import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.utils.SerializableObjectUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ListFilesTest extends AppTest {

	/**
	 * Writes the entries under the music folder inside an XML header, a DOCTYPE and the thxml
	 * root, and replaces any file of the same name.
	 */
	private void thxml(String name, String entries) throws Exception {
		try (FileWriter writer = new FileWriter(new File(music, name))) {
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE thxml \"nyfair_thxml.dtd\">\n<thxml>\n" + entries + "</thxml>\n");
		}
	}

	/**
	 * Each chooser row holds a File, and only its name is kept, in row order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((File) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	@Test
	public void theChooserListsFoldersAndAcceptedFilesAndGoesUpWithBack() throws Exception {
		// The chooser shows the folder first, then the WAV, and leaves the text file out.
		TestAudio.wav(new File(music, "a.wav"), 0.2, 8000, 1);
		new File(music, "notes.txt").createNewFile();
		new File(music, "sub").mkdir();
		host.click(R.id.openfile);
		ActivityController<FileChooserActivity> chooser = Robolectric.buildActivity(FileChooserActivity.class,
				shadowOf(host.activity()).getNextStartedActivityForResult().intent).setup();
		ListView list = (ListView) chooser.get().findViewById(R.id.content);
		// The music row is found by name, because the storage root may hold other entries.
		int musicRow = names(list).indexOf("music");
		list.performItemClick(null, musicRow, musicRow);
		assertEquals(music.getPath(), ((TextView) chooser.get().findViewById(R.id.path_text)).getText().toString());
		assertEquals(List.of("sub", "a.wav"), names(list));

		// Back goes up one folder while the chooser is below the storage root. At the root it
		// finishes the chooser with RESULT_CANCELED.
		chooser.get().onBackPressed();
		assertEquals(Environment.getExternalStorageDirectory().getPath(), ((TextView) chooser.get().findViewById(R.id.path_text)).getText().toString());
		assertFalse(chooser.get().isFinishing());
		chooser.get().onBackPressed();
		assertTrue(chooser.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser.get()).getResultCode());
	}

	@Test
	public void addsAnOggWithTheLoopInfoBesideItAndAnMp3() throws Exception {
		File ogg = TestAudio.encoded(new File(music, "a.ogg"), 0.3);
		// The thxml shares the OGG's base name, and "a,1000,2000" gives a loop start offset of
		// 1000 samples and a length of 2000.
		thxml("a.thxml", "<bgm file=\"a.ogg\" pos=\"a,1000,2000\">Track A</bgm>\n");
		host.choose(ogg);
		host.choose(TestAudio.encoded(new File(music, "b.mp3"), 0.3));

		// There are three entries: the startup entry, then the OGG, then the MP3.
		assertEquals(3, host.list().size());
		Music a = host.list().get(1);
		assertEquals("Track A", a.getShowName());
		assertTrue(a.isSupportOggLoop());
		assertEquals(1000, a.getOggLoopInfo().getOggLoopStartPcmOffset());
		assertEquals(2000, a.getOggLoopInfo().getOggLoopPcmLength());
		assertEquals("b", host.list().get(2).getShowName());
		assertEquals(Music.MusicType.LOCAL, host.list().get(2).getMusicType());
	}

	@Test
	public void importsTheThxmlEntriesWhoseFilesExist() throws Exception {
		TestAudio.encoded(new File(music, "x.ogg"), 0.3);
		// Only x.ogg exists, so importing this thxml adds one track and skips the missing one, and
		// the toast reports a count of 1.
		thxml("set.thxml", "<bgm file=\"x.ogg\" pos=\"x,500,1500\">Song X</bgm>\n<bgm file=\"missing.ogg\" pos=\"m,1,2\">Missing</bgm>\n");
		host.choose(new File(music, "set.thxml"));

		assertEquals(2, host.list().size());
		Music x = host.list().get(1);
		assertEquals("Song X", x.getShowName());
		assertEquals(new File(music, "x.ogg").getPath(), x.getPath());
		assertEquals(500, x.getOggLoopInfo().getOggLoopStartPcmOffset());
		assertEquals("匹配到的1个曲目已加入播放列表，曲目与循环信息已更新至相应曲目", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thxmlTextKeepsEntitiesAndCharactersAcrossTheReadBuffer() throws Exception {
		TestAudio.encoded(new File(music, "东方.ogg"), 0.3);
		String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<thxml>\n<!--";
		String bgm = "--><bgm file=\"";
		// The file name's first character takes bytes 4095 to 4097, across the first 4096-byte read.
		String pad = "x".repeat(4095 - head.length() - bgm.length());
		// Written as UTF-8, each of the two Chinese characters takes three bytes. The entity has
		// to come out as a plain "&" in the shown name.
		Files.write(new File(music, "cn.thxml").toPath(), (head + pad + bgm
				+ "东方.ogg\" pos=\"d,500,1500\">Tom &amp; Jerry</bgm>\n</thxml>\n").getBytes(StandardCharsets.UTF_8));
		host.choose(new File(music, "cn.thxml"));

		assertEquals(2, host.list().size());
		assertEquals("Tom & Jerry", host.list().get(1).getShowName());
	}

	@Test
	public void savesClearsAndImportsAList() throws Exception {
		host.choose(TestAudio.wav(new File(music, "keep.wav"), 0.2, 8000, 1));
		// A name that starts with a space is rejected with a toast, and nothing is saved.
		host.saveListAs(" bad");
		assertEquals("名称为空或不合法", ShadowToast.getTextOfLatestToast());
		host.saveListAs("mine");
		// The list file goes under LoopMusicPlayer in external storage with the .lmp extension,
		// and the screen then shows the list name.
		File lmp = new File(Environment.getExternalStorageDirectory(), "LoopMusicPlayer/mine.lmp");
		assertTrue(lmp.exists());
		assertEquals("已保存当前播放列表至LoopMusicPlayer文件夹下，文件名：mine.lmp", ShadowToast.getTextOfLatestToast());
		assertEquals("mine", host.text(R.id.listName));
		// Saving under a name that exists asks first, and confirming overwrites the file with the
		// same toast.
		host.saveListAs("mine");
		host.confirm();
		assertEquals("已保存当前播放列表至LoopMusicPlayer文件夹下，文件名：mine.lmp", ShadowToast.getTextOfLatestToast());

		host.click(R.id.clear);
		host.confirm();
		assertEquals(0, host.list().size());
		// Clearing also empties the list stored under the "list" key.
		assertTrue(((List<?>) SerializableObjectUtils.getSerializableObject(host.activity(), "list")).isEmpty());

		// Importing into an empty list asks nothing. It brings back both saved entries, the
		// startup entry and keep, and takes the file's name as the list name.
		host.choose(lmp);
		assertEquals(2, host.list().size());
		assertEquals("keep", host.list().get(1).getShowName());
		assertEquals("mine", host.text(R.id.listName));

		// Importing into a list that is not empty asks first. Confirming clears the list and
		// imports the two tracks again, so the size stays 2.
		host.choose(lmp);
		host.confirm();
		assertEquals("已清空当前播放列表并导入2个曲目", ShadowToast.getTextOfLatestToast());
		assertEquals(2, host.list().size());
	}
}
