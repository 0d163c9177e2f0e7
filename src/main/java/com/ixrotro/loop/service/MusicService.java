/*
 * Runs music playback as a started Android service: static do* helpers pack commands into intents,
 * and onStartCommand dispatches them on the main thread. Local, asset and network tracks are
 * opened on worker threads, and each worker replaces the shared player while holding the service
 * lock. Player callbacks move to the next track by the stored play mode, cache network streams on
 * external storage, raise or drop the foreground notification, and report state to the UI as
 * broadcasts. A one-second timer task feeds progress through MainHandler, which also turns headset
 * button presses into pause, next or previous. Losing audio focus pauses playback, and regaining
 * it resumes only a pause that focus loss caused.
 */
package com.ixrotro.loop.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ixrotro.loop.PlayListActivity;
import com.ixrotro.loop.R;
import com.ixrotro.loop.broadcast.BundleParam;
import com.ixrotro.loop.broadcast.MediaButtonReceiver;
import com.ixrotro.loop.broadcast.ReceiveAction;
import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.entity.OggLoopInfo;
import com.ixrotro.loop.utils.SerializableObjectUtils;
import com.ixrotro.loop.utils.ThxmlParser;
import com.seldatra.audiolibrary.FmlPlayer;
import com.seldatra.audiolibrary.PlayerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one player at a time in fmlPlayer, along with the current list, position and track. These
 * fields are touched from the main thread, from player worker threads and from the timer thread.
 */
public class MusicService extends Service{

	private FmlPlayer fmlPlayer;
	private AudioManager manager;
	private AudioManager.OnAudioFocusChangeListener focusChangeListener;
	private ComponentName mediaButtonReceiverName;
	
	/**
	 * The loop count is passed to every setExternalFile, setAssetFile and setNetFile call. It
	 * stays -1 when an UPDATE_LOOP_COUNT intent carries no count. A non-zero value allows the
	 * bad-loop-info warning in OnPrepared.
	 */
	private int mOggLoopCount = -1;
	/**
	 * The Timer is created lazily once and reused, while timerTask is replaced on every
	 * startTimerTask call.
	 */
	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * For network tracks this first points at the cache directory and then at the cache file. The
	 * download and error listeners read it later.
	 */
	private File saveFile;
	private String saveFilePath = null;
	/**
	 * Opened on the first non-empty download chunk and closed when an empty or null chunk arrives,
	 * so it stays open across onDownloaded calls.
	 */
	private FileChannel mFChannel;
	
	/**
	 * Stays null until the first UPDATE_LIST. The error path removes failed tracks from it and
	 * persists it under "list".
	 */
	private ArrayList<Music> mPlayList;
	/**
	 * Index of mMusic in mPlayList. After UPDATE_LIST it is recomputed with indexOf, which gives
	 * -1 if the current track is no longer in the new list.
	 */
	private int mPosition;
	private Music mMusic;
	/**
	 * Only stored and reported by sendMusicInfo. It starts true, but UPDATE_LOOP_COUNT sets it to
	 * false when the intent lacks the extra.
	 */
	private boolean isLoop = true;
	/**
	 * Set only when losing focus paused a playing track. AUDIOFOCUS_GAIN resumes playback only
	 * while this is true, so a pause the user made is not undone when focus returns.
	 */
	private boolean isNoFocus;
	private Context mContext;

	private MainHandler mMainHandler;
	
	public static final int PLAY_MODE_LIST = 0;
	public static final int PLAY_MODE_LIST_LOOP = 1;
	public static final int PLAY_MODE_SINGLE = 2;
	public static final int PLAY_MODE_SINGLE_LOOP = 3;
	public static final int PLAY_MODE_RANDOM = 4;
	/**
	 * Both places that read the mode first reload it from the stored "mode" value, so this initial
	 * value never decides anything.
	 */
	private int mPlayMode = PLAY_MODE_LIST;
	
	private static final int HANDLER_MSG_UPDATE_PROGRESS = 1;
	private static final int HANDLER_MSG_MEDIA_BUTTON = 2;
	
	/**
	 * Pool of tracks not yet drawn in random mode. getRandomPosition refills it from the list when
	 * it is empty, and CLEAR_PLAYED_INDEX rebuilds it.
	 */
	private List<Music> mWaitPlayMusicList = new ArrayList<>();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns the plain Binder made in onCreate, which offers no service-specific calls, so
		// clients drive the service through the do* intents.
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = this;
		// Created before init so that onBind has something to return.
		mBinder = new Binder();
		
