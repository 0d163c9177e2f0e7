package com.seldatra.audiolibrary;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio engine: decodes a local, asset or online ogg, mp1-3 or wav file and plays it through
 * an AudioTrack on a thread of its own, repeating a loop region as often as asked. Listener
 * callbacks arrive on the main thread, but onDownloaded, which comes on the download thread.
 */
public class FmlPlayer {
	private static final String TAG = "FmlPlayer";

	/** Error codes; each has an error_N string that says what it means. */
	public static final int ERROR_FILEOPEN = 2;
	public static final int ERROR_DRIVER = 3;
	public static final int ERROR_FORMAT = 6;
	public static final int ERROR_NONET = 32;
	public static final int ERROR_TIMEOUT = 40;
	public static final int ERROR_FILEFORM = 41;

	/** The rate that loop points given in samples are counted in. */
	private static final int FREQ = 44100;
	private static final int CHUNK_FRAMES = 2048;
	/** How far the writer may run ahead of the clock, in nanoseconds. */
	private static final long LEAD_NANOS = 200000000L;

	private static final int IDLE = 0, PREPARED = 1, PLAYING = 2, PAUSED = 3, STOPPED = 4, COMPLETED = 5, RELEASED = 6;

	private enum Source {
		FILE, ASSET, NET
	}

	private static Context sContext;
	private static boolean sDebug;
	private static Handler sMainHandler;
	private static float sGlobalVolume = 1f;
	private static int sNetTimeOut = 10000;
	private static int sNetBuffer = 8192;
	private static final List<FmlPlayer> sPlayers = new ArrayList<FmlPlayer>();

	private final Object mLock = new Object();
	private Source mSource;
	private String mPath;
	private int mLoopCount;
	private double mLoopStartSecond;
	private double mLoopLengthSecond;
	private boolean mSupportLoop;
	private boolean mLooping;

	private PlayerListener.OnPreparedListener mPreparedListener;
	private PlayerListener.OnCompletionListener mCompletionListener;
	private PlayerListener.OnErrorListener mErrorListener;
	private PlayerListener.OnDownloadedListener mDownloadedListener;
	private PlayerListener.OnPlayStatusListener mPlayStatusListener;

	private volatile int mState = IDLE;
	private short[] mSamples;
	private int mChannels;
	private int mRate;
	private int mFrames;
	private volatile int mPosition;
	private int mLoopStart;
	private int mLoopEnd;
	private boolean mRegionValid;
	private int mLoopsLeft;
	private volatile float mVolume = 1f;
	private volatile int mBufferPercentage;
	private Thread mThread;

	public FmlPlayer() {
		synchronized (sPlayers) {
			sPlayers.add(this);
		}
	}

	/**
	 * Keeps the application context, for asset files, and the main thread for the callbacks.
	 * With debug set, errors are also written to the log.
	 */
	public static void init(Context context, boolean debug) {
		sContext = context.getApplicationContext();
		sDebug = debug;
		sMainHandler = new Handler(Looper.getMainLooper());
	}

	/** Stops and releases every player. */
	public static void free() {
		List<FmlPlayer> players;
		synchronized (sPlayers) {
			players = new ArrayList<FmlPlayer>(sPlayers);
		}
		for (FmlPlayer player : players) {
			player.release();
		}
	}

	public static void setGlobalVolume(float volume) {
		sGlobalVolume = clampVolume(volume);
	}

	/** Connect and read time-out of online files, in milliseconds. */
	public static void setNetTimeOut(int timeOut) {
		sNetTimeOut = timeOut;
	}

	/** Size in bytes of each downloaded chunk handed to OnDownloadedListener. */
	public static void setNetBuffer(int buffer) {
		sNetBuffer = Math.max(1024, buffer);
	}

	/**
	 * Online files play once they are downloaded whole, so there is no share to buffer before
	 * playback starts; the setting is taken and has no effect.
	 */
	public static void setNetPreBufPercentage(int percentage) {
	}

	public static int getFreq() {
		return FREQ;
	}

	public void setExternalFile(String path, int loopCount, long loopStart, long loopLength, boolean supportLoop) throws IOException {
		setExternalFile(path, loopCount, loopStart / (double) FREQ, loopLength / (double) FREQ, supportLoop);
	}

	/**
	 * @throws IOException when the file can't be opened for reading
	 */
	public void setExternalFile(String path, int loopCount, double loopStart, double loopLength, boolean supportLoop) throws IOException {
		new FileInputStream(path).close();
		setSource(Source.FILE, path, loopCount, loopStart, loopLength, supportLoop);
	}

