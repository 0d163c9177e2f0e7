package com.ixrotro.loop;

import com.seldatra.audiolibrary.FmlPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Audio files for the tests: a wav written here, other formats made from it by ffmpeg. */
final class TestAudio {

	/** Writes a 16-bit PCM wav of a 440 Hz tone. */
	static File wav(File file, double seconds, int rate, int channels) throws IOException {
		int frames = (int) (seconds * rate);
		ByteBuffer data = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		data.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes());
		data.putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2);
		data.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(frames * channels * 2);
		for (int i = 0; i < frames * channels; i++) {
			data.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate)));
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data.array());
		}
		return file;
	}

	/** Makes out (ogg, mp3, ...) from a tone of the given length with the machine's ffmpeg. */
	static File encoded(File out, double seconds) throws Exception {
		File wav = wav(new File(out.getParentFile(), out.getName() + ".src.wav"), seconds, 44100, 2);
		Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", wav.getPath(), out.getPath()).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("ffmpeg failed for " + out);
		}
		wav.delete();
		return out;
	}

	/** The frames that the track holds, as the engine decodes them. */
	static long frames(File file) throws Exception {
		FmlPlayer player = new FmlPlayer();
		player.setExternalFile(file.getPath(), 0, 0L, 0L, false);
		player.prepare();
		long frames = Math.round(player.getTotalTime() * 44100);
		player.release();
		return frames;
	}
}