		init();
	}
	
	/**
	 * Sends an action with no extras. This fits commands such as pause, stop, next, STOP_TIMER and
	 * GET_INFO, which read nothing more from the intent.
	 */
	public static void doAction(Context context, String action){
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(action);
		context.startService(intent);
	}
	
	/**
	 * The service replaces its whole list with this one and looks up the current track's index
	 * again.
	 */
	public static void doUpdateList(Context context, ArrayList<Music> list){
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(PlayAction.UPDATE_LIST);
		intent.putParcelableArrayListExtra(PlayAction.PLAY_LIST, list);
		context.startService(intent);
	}

	public static void doUpdateLoopCount(Context context, boolean isLoop, int loopCount){
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(PlayAction.UPDATE_LOOP_COUNT);
		intent.putExtra(PlayAction.IS_LOOP, isLoop);
		intent.putExtra(PlayAction.LOOP_COUNT, loopCount);
		context.startService(intent);
	}
	
	private String url;
	public static void doUpdateUrl(Context context, String url){
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(PlayAction.UPDATE_URL);
		intent.putExtra(PlayAction.URL, url);
		context.startService(intent);
	}

	/**
	 * Position should be the index of music in the service's current list, because goNext and
	 * goPrevious step from it.
	 */
	public static void doStart(Context context, Music music, int position){
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(PlayAction.START);
		intent.putExtra(PlayAction.MUSIC_INFO, (Parcelable) music);
		intent.putExtra(PlayAction.POSITION, position);
		context.startService(intent);
	}
	
	/**
	 * The progress value goes straight to FmlPlayer.seekTo without conversion, and nothing happens
	 * when no player exists.
	 */
	public static void doSeekTo(Context context, int progress){
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(PlayAction.SEEK_TO);
		intent.putExtra(PlayAction.PROGRESS, progress);
		context.startService(intent);
	}

	public static void doChangeVolume(Context context, float volume){
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(PlayAction.CHANGE_VOLUME);
		intent.putExtra(PlayAction.VOLUME, volume);
		context.startService(intent);
	}
	
	/**
	 * Reports a snapshot of list, position, play state and loop settings to the UI. The name and
	 * rounded total time are included only while a player exists, so mMusic must be non-null
	 * whenever fmlPlayer is. For example, a total of 183.6 is sent as 184.
	 */
	public void sendMusicInfo(){
		Bundle bundle = new Bundle();
		
		bundle.putParcelableArrayList(BundleParam.PLAY_LIST, mPlayList);
		bundle.putInt(BundleParam.POSITION, mPosition);
		
		boolean isPlaying = false;
		if(fmlPlayer != null && fmlPlayer.isPlaying()){
			isPlaying = true;
		}
		
		bundle.putString(BundleParam.MUSIC_NAME, fmlPlayer != null ? mMusic.getShowName() : null);
		bundle.putInt(BundleParam.SECONDARY_PROGRESS, fmlPlayer != null ? (int)Math.round(fmlPlayer.getTotalTime()) : 0);
		
		bundle.putBoolean(BundleParam.IS_PLAYING, isPlaying);
		
		bundle.putBoolean(BundleParam.IS_LOOP, isLoop);
		bundle.putInt(BundleParam.LOOP_COUNT, mOggLoopCount);
		
		bundle.putString(BundleParam.URL, url);
		// The URL set by doUpdateUrl is reported once and then cleared, so later snapshots carry
		// null.
		url = null;
		sendToActivity(ReceiveAction.INFO, bundle);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String action = intent.getAction();
			
			if(!TextUtils.isEmpty(action)){
				switch (action) {
				case PlayAction.UPDATE_LIST:
					mPlayList = intent.getParcelableArrayListExtra(PlayAction.PLAY_LIST);
					
					if(mPlayList != null && mMusic != null){
						// indexOf relies on Music.equals, so a current track that is missing from
						// the new list leaves mPosition at -1.
						mPosition = mPlayList.indexOf(mMusic);
					}
					
					break;
				
				case PlayAction.UPDATE_LOOP_COUNT:
					isLoop = intent.getBooleanExtra(PlayAction.IS_LOOP, false);
					mOggLoopCount = intent.getIntExtra(PlayAction.LOOP_COUNT, -1);
					
					break;
					
				case PlayAction.START:
					// The track comes from the intent, not from mPlayList, so it plays even when
					// it is not in the list.
					mMusic = intent.getParcelableExtra(PlayAction.MUSIC_INFO);
					mPosition = intent.getIntExtra(PlayAction.POSITION, 0);
					
					if(mMusic != null){
						switch (mMusic.getMusicType()) {
						case LOCAL:
							playLocalFile();
							break;
		
						case ASSETS:
							playAssetFile();
							break;
	
						case NET:
							playOnlineUrl();
							break;
	
						default:
							break;
						}
					}
					
					break;
					
				case PlayAction.UPDATE_URL:
					url = intent.getStringExtra(PlayAction.URL);
					
					break;
					
				case PlayAction.PAUSE_OR_CONTINUE:
					pauseOrContinue();
					
					break;
					
				case PlayAction.STOP:
					stop();
					break;

				case PlayAction.NEXT:
					goNext(false);
					break;

				case PlayAction.SEEK_TO:
					seekTo(intent.getIntExtra(PlayAction.PROGRESS, 0));
					break;
					
				case PlayAction.CHANGE_VOLUME:
					changeVolume(intent.getFloatExtra(PlayAction.VOLUME, 0f));
					break;
					
				case PlayAction.STOP_TIMER:
					stopTimerTask();
					break;
					
				case PlayAction.GET_INFO:
					sendMusicInfo();
					break;
					
				case ReceiveAction.MEDIA_BUTTON_INFO:
					// 交给主线程处理按键
					Message msg = Message.obtain();
					msg.what = MusicService.HANDLER_MSG_MEDIA_BUTTON;
					msg.setData(intent.getBundleExtra(ReceiveAction.MEDIA_BUTTON_INFO));
					mMainHandler.sendMessage(msg);
					
					break;
				// Rebuilds the random pool as the whole list minus the current track, so the next
				// random pick cannot repeat the current one.
				case PlayAction.CLEAR_PLAYED_INDEX:
					mWaitPlayMusicList.clear();
					if(mPlayList != null){
						mWaitPlayMusicList.addAll(mPlayList);						
					}
					
					if(mMusic != null){
						mWaitPlayMusicList.remove(mMusic);						
					}
					
					break;

				default:
					break;
				}
			}
		}
		
		return START_NOT_STICKY;
	}
	
	private void init() {
		// The handler, audio manager, focus listener and player listeners are all built here, and
		// onStartCommand and the play methods assume they exist.
		mMainHandler = new MainHandler(this);
		
		manager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			
			@Override
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					//获得焦点
					if(isNoFocus && fmlPlayer != null && fmlPlayer.isPausing()){
						restart();
					}
					
					break;

				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// A change to no focus is treated like a loss.
				case AudioManager.AUDIOFOCUS_NONE:
					//失去焦点
					if(fmlPlayer != null && fmlPlayer.isPlaying()){
						// The flag is set before pause() so that a later focus gain can tell this
						// pause apart from one the user made.
						isNoFocus = true;
						pause();
					}
					
					break;

				default:
					break;
				}
			}
		};
		
		mediaButtonReceiverName = new ComponentName(getPackageName(),MediaButtonReceiver.class.getName());
		// Registered once per service creation and unregistered in onDestroy.
		manager.registerMediaButtonEventReceiver(mediaButtonReceiverName);
		
		// Library-wide player settings applied once; FmlPlayer.free in onDestroy is their
		// counterpart.
		FmlPlayer.init(this, true);
		FmlPlayer.setGlobalVolume(1.0f);
		FmlPlayer.setNetTimeOut(30 * 200);
		FmlPlayer.setNetBuffer(8000);
		FmlPlayer.setNetPreBufPercentage(0);
		
		mCompletionListener = new PlayerListener.OnCompletionListener() {
			
			@Override
			public void onCompletion(FmlPlayer mp) {
				// Runs when a track ends: it releases the player, stops progress updates and picks
				// the next index from the stored play mode.
				sendToActivity(ReceiveAction.COMPLETION, null);
				
				if(fmlPlayer != null){
					// The finished player is released before the next track starts, so fmlPlayer
					// is null until a worker thread builds a new one.
					fmlPlayer.stop();
					fmlPlayer.release();
					fmlPlayer = null;
				}
				
				stopTimerTask();
				
				int position = 0;

				mPlayMode = SerializableObjectUtils.getInt(mContext, "mode");
				switch (mPlayMode) {
				case PLAY_MODE_LIST:
					// There is no wrap-around here. With 5 tracks and mPosition 4 the position
					// becomes 5, which fails the range check below and shows the last-track toast.
					position = mPosition + 1;
					break;

				case PLAY_MODE_LIST_LOOP:
					position = mPosition + 1;
					// Wraps to the start. With 5 tracks, 4 + 1 = 5 >= 5, so the position becomes
					// 0.
					if (mPlayList != null && position >= mPlayList.size()) {
						position = 0;
					}

					break;

				case PLAY_MODE_SINGLE:
					// Single mode stops after one track: the player is already released and
					// nothing else is started.
					return;

				case PLAY_MODE_SINGLE_LOOP:
					position = mPosition;

					break;

				case PLAY_MODE_RANDOM:
					position = getRandomPosition();
					
					break;

				default:
					break;
				}
				
				// Covers a null list, a negative index and running past the end alike.
				if(mPlayList != null && position >= 0 && position < mPlayList.size()){
					mPosition = position;
					
					mMusic = mPlayList.get(mPosition);
					// Sent while fmlPlayer is null, so the bundle carries the new position but a
					// null name and zero total time. The real values follow in the START broadcast
					// from OnPrepared.
					sendMusicInfo();

					// Only local files are checked on disk; asset and network tracks report
					// failures through the error listener instead.
					if (mMusic != null && isCanPlay(mMusic)) {
						switch (mMusic.getMusicType()) {
						case LOCAL:
							playLocalFile();
							break;

						case ASSETS:
							playAssetFile();
							break;

						case NET:
							playOnlineUrl();
							break;

						default:
							break;
						}
					} else {
						Toast.makeText(mContext, "未找到媒体文件", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mContext, "已经是最后一首", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		mPreparedListener = new PlayerListener.OnPreparedListener() {
			
			@Override
			public void OnPrepared(FmlPlayer mp, boolean isOggLoopInfoCorrect) {
				// Called once the player is ready: it takes audio focus, starts playback, reports
				// the track and starts the progress timer.
				sendToActivity(ReceiveAction.PREPARED, null);
				
				if(fmlPlayer != null){
					// isNoFocus is cleared because a fresh start is not a pause caused by focus
					// loss.
					isNoFocus = false;
					manager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					
					fmlPlayer.play();

					Bundle bundle = new Bundle();
					bundle.putString(BundleParam.MUSIC_NAME, mMusic.getShowName());
					bundle.putInt(BundleParam.SECONDARY_PROGRESS, (int)Math.round(fmlPlayer.getTotalTime()));

					// The warning appears only when looping was requested, the track supports loop
					// info and the player says the info was wrong.
					if(mOggLoopCount != 0 && mMusic.isSupportOggLoop() && !isOggLoopInfoCorrect){
						bundle.putBoolean(BundleParam.ERROR_LOOP_INFO, true);
						Toast.makeText(mContext, "循环信息有误，无法添加LOOP标志", Toast.LENGTH_SHORT).show();
					}
					
					sendToActivity(ReceiveAction.START, bundle);
					
					startTimerTask();
				}
			}
		};
		
		mErrorListener = new PlayerListener.OnErrorListener() {
			
			@Override
			public void onError(FmlPlayer mp, int what) {
				// Reports the failure, shows a localized message, drops the failed track and moves
				// on.
				sendToActivity(ReceiveAction.ERROR, null);

				String errorStr = String.valueOf(what);
				// -1 is the code playLocalFile and playOnlineUrl pass after an IOException. It maps
				// to the "error_01" string, the same one used when no "error_<what>" resource
				// exists (getIdentifier returns 0).
				if (what == -1) {
					errorStr = "01";
				}

				// Looks up a string resource named "error_" plus the code. For example, what 5
				// looks up error_5, and a missing resource gives 0, which falls back to error_01.
				int id = mContext.getResources().getIdentifier("error_" + errorStr, "string", mContext.getPackageName());

				String errorMessage;
				if (id > 0) {
					errorMessage = mContext.getString(id);
				} else {
					errorMessage = mContext.getString(R.string.error_01);
				}

				Toast.makeText(mContext, "播放错误，错误信息为：" + errorMessage, Toast.LENGTH_LONG).show();

				if(mMusic.getMusicType() == Music.MusicType.NET){
					// The partial cache file is deleted, because playOnlineUrl plays any existing
					// cache file as a complete local copy.
					if(saveFile.exists()){
						saveFile.delete();
					}
				}

				// The removal shifts the following track into the failed one's index, which is why
				// goNext(true) keeps mPosition. For example, with A, B, C and B failing at 1, the
				// list becomes A, C and index 1 now plays C.
				removeMusicFromList(mMusic);
				goNext(true);
				
				stopTimerTask();
			}
		};
		
		mDownloadedListener = new PlayerListener.OnDownloadedListener() {
			
			@Override
			public void onDownloaded(FmlPlayer mp, ByteBuffer buf, int length) {
				// Writes each streamed chunk of a network track into saveFile.
				sendToActivity(ReceiveAction.DOWNLOADED, null);

				try {
					// A null buffer or a zero length marks the end of the download, and the
					// channel is closed.
					if (buf != null && length != 0) {
						if (mFChannel == null) {
							// Opened on the first chunk. FileOutputStream truncates the file,
							// which playOnlineUrl created empty.
							FileOutputStream fos = new FileOutputStream(saveFile);

							mFChannel = fos.getChannel();
						}
						mFChannel.write(buf);
						Log.v("onDownloaded", "length::" + length);
					} else {
						if (mFChannel != null) {
							mFChannel.close();
							mFChannel = null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		mPlayStatusListener = new PlayerListener.OnPlayStatusListener() {
			
			@Override
			public void onStart() {
				// The foreground notification follows the player: it is raised on start and
				// removed with stopForeground(true) on pause or stop.
				startNotification();
			}
			
			@Override
			public void onPauseOrStop() {
				stopForeground(true);
			}
		};
	}
	
	private void pauseOrContinue(){
		// Toggles between playing and paused. With no player at all it starts the first track of
		// the list instead.
		if(fmlPlayer != null){
			if(fmlPlayer.isPlaying()){
				pause();
			}else if(fmlPlayer.isPausing()){
				restart();
			}
		}
		
		else if(mPlayList != null && mPlayList.size() > 0){
			mMusic = mPlayList.get(0);
			mPosition = 0;
			
			if(mMusic != null){
				switch (mMusic.getMusicType()) {
				case LOCAL:
					playLocalFile();
					
					break;
					
				case ASSETS:
					playAssetFile();
					
					break;
					
				case NET:
					playOnlineUrl();
					
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	private int getRandomPosition() {
		// Draws the current list's tracks without replacement. Entries no longer in the list are
		// pruned first, and an empty pool is refilled from the list. If the draw lands on the
		// current track while other choices remain, it recurses and draws again. The result is an
		// index into mPlayList, and it is 0 when both the pool and the list are empty.
		int position = 0;
		syncList(mWaitPlayMusicList);
		if (mWaitPlayMusicList.size() == 0) {
			mWaitPlayMusicList.clear();
			if(mPlayList != null){
				mWaitPlayMusicList.addAll(mPlayList);								
			}
		}

		if (mWaitPlayMusicList.size() != 0) {
			Random r = new Random();

			int randomPosition = r.nextInt(mWaitPlayMusicList.size());

			Music randomMusic = mWaitPlayMusicList.get(randomPosition);
			if (mMusic != null && randomMusic.equals(mMusic) && mWaitPlayMusicList.size() > 1) {
				position = getRandomPosition();
			} else {
				mWaitPlayMusicList.remove(randomMusic);

				// Converts the drawn track back to its index in mPlayList using Music.equals.
				position = mPlayList.indexOf(randomMusic);
			}

		}

		return position;
	}

	private void syncList(List<Music> list) {
		// Removes from list every entry that equals no track of mPlayList, compared pairwise. It
		// clears the list entirely when mPlayList is null.
		if(list != null){
			if(mPlayList != null){
				boolean removeFlag;
				
				Iterator<Music> iter = list.iterator();
				while(iter.hasNext()){
					Music music = iter.next();
					removeFlag = true;
					for (final Music m : mPlayList) {
						if(music.equals(m)){
							removeFlag = false;
							break;
						}
					}
					
					if(removeFlag){
						iter.remove();
					}
				}
			}else{
				list.clear();
			}
		}
	}
	
	private boolean isCanPlay(Music music) {
		// Only LOCAL tracks are checked for an existing file; any other type counts as playable,
		// and a null music does not.
		boolean result = false;

		if (music != null) {
			if (music.getMusicType() == Music.MusicType.LOCAL) {
				File file = new File(music.getPath());

				if (file.exists()) {
					result = true;
				}
			} else {
				result = true;
			}
		}

		return result;
	}
	
	private void goNext(boolean isOnError){
		// Moves to the next track when the user asks or after an error. With isOnError true, or
		// with no current track, the index stays where it is. Only LIST_LOOP wraps around: with 5
		// tracks at index 4, list, single and single-loop modes reach 5 and stop with the
		// last-track toast.
		int position = 0;

		mPlayMode = SerializableObjectUtils.getInt(mContext, "mode");
		switch (mPlayMode) {
		case PLAY_MODE_LIST:
			position = mMusic != null && !isOnError ? mPosition + 1 : mPosition;

			break;

		case PLAY_MODE_LIST_LOOP:
			position = mMusic != null && !isOnError ? mPosition + 1 : mPosition;

			if (mPlayList != null && position >= mPlayList.size()) {
				position = 0;
			}

			break;

		case PLAY_MODE_SINGLE:
			position = mMusic != null && !isOnError ? mPosition + 1 : mPosition;

			break;

		case PLAY_MODE_SINGLE_LOOP:
			position = mMusic != null && !isOnError ? mPosition + 1 : mPosition;

			break;

		case PLAY_MODE_RANDOM:
			position = getRandomPosition();

			break;

		default:
			break;
		}

		if (mPlayList != null && position >= 0 && position < mPlayList.size()) {
			mPosition = position;

			mMusic = mPlayList.get(mPosition);
			sendMusicInfo();

			if (mMusic != null && isCanPlay(mMusic)) {
				switch (mMusic.getMusicType()) {
				case LOCAL:
					playLocalFile();
					break;

				case ASSETS:
					playAssetFile();
					break;

				case NET:
					playOnlineUrl();
					break;

				default:
					break;
				}
			} else {
				
				if(isOnError){
					// After an error the list has already shrunk, so the UI gets a fresh snapshot
					// before the completion broadcast.
					sendMusicInfo();
				}
				
				sendToActivity(ReceiveAction.COMPLETION, null);
				
				if(fmlPlayer != null){
					fmlPlayer.stop();
					fmlPlayer.release();
					fmlPlayer = null;
				}
				
				stopTimerTask();
				
				Toast.makeText(mContext, "未找到媒体文件", Toast.LENGTH_SHORT).show();
			}
		} else {
			if(isOnError){
				sendMusicInfo();
			}
			
			sendToActivity(ReceiveAction.COMPLETION, null);

			if(fmlPlayer != null){
				fmlPlayer.stop();
				fmlPlayer.release();
				fmlPlayer = null;
			}

			stopTimerTask();
			
			Toast.makeText(mContext, "已经是最后一首", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void goPrevious(){
		// There is no wrap-around: at index 0 playback stops with the first-track toast. The
		// pre-decrement updates mPosition before the lookup.
		if(mPlayList != null && mPosition - 1 >= 0){
			mMusic = mPlayList.get(--mPosition);
			sendMusicInfo();
			
			if(mMusic != null && isCanPlay(mMusic)){
				switch (mMusic.getMusicType()) {
				case LOCAL:
					playLocalFile();
					break;
					
				case ASSETS:
					playAssetFile();
					break;
					
				case NET:
					playOnlineUrl();
					break;
					
				default:
					break;
				}
			}else{
				sendToActivity(ReceiveAction.COMPLETION, null);

				if(fmlPlayer != null){
					fmlPlayer.stop();
					fmlPlayer.release();
					fmlPlayer = null;
				}

				stopTimerTask();
				
				Toast.makeText(mContext, "未找到媒体文件", Toast.LENGTH_SHORT).show();
			}
		}else{
			sendToActivity(ReceiveAction.COMPLETION, null);

			if(fmlPlayer != null){
				fmlPlayer.stop();
				fmlPlayer.release();
				fmlPlayer = null;
			}

			stopTimerTask();
			
			Toast.makeText(mContext, "已经是第一首", Toast.LENGTH_SHORT).show();
		}
	}

	private void removeMusicFromList(Music music) {
		// Removes the first entry that equals music and persists the list under "list" only when
		// something was removed. music must not be null, because equals is called on it.
		if (mPlayList == null) {
			mPlayList = new ArrayList<>();
		}

		Music m = null;

		for (int i = 0; i < mPlayList.size(); i++) {
			m = mPlayList.get(i);

			if (music.equals(m)) {
				break;
			} else {
				m = null;
			}
		}

		if (m != null) {
			mPlayList.remove(m);
			saveList();
		}
	}
	
	private void saveList() {
		if (mPlayList != null) {
			// Saves the list under the same "list" key each time, replacing what was stored
			// before.
			SerializableObjectUtils.putSerializableObject(mContext, "list", mPlayList);
		}
	}
	
	private void startNotification() {
		// Needs a non-null mMusic for its title. Below Jelly Bean it fills the notification
		// through reflection on setLatestEventInfo; otherwise it uses Notification.Builder. Id 1
		// ties it to this service's foreground state.
		Notification notification = new Notification(R.drawable.loop, mMusic.getShowName(), System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, PlayListActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Class clazz = notification.getClass();
			try {
				Method setLatestEventInfoMethod = clazz.getDeclaredMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class,
						CharSequence.class, PendingIntent.class });
				setLatestEventInfoMethod.invoke(notification, new Object[] { mContext, mMusic.getShowName(), "千千循环正在播放", pendingIntent });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Notification.Builder builder = new Notification.Builder(mContext).setAutoCancel(true).setContentTitle(mMusic.getShowName()).setContentText("千千循环正在播放")
					.setContentIntent(pendingIntent).setSmallIcon(R.drawable.loop).setWhen(System.currentTimeMillis());
			notification = builder.build();
		}
		startForeground(1, notification);
	}

	private IBinder mBinder;

	private PlayerListener.OnCompletionListener mCompletionListener;

	private PlayerListener.OnPreparedListener mPreparedListener;

	private PlayerListener.OnErrorListener mErrorListener;

	private PlayerListener.OnDownloadedListener mDownloadedListener;

	private PlayerListener.OnPlayStatusListener mPlayStatusListener;
	
	private void sendToActivity(String broadcastAction, Bundle bundle) {
		// The intent is built on the caller's thread and sent from a new thread, so callers never
		// wait for delivery. A null bundle sends only the action.
		final Intent intent = new Intent(broadcastAction);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		Thread thread = new Thread() {
			public void run() {
				sendBroadcast(intent);
			}
		};

		thread.start();
	}

	private void playLocalFile(){
		// An empty path shows a toast on the calling thread, and no player is touched.
		if(TextUtils.isEmpty(mMusic.getPath())){
			Toast.makeText(mContext, "请选择本地文件", Toast.LENGTH_SHORT).show();
		}else{
			Thread thread = new Thread(){

				@Override
				public void run() {
					// One worker at a time releases the old player and sets up the next.
					synchronized (MusicService.this) {
						if(fmlPlayer != null){
							fmlPlayer.stop();
							fmlPlayer.release();
							fmlPlayer = null;
						}
					
						try {
							fmlPlayer = new FmlPlayer();

							OggLoopInfo oggLoopInfo = mMusic.getOggLoopInfo();

							// PCM-type loop info passes sample offsets; any other type passes
							// start and length in seconds.
							if(oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.PCM){
								fmlPlayer.setExternalFile(mMusic.getPath(), mOggLoopCount, oggLoopInfo.getOggLoopStartPcmOffset(), oggLoopInfo.getOggLoopPcmLength(), mMusic.isSupportOggLoop());
							} else {
								fmlPlayer.setExternalFile(mMusic.getPath(), mOggLoopCount, oggLoopInfo.getOggLoopStartSecond(), oggLoopInfo.getOggLoopSecondLength(), mMusic.isSupportOggLoop());
							}

							// Looping in the player is off, so repeats come from the completion
							// listener choosing the same index in single-loop mode.
							fmlPlayer.setLooping(false);
							fmlPlayer.setOnCompletionListener(mCompletionListener);
							fmlPlayer.setOnPreparedListener(mPreparedListener);
							fmlPlayer.setOnErrorListener(mErrorListener);
							fmlPlayer.setOnPlayStatusListener(mPlayStatusListener);

							// Once preparation finishes, OnPrepared starts playback; nothing here
							// calls play.
							fmlPlayer.prepare();
						} catch (IOException e) {
							e.printStackTrace();
							// Hands the failure to the main thread, where the error listener can
							// show toasts.
							postOpenError(fmlPlayer);
						}
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * A failed open goes through the normal error path on the main thread, so the track is
	 * dropped from the list, the loading dialog closes and the next one is tried.
	 */
	private void postOpenError(final FmlPlayer player) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mErrorListener.onError(player, -1);
			}
		});
	}

	private void playAssetFile(){
		if(TextUtils.isEmpty(mMusic.getPath())){
			Toast.makeText(mContext, "请设置Assets文件", Toast.LENGTH_SHORT).show();
		}else{
			// Same flow as playLocalFile but for an asset path, with no catch around setup.
			Thread thread = new Thread(){

				@Override
				public void run() {
					// One worker at a time releases the old player and sets up the next.
					synchronized (MusicService.this) {
						if(fmlPlayer != null){
							fmlPlayer.stop();
							fmlPlayer.release();
							fmlPlayer = null;
						}

						fmlPlayer = new FmlPlayer();

						OggLoopInfo oggLoopInfo = mMusic.getOggLoopInfo();

						if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.PCM) {
							fmlPlayer.setAssetFile(mMusic.getPath(), mOggLoopCount, oggLoopInfo.getOggLoopStartPcmOffset(), oggLoopInfo.getOggLoopPcmLength(), mMusic.isSupportOggLoop());
						} else {
							fmlPlayer.setAssetFile(mMusic.getPath(), mOggLoopCount, oggLoopInfo.getOggLoopStartSecond(), oggLoopInfo.getOggLoopSecondLength(), mMusic.isSupportOggLoop());
						}

						fmlPlayer.setLooping(false);
						fmlPlayer.setOnCompletionListener(mCompletionListener);
						fmlPlayer.setOnPreparedListener(mPreparedListener);
						fmlPlayer.setOnErrorListener(mErrorListener);
						fmlPlayer.setOnPlayStatusListener(mPlayStatusListener);

						fmlPlayer.prepare();
					}
				}
			};
			thread.start();
		}
	}
	
	private void playOnlineUrl() {
		if (TextUtils.isEmpty(mMusic.getPath())) {
			Toast.makeText(mContext, "请输入URL", Toast.LENGTH_SHORT).show();
		} else {
			// The loading dialog is requested before the worker starts; a failed open reaches the
			// error listener through postOpenError.
			sendToActivity(ReceiveAction.SHOW_DIALOG, null);

			Thread thread = new Thread() {

				@Override
				public void run() {
					// One worker at a time releases the old player and sets up the next.
					synchronized (MusicService.this) {
						if (fmlPlayer != null) {
							fmlPlayer.stop();
							fmlPlayer.release();
							fmlPlayer = null;
						}

						try {
							fmlPlayer = new FmlPlayer();

							mMusic.isCanConvert();

							OggLoopInfo oggLoopInfo = mMusic.getOggLoopInfo();

							// Unless the track carries custom loop info, ThxmlParser is asked for
							// it before the offsets below are read.
							if (!oggLoopInfo.isCustomInfo()) {
								ThxmlParser.getLoopInfo(mMusic);
							}

							if(oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.PCM){
								fmlPlayer.setNetFile(mMusic.getPath(), mOggLoopCount, oggLoopInfo.getOggLoopStartPcmOffset(), oggLoopInfo.getOggLoopPcmLength(), mMusic.isSupportOggLoop());
							} else {
								fmlPlayer.setNetFile(mMusic.getPath(), mOggLoopCount, oggLoopInfo.getOggLoopStartSecond(), oggLoopInfo.getOggLoopSecondLength(), mMusic.isSupportOggLoop());
							}

							fmlPlayer.setLooping(false);
							fmlPlayer.setOnCompletionListener(mCompletionListener);
							fmlPlayer.setOnPreparedListener(mPreparedListener);
							fmlPlayer.setOnErrorListener(mErrorListener);
							fmlPlayer.setOnDownloadedListener(mDownloadedListener);
							fmlPlayer.setOnPlayStatusListener(mPlayStatusListener);

							// The cache directory is created if it is missing, and the cache file
							// is named below.
							saveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LoopMusicPlayer/";
							saveFile = new File(saveFilePath);
							if (!saveFile.exists()) {
								saveFile.mkdir();
							}

							// A previously recorded local copy is reused if it still exists.
							// Otherwise the path becomes the directory plus the player's audio
							// name, for example ".../LoopMusicPlayer/" plus that name.
							if (mMusic.getOnlineLocalPath() != null && new File(mMusic.getOnlineLocalPath()).exists()) {
								saveFilePath = mMusic.getOnlineLocalPath();
							} else {
								saveFilePath = saveFilePath + fmlPlayer.getAudioName();
							}

							saveFile = new File(saveFilePath);

							// When a cached copy exists, the source is switched to that local file
							// and prepared. Otherwise an empty file is created and the stream is
							// prepared asynchronously while mDownloadedListener fills the file.
							if (saveFile.exists()) {
								if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.PCM) {
									fmlPlayer.setExternalFile(saveFile.getAbsolutePath(), mOggLoopCount, oggLoopInfo.getOggLoopStartPcmOffset(), oggLoopInfo.getOggLoopPcmLength(), mMusic.isSupportOggLoop());
								}else {
									fmlPlayer.setExternalFile(saveFile.getAbsolutePath(), mOggLoopCount, oggLoopInfo.getOggLoopStartSecond(), oggLoopInfo.getOggLoopSecondLength(), mMusic.isSupportOggLoop());
								}
								fmlPlayer.prepare();
							} else {
								saveFile.createNewFile();
								fmlPlayer.prepareAsync();
							}

							Bundle bundle = new Bundle();
							// Reports the cache path together with the track's position.
							bundle.putString(BundleParam.NET_LOCAL_PATH, saveFile.getAbsolutePath());
							bundle.putInt(BundleParam.POSITION, mPosition);
							sendToActivity(ReceiveAction.UPDATE_NET_LOCAL_PATH, bundle);

						} catch (IOException e) {
							e.printStackTrace();
							postOpenError(fmlPlayer);
						}
					}
				}
			};
			thread.start();
		}
	}

	private void pause() {
		// The timer stops first, so no progress broadcasts arrive while paused.
		stopTimerTask();
		
		if (fmlPlayer != null) {
			fmlPlayer.pause();
			sendToActivity(ReceiveAction.PAUSE, null);
		}
	}
	
	private void stop() {
		// Unlike pause, stop releases the player, so the next pauseOrContinue starts the list's
		// first track.
		stopTimerTask();
		
		if (fmlPlayer != null) {
			fmlPlayer.stop();
			fmlPlayer.release();
			fmlPlayer = null;
			sendToActivity(ReceiveAction.STOP, null);
		}
	}
	
	private void restart() {
		// Focus is requested and the timer restarted even when the player turns out not to be
		// paused; only the play call and the RESTART broadcast depend on that check.
		isNoFocus = false;
		manager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		startTimerTask();
		
		if (fmlPlayer != null && fmlPlayer.isPausing()) {
			fmlPlayer.play();
			sendToActivity(ReceiveAction.RESTART, null);
		}
	}

	private void seekTo(int progress) {
		if (fmlPlayer != null) {
			fmlPlayer.seekTo(progress);
		}
	}

	private void changeVolume(float volume) {
		if (fmlPlayer != null) {
			fmlPlayer.setVolume(volume);

			Bundle bundle = new Bundle();
			// The volume is reported as an integer percentage string; for example, 0.75 becomes
			// "75".
			bundle.putString(BundleParam.VOLUME, String.valueOf((int)(fmlPlayer.getVolume() * 100)));
			sendToActivity(ReceiveAction.CHANGE_VOLUME, bundle);
		}
	}

	private void startTimerTask() {
		// A TimerTask cannot be scheduled twice, so the old task is cancelled and a new one is
		// scheduled every 1000 ms, starting immediately, on a Timer that is created once.
		if (timer != null && timerTask != null) {
			try {
				timerTask.cancel();
			} catch (Exception e) {

			}
		}
		
		if(timer == null){
			timer = new Timer();
		}

		timerTask = new TimerTask() {

			@Override
			public void run() {
				try {
					if (fmlPlayer != null) {
						double cTime = fmlPlayer.getCurrentPosition();
						double aTime = fmlPlayer.getTotalTime();

						StringBuilder sb = new StringBuilder();
						// The cast applies before the division, so times are truncated to whole
						// seconds. For example, 125.7 gives 2:05, and a total of 3725 gives 62:05.
						int cMin = (int) cTime / 60, cSec = (int) cTime % 60;
						// Only the current seconds are clamped; a negative current time still
						// yields a non-positive minute.
						if(cSec < 0){
							cSec = 0;
						}
						int aMin = (int) aTime / 60, aSec = (int) aTime % 60;

						sb.append(cMin).append(":").append(cSec < 10 ? "0" + cSec : cSec).append("/");
						sb.append(aMin).append(":").append(aSec < 10 ? "0" + aSec : aSec);

						// Turns the buffer percentage into seconds; for example, 50 of a
						// 200-second track gives 100.
						int buf = (int) (fmlPlayer.getBufferPercentage() / 100f * aTime);

						// arg1 carries the current seconds, arg2 the buffered seconds and obj the
						// text, and the handler turns them into a PLAYING broadcast.
						mMainHandler.obtainMessage(HANDLER_MSG_UPDATE_PROGRESS, (int)cTime, buf, sb.toString()).sendToTarget();
					}
				} catch (Exception e) {

				}
			}
		};

		timer.schedule(timerTask, 0, 1 * 1000);
	}
	
	private void stopTimerTask() {
		// Cancels only the task and keeps the Timer for the next startTimerTask.
		if (timer != null && timerTask != null) {
			try {
				timerTask.cancel();
			} catch (Exception e) {

			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops progress updates and the Timer, frees player resources, gives up focus and the
		// button receiver, then leaves the foreground.
		stopTimerTask();
		// The Timer thread itself ends with the service.
		if (timer != null) {
			timer.cancel();
		}

		if (fmlPlayer != null) {
			fmlPlayer.release();
		}
		FmlPlayer.free();

		manager.abandonAudioFocus(focusChangeListener);
		manager.unregisterMediaButtonEventReceiver(mediaButtonReceiverName);

		stopForeground(true);
		
		super.onDestroy();
	}
	
	/**
	 * Built in init on the main thread, so its messages and delayed click runnable run there. A
	 * message is handled only while the weakly held application context is still reachable.
	 */
	private class MainHandler extends Handler {
		private final WeakReference<Context> mRef;
		
		public MainHandler(Context context){
			mRef = new WeakReference<Context>(context.getApplicationContext());
			init();
		}

		/**
		 * Counts headset presses within one click window; it is reset after each action.
		 */
		private int keyDownCount;
		private Runnable clickEvent;
		private void init() {
			// 按键次数：1 次暂停/继续，2 次下一首，3 次及以上上一首
			clickEvent = new Runnable() {

				@Override
				public void run() {
					// Runs 500 ms after the last press, so the count holds every press made in
					// that window.
					if (keyDownCount == 1) {
						pauseOrContinue();
					} else if (keyDownCount == 2) {
						goNext(false);
					} else if (keyDownCount >= 3) {
						goPrevious();
					}

					keyDownCount = 0;
				}
			};
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (mRef != null) {
				Context context = mRef.get();

				if (context != null) {
					switch (msg.what) {
					case MusicService.HANDLER_MSG_UPDATE_PROGRESS:
						Bundle bundle = new Bundle();
						bundle.putString(BundleParam.TIME, msg.obj.toString());
						bundle.putInt(BundleParam.PROGRESS, msg.arg1);
						bundle.putInt(BundleParam.SECONDARY_PROGRESS, msg.arg2);
						sendToActivity(ReceiveAction.PLAYING, bundle);
						break;

					case MusicService.HANDLER_MSG_MEDIA_BUTTON:
						Bundle data = msg.getData();
						int keyCode = data.getInt(ReceiveAction.KEY_CODE);
						// An EVENT_TIME value above 2000 counts as a long press, and next and
						// previous ignore it.
						boolean isLongPress = data.getLong(ReceiveAction.EVENT_TIME) > 2000L;

						switch (keyCode) {
						case KeyEvent.KEYCODE_HEADSETHOOK:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							// Each press cancels the pending action and restarts the 500 ms
							// window. For example, two presses 300 ms apart leave the count at 2,
							// and goNext runs 500 ms after the second press.
							removeCallbacks(clickEvent);

							keyDownCount++;
							postDelayed(clickEvent, 500);
							break;

						case KeyEvent.KEYCODE_MEDIA_NEXT:
							if (!isLongPress) {
								goNext(false);
							}

							break;

						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							if (!isLongPress) {
								goPrevious();
							}

							break;

						default:
							super.handleMessage(msg);
							break;
						}

						break;
						
					default:
						break;
					}
				}
			}
		}

	}
}