	public void setAssetFile(String path, int loopCount, long loopStart, long loopLength, boolean supportLoop) {
		setAssetFile(path, loopCount, loopStart / (double) FREQ, loopLength / (double) FREQ, supportLoop);
	}

	/** A missing asset is reported through onError when the player prepares. */
	public void setAssetFile(String path, int loopCount, double loopStart, double loopLength, boolean supportLoop) {
		setSource(Source.ASSET, path, loopCount, loopStart, loopLength, supportLoop);
	}

	public void setNetFile(String url, int loopCount, long loopStart, long loopLength, boolean supportLoop) {
		setNetFile(url, loopCount, loopStart / (double) FREQ, loopLength / (double) FREQ, supportLoop);
	}

	public void setNetFile(String url, int loopCount, double loopStart, double loopLength, boolean supportLoop) {
		setSource(Source.NET, url, loopCount, loopStart, loopLength, supportLoop);
	}

	/**
	 * With supportLoop and a loop count other than 0, playback runs from the start into the region
	 * [loopStart, loopStart + loopLength), repeats it loopCount more times (-1: without end), then
	 * plays on to the end.
	 */
	private void setSource(Source source, String path, int loopCount, double loopStart, double loopLength, boolean supportLoop) {
		mSource = source;
		mPath = path;
		mLoopCount = loopCount;
		mLoopStartSecond = loopStart;
		mLoopLengthSecond = loopLength;
		mSupportLoop = supportLoop;
	}

	/** Whether the whole file starts again when it ends. */
	public void setLooping(boolean looping) {
		mLooping = looping;
	}

	public void setOnPreparedListener(PlayerListener.OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	public void setOnCompletionListener(PlayerListener.OnCompletionListener listener) {
		mCompletionListener = listener;
	}

	public void setOnErrorListener(PlayerListener.OnErrorListener listener) {
		mErrorListener = listener;
	}

	public void setOnDownloadedListener(PlayerListener.OnDownloadedListener listener) {
		mDownloadedListener = listener;
	}

	public void setOnPlayStatusListener(PlayerListener.OnPlayStatusListener listener) {
		mPlayStatusListener = listener;
	}

	/** The file name, taken from the path or from the URL without its query. */
	public String getAudioName() {
		if (mPath == null) {
			return null;
		}
		String name = mPath;
		if (mSource == Source.NET) {
			name = name.replaceFirst("[?#].*$", "");
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * Reads and decodes the file on the calling thread, then calls OnPrepared with whether the
	 * loop region lies within the track; a failure calls onError instead.
	 */
	public void prepare() {
		final AudioDecoder decoded;
		try {
			decoded = new AudioDecoder(load());
		} catch (AudioDecoder.DecodeException e) {
			postError(e.errorCode);
			return;
		}
		final boolean loopInfoCorrect;
		synchronized (mLock) {
			if (mState == RELEASED) {
				return;
			}
			mSamples = decoded.samples;
			mChannels = decoded.channels;
			mRate = decoded.rate;
			mFrames = decoded.frames();
			mLoopStart = (int) Math.round(mLoopStartSecond * mRate);
			mLoopEnd = mLoopStart + (int) Math.round(mLoopLengthSecond * mRate);
			mRegionValid = mLoopStart >= 0 && mLoopEnd > mLoopStart && mLoopEnd <= mFrames;
			mLoopsLeft = mLoopCount;
			mPosition = 0;
			mBufferPercentage = 100;
			mState = PREPARED;
			loopInfoCorrect = !mSupportLoop || mRegionValid;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mState != RELEASED && mPreparedListener != null) {
					mPreparedListener.OnPrepared(FmlPlayer.this, loopInfoCorrect);
				}
			}
		});
	}

	/** Downloads (online files) and prepares on a thread of the player's own. */
	public void prepareAsync() {
		new Thread(TAG + "-prepare") {
			@Override
			public void run() {
				FmlPlayer.this.prepare();
			}
		}.start();
	}

