package com.ixrotro.loop.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an ffmpeg command line, whose first word names the program, as a process of the machine.
 */
public class FFmpegKit {

	public interface KitInterface {
		void onStart();

		/** @param progress percent of the input done */
		void onProgress(int progress);

		/** @param result the exit code, -1 when the command could not run */
		void onEnd(int result);
	}

	private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

	/**
	 * Calls onStart at once, runs the command on a thread of its own, and calls onProgress as
	 * ffmpeg reports the time done and onEnd when it exits, both on the main thread.
	 */
	public static void execute(final String[] command, final KitInterface kitInterface) {
		final Handler handler = new Handler(Looper.getMainLooper());
		kitInterface.onStart();
		new Thread("FFmpegKit") {
			@Override
			public void run() {
				int result = -1;
				try {
					Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
					process.getOutputStream().close();
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					double duration = 0;
					String line;
					while ((line = reader.readLine()) != null) {
						Matcher matcher = DURATION.matcher(line);
						if (duration == 0 && matcher.find()) {
							duration = seconds(matcher);
						}
						matcher = TIME.matcher(line);
						if (duration > 0 && matcher.find()) {
							final int progress = (int) Math.min(100, seconds(matcher) * 100 / duration);
							handler.post(new Runnable() {
								@Override
								public void run() {
									kitInterface.onProgress(progress);
								}
							});
						}
					}
					result = process.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int exitCode = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						kitInterface.onEnd(exitCode);
					}
				});
			}
		}.start();
	}

	private static double seconds(Matcher matcher) {
		return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60 + Double.parseDouble(matcher.group(3));
	}
}
