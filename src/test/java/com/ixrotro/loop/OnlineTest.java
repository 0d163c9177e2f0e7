/*
 * Tests playback from a URL against a local HTTP server that serves one encoded OGG and counts its
 * requests. The first test adds the URL, plays it, checks the cached copy and the progress bar,
 * and checks that a second play makes no new request. The other two tests play the startup entry
 * at row 0 and make it fail, once on connecting and once on creating the cache file. Each failure
 * drops the entry from the list.
 */
package com.ixrotro.loop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class OnlineTest extends AppTest {
	private HttpServer server;
	private final AtomicInteger downloads = new AtomicInteger();
	private byte[] body;

	@Before
	public void startServer() throws Exception {
		// The OGG is made in a fresh temp folder outside external storage, so the file under
		// LoopMusicPlayer can only come from the download.
		File ogg = TestAudio.encoded(new File(System.getProperty("java.io.tmpdir"), "served-" + System.nanoTime() + "/net.ogg"), 1);
		body = Files.readAllBytes(ogg.toPath());
		// Port 0 takes any free port, and the test reads the port back from getAddress.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/music/net.ogg", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void anOnlineTrackPlaysAndIsCachedForTheNextPlay() throws Exception {
		String url = "http://localhost:" + server.getAddress().getPort() + "/music/net.ogg";
		((TextView) host.activity().findViewById(R.id.url)).setText(url);
		host.click(R.id.addOnline);
		host.run(300);
		assertEquals(2, host.list().size());
		assertEquals(url, host.list().get(1).getPath());

		host.play(1);
		assertTrue(host.await("START net"));
		File cache = new File(Environment.getExternalStorageDirectory(), "LoopMusicPlayer/net.ogg");
		assertArrayEquals(body, Files.readAllBytes(cache.toPath()));
		SeekBar progress = (SeekBar) host.activity().findViewById(R.id.progress_seekbar);
		// For this 1 s track, both the bar's maximum and its secondary progress reach 1.
		assertTrue(host.runUntil(() -> progress.getMax() == 1 && progress.getSecondaryProgress() == 1, 2000));
		assertTrue(host.await("COMPLETION"));
		assertEquals(cache.getPath(), host.list().get(1).getOnlineLocalPath());

		host.play(1);
		assertTrue(host.await("START net"));
		// The second play reads the cached file, so the server counts only one download.
		assertEquals(1, downloads.get());
	}

	@Test
	public void anUnreachableUrlShowsTheErrorAndIsDropped() {
		// Row 0 is the startup entry. Here it fails to connect, shows the network error toast and
		// is removed from the list.
		host.play(0);
		assertTrue(host.await("ERROR"));
		assertTrue(ShadowToast.showedToast("播放错误，错误信息为：无法连接网络"));
		assertEquals(0, host.list().size());
	}

	@Test
	public void aCacheFileThatCannotBeMadeShowsTheErrorAndIsDropped() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "LoopMusicPlayer");
		// The folder must be empty for delete to succeed. The plain file left in its place stops
		// the cache file from being made.
		assertTrue(folder.delete() && folder.createNewFile());
		host.play(0);
		assertTrue(host.await("ERROR"));
		// The progress dialog shown for the download is dismissed after the error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, host.list().size());
	}
}