	private byte[] load() throws AudioDecoder.DecodeException {
		if (mSource == Source.NET) {
			return download();
		}
		mBufferPercentage = 100;
		try {
			InputStream in;
			if (mSource == Source.ASSET) {
				in = sContext.getAssets().open(mPath);
			} else {
				in = new FileInputStream(new File(mPath));
			}
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			log(e);
			throw new AudioDecoder.DecodeException(ERROR_FILEOPEN);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Hands each chunk to OnDownloadedListener as it arrives and ends with a null, 0 call, also
	 * after a failure.
	 */
	private byte[] download() throws AudioDecoder.DecodeException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mPath).openConnection();
			connection.setConnectTimeout(sNetTimeOut);
			connection.setReadTimeout(sNetTimeOut);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new AudioDecoder.DecodeException(ERROR_FILEOPEN);
			}
			long length = connection.getContentLengthLong();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[sNetBuffer];
			long total = 0;
			int n;
			while (mState != RELEASED && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				total += n;
				if (length > 0) {
					mBufferPercentage = (int) Math.min(100, total * 100 / length);
				}
				if (mDownloadedListener != null) {
					mDownloadedListener.onDownloaded(this, ByteBuffer.wrap(buffer, 0, n), n);
				}
			}
			in.close();
			return out.toByteArray();
		} catch (SocketTimeoutException e) {
			log(e);
			throw new AudioDecoder.DecodeException(ERROR_TIMEOUT);
		} catch (IOException | RuntimeException e) {
			log(e);
			throw new AudioDecoder.DecodeException(ERROR_NONET);
		} finally {
			if (mDownloadedListener != null) {
				mDownloadedListener.onDownloaded(this, null, 0);
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public void play() {
		synchronized (mLock) {
			if (mState != PREPARED && mState != PAUSED && mState != STOPPED) {
				return;
			}
			mState = PLAYING;
			mLock.notifyAll();
			if (mThread == null) {
				mThread = new Thread(TAG) {
					@Override
					public void run() {
						playback();
					}
				};
				mThread.start();
			}
		}
		postStatus(true);
	}

	public void pause() {
		synchronized (mLock) {
			if (mState != PLAYING) {
				return;
			}
			mState = PAUSED;
			mLock.notifyAll();
		}
		postStatus(false);
	}

	/** Stops and goes back to the start; play() starts again from there. */
	public void stop() {
		boolean wasPlaying;
		synchronized (mLock) {
			if (mState != PLAYING && mState != PAUSED && mState != PREPARED && mState != COMPLETED) {
				return;
			}
			wasPlaying = mState == PLAYING;
			mState = STOPPED;
			mPosition = 0;
			mLoopsLeft = mLoopCount;
			mLock.notifyAll();
		}
		if (wasPlaying) {
			postStatus(false);
		}
	}

	public void release() {
		boolean wasPlaying;
		synchronized (mLock) {
			wasPlaying = mState == PLAYING;
			mState = RELEASED;
			mSamples = null;
			mLock.notifyAll();
		}
		synchronized (sPlayers) {
			sPlayers.remove(this);
		}
		if (wasPlaying) {
			postStatus(false);
		}
	}

	/** Moves playback to the given second of the track. */
	public void seekTo(double second) {
		synchronized (mLock) {
			if (mSamples != null) {
				mPosition = (int) Math.max(0, Math.min(mFrames, Math.round(second * mRate)));
			}
		}
	}

	public void setVolume(float volume) {
		mVolume = clampVolume(volume);
	}

	public float getVolume() {
		return mVolume;
	}

	private static float clampVolume(float volume) {
		return Math.max(0f, Math.min(1f, volume));
	}

	public boolean isPlaying() {
		return mState == PLAYING;
	}

	public boolean isPausing() {
		return mState == PAUSED;
	}

	/** Length of the track in seconds, 0 before it is prepared. */
	public double getTotalTime() {
		return mRate == 0 ? 0 : mFrames / (double) mRate;
	}

	/** Position in seconds. */
	public double getCurrentPosition() {
		return mRate == 0 ? 0 : mPosition / (double) mRate;
	}

	/** Share of the file that is in, in percent: 100 for local files. */
	public int getBufferPercentage() {
		return mBufferPercentage;
	}

	/**
	 * Copies the next frames into out, following the loop region and whole-file looping, and
	 * returns how many were copied: 0 at the end of the track. Called with mLock held.
	 */
	private int fill(short[] out) {
		int maxFrames = out.length / mChannels;
		int count = 0;
		while (count < maxFrames) {
			boolean loopActive = mSupportLoop && mRegionValid && mLoopsLeft != 0;
			if (loopActive && mPosition == mLoopEnd) {
				mPosition = mLoopStart;
				if (mLoopsLeft > 0) {
					mLoopsLeft--;
				}
				continue;
			}
			int end = loopActive && mPosition < mLoopEnd ? mLoopEnd : mFrames;
			if (mPosition >= end) {
				if (mLooping) {
					mPosition = 0;
					mLoopsLeft = mLoopCount;
					continue;
				}
				break;
			}
			int take = Math.min(maxFrames - count, end - mPosition);
			System.arraycopy(mSamples, mPosition * mChannels, out, count * mChannels, take * mChannels);
			mPosition += take;
			count += take;
		}
		return count;
	}

	/**
	 * The playback thread. It writes ahead of the clock by at most LEAD_NANOS, so the track runs
	 * in real time also where AudioTrack.write does not block.
	 */
	private void playback() {
		AudioTrack track;
		try {
			int channelConfig = mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int minSize = AudioTrack.getMinBufferSize(mRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, mRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minSize, CHUNK_FRAMES * mChannels * 4), AudioTrack.MODE_STREAM);
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				track.release();
				throw new IllegalStateException("AudioTrack not initialized");
			}
		} catch (RuntimeException e) {
			log(e);
			synchronized (mLock) {
				mThread = null;
				if (mState == PLAYING) {
					mState = STOPPED;
				}
			}
			postError(ERROR_DRIVER);
			return;
		}
		short[] chunk = new short[CHUNK_FRAMES * mChannels];
		byte[] bytes = new byte[chunk.length * 2];
		long written = 0;
		long start = System.nanoTime();
		boolean trackPlaying = false;
		try {
			while (true) {
				int frames;
				float volume;
				synchronized (mLock) {
					if (mState == PAUSED || mState == STOPPED) {
						// A pause keeps what the track holds, so it plays on from there; a stop
						// drops it, and the clock starts again at the new position.
						boolean stopped = mState == STOPPED;
						if (trackPlaying) {
							track.pause();
							if (stopped) {
								track.flush();
							}
							trackPlaying = false;
						}
						while (mState == PAUSED || mState == STOPPED) {
							stopped |= mState == STOPPED;
							mLock.wait();
						}
						start = System.nanoTime() - written * 1000000000L / mRate + (stopped ? 0 : LEAD_NANOS);
					}
					if (mState != PLAYING) {
						break;
					}
					frames = fill(chunk);
					volume = mVolume * sGlobalVolume;
				}
				if (frames == 0) {
					// The end: let what was written play out, then report completion.
					waitUntil(start + written * 1000000000L / mRate, PLAYING);
					boolean completed = false;
					synchronized (mLock) {
						if (mState == PLAYING) {
							mState = COMPLETED;
							mThread = null;
							completed = true;
						}
					}
					if (completed) {
						postStatus(false);
						postCompletion();
						break;
					}
					continue;
				}
				for (int i = 0; i < frames * mChannels; i++) {
					int value = (int) (chunk[i] * volume);
					bytes[2 * i] = (byte) value;
					bytes[2 * i + 1] = (byte) (value >> 8);
				}
				if (!trackPlaying) {
					track.play();
					trackPlaying = true;
				}
				track.write(bytes, 0, frames * mChannels * 2);
				written += frames;
				waitUntil(start + written * 1000000000L / mRate - LEAD_NANOS, PLAYING);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			track.release();
		}
	}

	/** Waits until System.nanoTime() reaches the deadline or the state is no longer the given one. */
	private void waitUntil(long deadline, int state) throws InterruptedException {
		synchronized (mLock) {
			long left;
			while (mState == state && (left = deadline - System.nanoTime()) > 0) {
				mLock.wait(Math.max(1, left / 1000000L));
			}
		}
	}

	private static void post(Runnable runnable) {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		sMainHandler.post(runnable);
	}

	private void postError(final int errorCode) {
		if (sDebug) {
			Log.w(TAG, "error " + errorCode + " on " + mPath);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mState != RELEASED && mErrorListener != null) {
					mErrorListener.onError(FmlPlayer.this, errorCode);
				}
			}
		});
	}

	private void postCompletion() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mState != RELEASED && mCompletionListener != null) {
					mCompletionListener.onCompletion(FmlPlayer.this);
				}
			}
		});
	}

	private void postStatus(final boolean started) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mPlayStatusListener != null) {
					if (started) {
						mPlayStatusListener.onStart();
					} else {
						mPlayStatusListener.onPauseOrStop();
					}
				}
			}
		});
	}

	private static void log(Exception e) {
		if (sDebug) {
			Log.w(TAG, e);
		}
	}
}
