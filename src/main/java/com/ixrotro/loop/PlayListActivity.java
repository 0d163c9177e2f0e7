/*
 * Displays and edits the music playlist and drives a separately running MusicService through its
 * static do* helpers, taking the service's state back as broadcasts in PlayReceiver. onCreate sets
 * up the window, registers the receiver, starts the service, wires the views, and ends by asking
 * for GET_INFO. The INFO reply fills playList and runs loadList, which merges the list stored
 * under "list", refreshes OGG loop info in the background and adds a default track once. Edits
 * follow one sequence: change playList, notify the adapter, saveList, then
 * MusicService.doUpdateList. Playlists are exported and imported as serialized .lmp files, and
 * tracks can be converted to OGG with FFmpegKit.
 */
package com.ixrotro.loop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ixrotro.loop.adapter.MusicAdapter;
import com.ixrotro.loop.afilechooser.FileChooserActivity;
import com.ixrotro.loop.afilechooser.utils.FileUtils;
import com.ixrotro.loop.broadcast.BundleParam;
import com.ixrotro.loop.broadcast.ReceiveAction;
import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.entity.OggLoopInfo;
import com.ixrotro.loop.listener.OnChangeLoopInfoListener;
import com.ixrotro.loop.listener.OnChangeNameListener;
import com.ixrotro.loop.listener.OnSaveListListener;
import com.ixrotro.loop.service.MusicService;
import com.ixrotro.loop.service.PlayAction;
import com.ixrotro.loop.ui.BDListView;
import com.ixrotro.loop.ui.BorderEditView;
import com.ixrotro.loop.ui.RepeatingImageButton;
import com.ixrotro.loop.ui.SkinCheckedTextView;
import com.ixrotro.loop.ui.SkinToggleButton;
import com.ixrotro.loop.utils.DialogUtils;
import com.ixrotro.loop.utils.FFmpegKit;
import com.ixrotro.loop.utils.SerializableObjectUtils;
import com.ixrotro.loop.utils.ThxmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the shared click handler for addOnline, unlimit, limit, openfile, start and next. It
 * is also the seek-bar listener, and the check listener that keeps the unlimited and limited loop
 * options mutually exclusive.
 */
public class PlayListActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SkinCheckedTextView.OnCheckListener {
	private PlayReceiver mReceiver;
	private Context mContext;
	/**
	 * Request code for the file chooser; onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int REQUEST_CHOOSER = 100;
	/**
	 * DEFAULT_PATH builds the one-time default entry in addDefaultFile. DEFAULT_ONLINE_PATH is
	 * placed in the URL field on first open when no list entry has that path, and addOnline marks
	 * a track with exactly this path through setNetworkDefault.
	 */
	public static final String DEFAULT_PATH = "http://cdn.example/loop/default/music/276281064.ogg", DEFAULT_ONLINE_PATH = "http://files.example/data2/music/552162605.mp3";
	private TextView tvLoopCount, name, addOnline, tv_progress;
	private ImageButton openFile, start, next;
	private TextView focusView, playMode, playListNameTitle;
	private BorderEditView loopCount, url;
	private SkinCheckedTextView unlimitLoop, limitLoop;
	private LinearLayout unlimit, limit, playListNameLayout;
	private RelativeLayout exit, clear, save, about;
	private ProgressDialog loadingDialog, transformDialog;
	private SkinToggleButton oggLoopSwitch;
	private LinearLayout loopZone;
	/**
	 * Shared list behind the adapter, saved under "list" and pushed to the service after each
	 * edit. It is null until the INFO broadcast or a lazy creation in the list methods sets it,
	 * and INFO replaces the object wholesale.
	 */
	private ArrayList<Music> playList;
	private BDListView mListView;
	private SeekBar sb_progress;

	private MusicAdapter mAdapter;
	/**
	 * Index of the track last started from a click, or the one reported by INFO; the START
	 * broadcast uses it to pick the entry whose loop info failed.
	 */
	private int position;
	private String playListName;
	/**
	 * Loop count sent to the service: -1 for unlimited, 0 when the loop switch is off, otherwise
	 * the number from the limited field.
	 */
	private int oggLoopCount = -1;

	/**
	 * isFirstOpen lets the URL field be prefilled once per activity instance. isExit is raised by
	 * the exit dialogs so that onPause stops sending the URL to a service that is being stopped.
	 */
	private boolean isFirstOpen = true, isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_list);
		// Asks for the legacy menu key through reflection. Below API 22 it adds the flag value
		// read from FLAG_NEEDS_MENU_KEY; from API 22 it calls the hidden Window.setNeedsMenuKey
		// with NEEDS_MENU_SET_TRUE. The four caught reflective failures are only logged, so the
		// activity continues without the menu key.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
			} else {
				Method m = Window.class.getDeclaredMethod("setNeedsMenuKey", Integer.TYPE);
				m.setAccessible(true);
				m.invoke(getWindow(), WindowManager.LayoutParams.class.getField("NEEDS_MENU_SET_TRUE").getInt(null));
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// mContext is set first because init starts the service through it. init must run before
		// loadView, because GET_INFO is answered by broadcasts that reach only an already
		// registered receiver. loadView in turn needs the views that initView looks up.
		mContext = this;
		init();
		initView();
		loadView();
	}

	private void init() {
		mReceiver = new PlayReceiver();
		// Each action handled in PlayReceiver must be added here, or its broadcasts never arrive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ReceiveAction.SHOW_DIALOG);
		intentFilter.addAction(ReceiveAction.PREPARED);
		intentFilter.addAction(ReceiveAction.START);
		intentFilter.addAction(ReceiveAction.PLAYING);
		intentFilter.addAction(ReceiveAction.PAUSE);
		intentFilter.addAction(ReceiveAction.STOP);
		intentFilter.addAction(ReceiveAction.RESTART);
		intentFilter.addAction(ReceiveAction.COMPLETION);
		intentFilter.addAction(ReceiveAction.DOWNLOADED);
		intentFilter.addAction(ReceiveAction.CHANGE_VOLUME);
		intentFilter.addAction(ReceiveAction.INFO);
		intentFilter.addAction(ReceiveAction.UPDATE_NET_LOCAL_PATH);
		intentFilter.addAction(ReceiveAction.ERROR);
		registerReceiver(mReceiver, intentFilter);
		// The service is started with the application context so it outlives this activity; within
		// this class it is stopped only by the two exit confirmations.
		Intent intent = new Intent(mContext.getApplicationContext(), MusicService.class);
		mContext.startService(intent);
	}

	/**
	 * Reads the mode stored under "mode" and shows its icon. isByClick adds a toast, so the
	 * startup call stays silent.
	 */
	private void setPlayModeText(boolean isByClick) {
		int nowMode = SerializableObjectUtils.getInt(mContext, "mode");
		int resId;
		// Each mode after the list mode has its own icon and toast text. The list mode and any
		// other stored value take the default.
		String text;
		switch (nowMode) {
		case MusicService.PLAY_MODE_LIST_LOOP:
			resId = R.drawable.bt_list_button_roundplay_press;
			text = "顺序循环";
			break;
		case MusicService.PLAY_MODE_SINGLE:
			resId = R.drawable.bt_list_order_normal;
			text = "单曲播放";
			break;
		case MusicService.PLAY_MODE_SINGLE_LOOP:
			resId = R.drawable.bt_list_roundsingle_press;
			text = "单曲循环";
			break;
		case MusicService.PLAY_MODE_RANDOM:
			resId = R.drawable.bt_list_random_press;
			text = "随机播放";
			// Runs whenever random mode is the one displayed, including the silent call from
			// initView.
			MusicService.doAction(getApplicationContext(), PlayAction.CLEAR_PLAYED_INDEX);
			break;
		default:
			resId = R.drawable.bt_list_order_press;
			text = "顺序播放";
			break;
		}
		playMode.setBackgroundResource(resId);
		if (isByClick) {
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		}
	}

	private void initView() {
		oggLoopSwitch = (SkinToggleButton) findViewById(R.id.oggLoopSwitch);
		loopZone = (LinearLayout) findViewById(R.id.loopZone);
		unlimit = (LinearLayout) findViewById(R.id.unlimit);
		limit = (LinearLayout) findViewById(R.id.limit);
		unlimitLoop = (SkinCheckedTextView) findViewById(R.id.unlimitLoop);
		limitLoop = (SkinCheckedTextView) findViewById(R.id.limitLoop);
		tvLoopCount = (TextView) findViewById(R.id.tvLoopCount);
		loopCount = (BorderEditView) findViewById(R.id.loopCount);
		playListNameLayout = (LinearLayout) findViewById(R.id.listNameLayout);
		playListNameTitle = (TextView) findViewById(R.id.listName);
		// Needs playListNameLayout and playListNameTitle, which are looked up just above.
		setPlayListNameTitle();
		playMode = (TextView) findViewById(R.id.playMode);
		playMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nowMode = SerializableObjectUtils.getInt(mContext, "mode");
				// Advances to the next mode and wraps: when the increment passes PLAY_MODE_RANDOM
				// the mode becomes PLAY_MODE_LIST, so repeated clicks cycle through every mode.
				nowMode = ++nowMode > MusicService.PLAY_MODE_RANDOM ? MusicService.PLAY_MODE_LIST : nowMode;
				SerializableObjectUtils.putInt(mContext, "mode", nowMode);
				setPlayModeText(true);
			}
		});
		setPlayModeText(false);
		exit = (RelativeLayout) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PlayListActivity.this).setTitle("退出应用").setMessage("将完全关闭千千循环，确认退出吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set before finish so that the onPause which follows skips the URL
						// update.
						isExit = true;
						stopService(new Intent(getApplicationContext(), MusicService.class));
						PlayListActivity.this.finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});
		clear = (RelativeLayout) findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playList != null && playList.size() > 0) {
					new AlertDialog.Builder(PlayListActivity.this).setTitle("清空提示").setMessage("清空播放列表后将丢失当前播放列表中所有数据，建议先行保存当前列表，确认清空吗？").setPositiveButton("清空", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The stored list name is removed first. The list is then cleared in
							// place, so the adapter keeps the same object, and the empty list is
							// stored and pushed to the service.
							savePlayListName(null);
							playList.clear();
							mAdapter.notifyDataSetChanged();
							saveList();
							MusicService.doUpdateList(getApplicationContext(), playList);
							Toast.makeText(mContext, "已清空当前播放列表", Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else {
					Toast.makeText(mContext, "当前播放列表为空，无需清空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		about = (RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlayListActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		save = (RelativeLayout) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playList != null && playList.size() != 0) {
					// The current title text is offered as the default name. onSave returns true
					// only when the file is written directly; on the overwrite path it returns
					// false and dismisses saveDialog itself after the user confirms.
					DialogUtils.getSaveDialog(mContext, playListNameTitle.getText().toString(), new OnSaveListListener() {
						@Override
						public boolean onSave(final String name, final Dialog saveDialog) {
							boolean isSaveSuccess = false;
							if (!Music.isValidFileName(name)) {
								Toast.makeText(mContext, "名称为空或不合法", Toast.LENGTH_SHORT).show();
							} else {
								// mkdir creates only the last directory level, so the external
								// storage root must already exist.
								String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "LoopMusicPlayer/";
								final File file = new File(path);
								if (!file.exists())
									file.mkdir();
								// ".lmp" is also one of the suffixes openFile lets the user pick,
								// and onActivityResult recognizes it for import.
								final File lmpFile = new File(path, name + ".lmp");
								if (lmpFile.exists()) {
									new AlertDialog.Builder(PlayListActivity.this).setTitle("覆盖提示").setMessage("已存在同名文件，要覆盖吗？").setPositiveButton("覆盖", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The old file is deleted so savePlayList starts from
											// a fresh file. The write runs in the background and
											// shows its own toast, while the list name is saved at
											// once whatever the write's outcome.
											lmpFile.delete();
											savePlayList(lmpFile);
											savePlayListName(name);
											try {
												// Any failure while dismissing is only logged.
												saveDialog.dismiss();
											} catch (Throwable e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
								} else {
									savePlayList(lmpFile);
									savePlayListName(name);
									isSaveSuccess = true;
								}
							}
							return isSaveSuccess;
						}
					});
				} else {
					Toast.makeText(mContext, "当前播放列表为空，无法保存", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 初始化播放列表
		mListView = (BDListView) findViewById(R.id.song_list);
		mAdapter = new MusicAdapter(mContext);
		mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (mAdapter != null) {
					// Focus moves to focusView here and in most handlers, which takes it away from
					// the text fields.
					focusView.requestFocus();
					focusView.requestFocusFromTouch();
					if (position >= 0 && position < mAdapter.getCount()) {
						Music music = mAdapter.getItem(position);
						// Rows the adapter reports as unplayable only produce a toast. For
						// playable rows the index is kept in position and the track is started by
						// its type, and each play method checks only that the path is non-empty
						// before calling doStart.
						boolean canPlay = mAdapter.isCanPlay(position);
						if (canPlay) {
							PlayListActivity.this.position = position;
							switch (music.getMusicType()) {
							case LOCAL:
								playLocalFile(music, position);
								break;
							case ASSETS:
								playAssetFile(music, position);
								break;
							case NET:
								playOnlineUrl(music, position);
								break;
							default:
								break;
							}
						} else {
							Toast.makeText(mContext, "未找到媒体文件", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		mAdapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
				List<String> tempMenuItems = new ArrayList<String>();
				tempMenuItems.add("设置名称");
				tempMenuItems.add("从播放列表删除");
				// Menu labels are both displayed and matched by string in the click handler below,
				// so each label here must equal the one compared there.
				final boolean isCanConvert = playList.get(position).isCanConvert();
				// Called with a forced refresh, so the list is saved and pushed even for non-OGG
				// tracks. For an OGG track without custom loop info this happens after a
				// background loop-info lookup, and OGG tracks with custom info are left alone.
				checkLoopForUpdate(playList.get(position), true);
				// Conversion is offered when the track can be converted; otherwise loop editing is
				// offered for OGG files, and other tracks get neither.
				if (isCanConvert) {
					tempMenuItems.add("转换为OGG格式");
				} else if (playList.get(position).isOggFile()) {
					tempMenuItems.add("修改循环信息");
				}
				// Moves depend on position: the first row gets only down, the last only up, middle
				// rows both, and a one-entry list neither. With three rows, position 1 gets both.
				if (playList.size() > 1) {
					if (position == 0) {
						tempMenuItems.add("向下移动");
					} else if (position == playList.size() - 1) {
						tempMenuItems.add("向上移动");
					} else {
						tempMenuItems.add("向上移动");
						tempMenuItems.add("向下移动");
					}
				}
				final String[] menuItems = new String[tempMenuItems.size()];
				for (int i = 0; i < tempMenuItems.size(); i++) {
					menuItems[i] = tempMenuItems.get(i);
				}
				builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("操作").setItems(menuItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (menuItems[which].equals("设置名称")) {
							final MusicAdapter.ViewHolder holder = (MusicAdapter.ViewHolder) view.getTag();
							if (holder != null) {
								holder.showChangeCustomNameDialog(new OnChangeNameListener() {
									@Override
									public void onChangeName(String name, boolean isCustomName) {
										// Choosing the non-custom name clears the custom name. An
										// invalid custom name is replaced by null with a toast, so
										// it also clears any previous custom name.
										if (!isCustomName) {
											playList.get(position).setCustomName(null);
										} else {
											if (!Music.isValidFileName(name)) {
												name = null;
												Toast.makeText(mContext, "自定义名称为空或不合法，设置失败", Toast.LENGTH_SHORT).show();
											}
											playList.get(position).setCustomName(name);
										}
										mAdapter.notifyDataSetChanged();
										saveList();
										MusicService.doUpdateList(getApplicationContext(), playList);
									}
								});
							}
						} else if (menuItems[which].equals("从播放列表删除")) {
							new AlertDialog.Builder(PlayListActivity.this).setTitle("删除提示").setMessage("删除后将丢失所有自定义信息（包括自定义名称和自定义循环信息），确认删除吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Removal finds the entry by equals rather than by this row
									// index.
									removeMusicFromList(playList.get(position));
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
						} else if (menuItems[which].equals("修改循环信息")) {
							final MusicAdapter.ViewHolder holder = (MusicAdapter.ViewHolder) view.getTag();
							if (holder != null) {
								holder.showChangeLoopInfoDialog(new OnChangeLoopInfoListener() {
									@Override
									public void onChangeLoopInfo(Music music) {
										// Copies the edited values into the list entry in place
										// before the list is saved and pushed.
										playList.get(position).set(music, true);
										mAdapter.notifyDataSetChanged();
										saveList();
										MusicService.doUpdateList(getApplicationContext(), playList);
									}
								});
							}
						} else if (menuItems[which].equals("向上移动")) {
							upMusic(playList.get(position));
						} else if (menuItems[which].equals("向下移动")) {
							downMusic(playList.get(position));
						} else if (menuItems[which].equals("转换为OGG格式")) {
							execFFmpegBinary(playList.get(position));
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});
		mListView.setAdapter(mAdapter);

		// 初始化组件
		url = (BorderEditView) findViewById(R.id.url);
		addOnline = (TextView) findViewById(R.id.addOnline);
		openFile = (ImageButton) findViewById(R.id.openfile);
		start = (ImageButton) findViewById(R.id.start);
		next = (RepeatingImageButton) findViewById(R.id.next);
		focusView = (TextView) findViewById(R.id.focusView);
		name = (TextView) findViewById(R.id.name);
		tv_progress = (TextView) findViewById(R.id.progress_text);
		sb_progress = (SeekBar) findViewById(R.id.progress_seekbar);
	}

	/**
	 * Serializes playList with ObjectOutputStream on a background thread, then toasts the file
	 * name, or the failure message when any exception was raised. The stream written here is what
	 * the .lmp import reads back, so every class reachable from the list must pass isPlayListClass
	 * for the file to be importable.
	 */
	private void savePlayList(final File file) {
		new AsyncTask<File, Void, String>() {
			@Override
			protected String doInBackground(File... params) {
				String fileName = null;
				try {
					// createNewFile does nothing when the file exists; the FileOutputStream then
					// truncates it.
					params[0].createNewFile();
					ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(params[0]));
					try {
						oos.writeObject(playList);
					} finally {
						// Closing in finally releases the file even when writeObject throws; the
						// exception still reaches the outer catch, which leaves fileName null.
						oos.close();
					}
					fileName = params[0].getName();
				} catch (Exception e) {}
				return fileName;
			}

			@Override
			protected void onPostExecute(String fileName) {
				if (fileName != null) {
					Toast.makeText(mContext, "已保存当前播放列表至LoopMusicPlayer文件夹下，文件名：" + fileName, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "未知错误，保存播放列表失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(file);
	}

	/**
	 * Asks for confirmation, then converts the track's audio to OGG Vorbis in a new file, and
	 * repoints the entry at that file once it appears.
	 */
	private void execFFmpegBinary(final Music music) {
		if (music == null) {
			Toast.makeText(mContext, "未找到媒体文件", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle("转换提示").setMessage("转换将根据文件大小确定耗时，至少需要1-3分钟左右且过程无法中断（停止播放后进行转换可加快转换速度），确认继续转换吗？").setPositiveButton("转换", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final boolean isNetMusic;
				if (music.getMusicType() == Music.MusicType.NET) {
					isNetMusic = true;
				} else {
					isNetMusic = false;
				}
				String path;
				// NET tracks are converted from their locally cached copy and other tracks from
				// their path. An empty path or a missing file ends with a toast and no conversion.
				if (isNetMusic)
					path = music.getOnlineLocalPath();
				else
					path = music.getPath();
				if (TextUtils.isEmpty(path)) {
					Toast.makeText(mContext, "未找到媒体文件", Toast.LENGTH_SHORT).show();
					return;
				}
				File file = new File(path);
				if (!file.exists()) {
					Toast.makeText(mContext, "未找到媒体文件", Toast.LENGTH_SHORT).show();
				} else {
					final String newPath = Music.transformOggFilePath(path);
					// Uses six threads, drops any video stream, and encodes Vorbis audio with two
					// channels at quality 3; -strict -2 lets ffmpeg use its experimental Vorbis
					// encoder.
					String ffmpegCommand = "ffmpeg -threads 6 -i path -strict -2 -vn -acodec vorbis -ac 2 -aq 3 newPath";
					String[] command = ffmpegCommand.split(" ");

					// Substitute the placeholders after splitting so paths containing spaces stay one argument
					for (int i = 0; i < command.length; i++) {
						if (command[i].equals("path")) {
							command[i] = path;
						} else if (command[i].equals("newPath")) {
							command[i] = newPath;
						}
					}
					// onStart shows a progress dialog that cannot be cancelled; progress reports
					// are ignored.
					FFmpegKit.execute(command, new FFmpegKit.KitInterface() {
						@Override
						public void onStart() {
							showTransformDialog();
						}

						@Override
						public void onProgress(int progress) {

						}

						@Override
						public void onEnd(int result) {
							dismissTransformDialog();
							// Success is judged only by whether the output file exists, and the
							// result code is not consulted. On success the entry is repointed, to
							// its online local path for NET music or to its path otherwise, and
							// loop info is re-read with a forced refresh, so the new path is saved
							// and sent to the service even when no loop info is found.
							if (new File(newPath).exists()) {
								if (isNetMusic) {
									music.setOnlineLocalPath(newPath);
									music.updateFileName();
								} else {
									music.setPath(newPath);
									music.updateFileName();
								}
								checkLoopForUpdate(music, true);
								Toast.makeText(mContext, "转换成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "转换失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	private void loadView() {
		// Turning looping on selects unlimited and sends -1 as enabled; turning it off sends 0 as
		// disabled. The branch below overrides the visibility set first, so the off state ends
		// INVISIBLE rather than GONE.
		oggLoopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				focusView.requestFocus();
				focusView.requestFocusFromTouch();
				loopZone.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (isChecked) {
					unlimitLoop.setChecked(true);
					loopZone.setVisibility(View.VISIBLE);
					oggLoopCount = -1;
					MusicService.doUpdateLoopCount(getApplicationContext(), true, oggLoopCount);
				} else {
					loopZone.setVisibility(View.INVISIBLE);
					oggLoopCount = 0;
					MusicService.doUpdateLoopCount(getApplicationContext(), false, oggLoopCount);
				}
			}
		});
		loopCount.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) {
				// Input is used only while the limited field is visible and non-empty. Text that
				// fails to parse is ignored and the last sent count stays. Example: "05" sends 5,
				// and "0" sends 0 with looping enabled.
				String string = loopCount.getText().toString().trim();
				if (loopCount.getVisibility() != View.VISIBLE || TextUtils.isEmpty(string)) {
					return;
				}
				try {
					int count = Integer.parseInt(string);
					oggLoopCount = count;
					MusicService.doUpdateLoopCount(getApplicationContext(), true, oggLoopCount);
				} catch (NumberFormatException e) {
					return;
				}
			}
		});
		unlimit.setOnClickListener(this);
		unlimitLoop.setOnCheckListener(this);
		limit.setOnClickListener(this);
		limitLoop.setOnCheckListener(this);
		addOnline.setOnClickListener(this);
		openFile.setOnClickListener(this);
		start.setOnClickListener(this);
		next.setOnClickListener(this);
		sb_progress.setOnSeekBarChangeListener(this);
		// Requests the service's state; the INFO case of PlayReceiver handles that reply.
		MusicService.doAction(getApplicationContext(), PlayAction.GET_INFO);
	}

	/**
	 * Appends music unless an equal entry exists, and returns true only when it appended. On a
	 * match the existing entry takes the new values through set, whose second argument is true
	 * only when that entry's loop info is not custom, so the matched entry's loop info must be
	 * non-null. Only the append path refreshes the adapter, saves and pushes the list, so callers
	 * that update entries refresh on their own.
	 */
	public boolean addMusicToList(Music music) {
		if (playList == null)
			playList = new ArrayList<Music>();
		boolean addFlag = true;
		for (int i = 0; i < playList.size(); i++) {
			Music m = playList.get(i);
			if (music.equals(m)) {
				if (!m.getOggLoopInfo().isCustomInfo()) {
					playList.get(i).set(music, true);
				} else {
					playList.get(i).set(music, false);
				}
				addFlag = false;
				break;
			}
		}
		if (addFlag) {
			playList.add(music);
			mAdapter.setItems(playList);
			mAdapter.notifyDataSetChanged();
			saveList();
			MusicService.doUpdateList(getApplicationContext(), playList);
		}
		return addFlag;
	}

	public void upMusic(Music music) {
		if (playList == null)
			playList = new ArrayList<Music>();
		// m is reset to null after each mismatch, so a null m after the loop means the track is
		// not in the list.
		Music m = null;
		int index = 0;
		for (int i = 0; i < playList.size(); i++) {
			m = playList.get(i);
			if (music.equals(m)) {
				index = i;
				break;
			} else {
				m = null;
			}
		}
		if (m == null)
			return;
		// Example: in [A, B, C], moving C up finds index 2, removes C and inserts it at 1, giving
		// [A, C, B]. An entry at index 0 stays put.
		if (index - 1 >= 0) {
			playList.remove(m);
			playList.add(index - 1, m);

			mAdapter.setItems(playList);
			mAdapter.notifyDataSetChanged();
			saveList();
			MusicService.doUpdateList(getApplicationContext(), playList);
		}
	}

	public void downMusic(Music music) {
		if (playList == null)
			playList = new ArrayList<Music>();
		Music m = null;
		int index = 0;
		for (int i = 0; i < playList.size(); i++) {
			m = playList.get(i);
			if (music.equals(m)) {
				index = i;
				break;
			} else {
				m = null;
			}
		}
		if (m == null)
			return;
		// Example: in [A, B, C], moving A down finds index 0, removes A to give [B, C] and inserts
		// it at 1, giving [B, A, C]. The last entry stays put, and this path also requests
		// GET_INFO.
		if (index + 1 <= playList.size() - 1) {
			playList.remove(m);
			playList.add(index + 1, m);

			mAdapter.setItems(playList);
			mAdapter.notifyDataSetChanged();
			saveList();
			MusicService.doUpdateList(getApplicationContext(), playList);
			MusicService.doAction(getApplicationContext(), PlayAction.GET_INFO);
		}
	}

	public void removeMusicFromList(Music music) {
		if (playList == null)
			playList = new ArrayList<Music>();
		Music m = null;
		for (int i = 0; i < playList.size(); i++) {
			m = playList.get(i);
			if (music.equals(m)) {
				break;
			} else {
				m = null;
			}
		}
		// Removes the first entry equal to music; when none is found nothing is saved or pushed.
		if (m != null) {
			playList.remove(m);
			mAdapter.setItems(playList);
			mAdapter.notifyDataSetChanged();
			saveList();
			MusicService.doUpdateList(getApplicationContext(), playList);
			MusicService.doAction(getApplicationContext(), PlayAction.GET_INFO);
		}
	}

	public void saveList() {
		// A null list leaves the stored copy as it is; an emptied list is stored as empty.
		if (playList != null) {
			SerializableObjectUtils.putSerializableObject(mContext, "list", playList);
		}
	}

	/**
	 * Returns whether any path in the current or the stored list equals urlString, decided before
	 * any merge or background work. Stored entries are merged through addMusicToList, and loop
	 * info of OGG entries without custom info is re-read in the background. addDefaultFile runs
	 * after that work ends, or at once when nothing is stored.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadList(final String urlString) {
		boolean isWriteUrl = false;
		ArrayList<Music> loadList = (ArrayList<Music>) SerializableObjectUtils.getSerializableObject(mContext, "list");
		if (playList != null) {
			for (Music music : playList) {
				if (music.getPath() != null && music.getPath().equals(urlString)) {
					isWriteUrl = true;
				}
			}
		}
		if (!isWriteUrl && loadList != null) {
			for (Music music : loadList) {
				if (music.getPath() != null && music.getPath().equals(urlString)) {
					isWriteUrl = true;
				}
			}
		}
		if (loadList != null) {
			for (Music music : loadList) {
				addMusicToList(music);
			}
			new AsyncTask<ArrayList<Music>, Void, ArrayList<Music>>() {
				@Override
				protected ArrayList<Music> doInBackground(ArrayList<Music>... params) {
					ArrayList<Music> newLoadList = new ArrayList<Music>();
					for (Music music : params[0]) {
						// The returned value is not used; the same Music object is passed on
						// either way.
						if (music.isOggFile() && !music.getOggLoopInfo().isCustomInfo()) {
							ThxmlParser.getLoopInfo(music);
							newLoadList.add(music);
						} else {
							newLoadList.add(music);
						}
					}
					return newLoadList;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(ArrayList<Music> newLoadList) {
					if (newLoadList != null) {
						for (int i = 0; i < newLoadList.size(); i++) {
							// The stored list is read again for each entry, so an entry that left
							// storage while the background work ran is not added back.
							ArrayList<Music> loadList = (ArrayList<Music>) SerializableObjectUtils.getSerializableObject(mContext, "list");
							Music music = newLoadList.get(i);
							for (Music m : loadList) {
								if (music.equals(m)) {
									addMusicToList(music);
									music.isCanConvert();
									break;
								}
							}
						}
						mAdapter.notifyDataSetChanged();
						saveList();
						MusicService.doUpdateList(getApplicationContext(), playList);
					}
					addDefaultFile();
				}
			}.execute(loadList);
		} else {
			addDefaultFile();
		}
		return isWriteUrl;
	}

	@SuppressWarnings("deprecation")
	private void addDefaultFile() {
		// 添加默认文件
		if (!SerializableObjectUtils.getBoolean(this, "old")) {
			SerializableObjectUtils.putBoolean(this, "old", true);

			boolean addFlag = true;
			Music defaultMusic = new Music(getName(PlayListActivity.DEFAULT_PATH), Music.MusicType.NET, PlayListActivity.DEFAULT_PATH, false, null);
			defaultMusic.setName("Tie a Link of ARCUS!");
			defaultMusic.setDefault();
			if (playList != null) {
				for (Music music : playList) {
					if (music.equals(defaultMusic)) {
						addFlag = false;
						break;
					}
				}
			}

			if (addFlag) {
				new AsyncTask<Music, Void, Music>() {
					@Override
					protected Music doInBackground(Music... params) {
						// For an OGG default, the Music returned by checkLoopForNotLocal is the
						// one that is then added.
						params[0].isCanConvert();
						if (params[0].isOggFile()) {
							params[0] = ThxmlParser.checkLoopForNotLocal(params[0]);
						}
						return params[0];
					}

					@Override
					protected void onPostExecute(Music music) {
						addMusicToList(music);
					}
				}.execute(defaultMusic);
			}
		}
	}

	@Override
	public void onClick(View v) {
		focusView.requestFocus();
		focusView.requestFocusFromTouch();
		switch (v.getId()) {
		case R.id.addOnline:
			String path = url.getText().toString().trim();
			String name = getName(path);
			if (!TextUtils.isEmpty(name) && (path.contains("http://") || path.contains("https://"))) {
				Music music = new Music(name, Music.MusicType.NET, path, false, null);
				if (path.equals(PlayListActivity.DEFAULT_ONLINE_PATH))
					music.setNetworkDefault();
				music.isCanConvert();
				checkLoopForAdd(music);
			}
			url.setText("");
			break;
		case R.id.unlimit:
			// Acts only when the option is not already checked. The limited option restarts at a
			// count of 1 whatever the field shows.
			if (!unlimitLoop.isChecked()) {
				unlimitLoop.setChecked(true);
				{
					oggLoopCount = -1;
					MusicService.doUpdateLoopCount(getApplicationContext(), true, oggLoopCount);
				}
			}
			break;
		case R.id.limit:
			if (!limitLoop.isChecked()) {
				limitLoop.setChecked(true);
				{
					oggLoopCount = 1;
					MusicService.doUpdateLoopCount(getApplicationContext(), true, oggLoopCount);
				}
			}
			break;
		case R.id.openfile:
			openFile();
			break;
		case R.id.start:
			// 播放或暂停
			pauseOrRestart();
			break;
		case R.id.next:
			// 播放下一首歌
			goNext();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the last match of a non-slash run ending in a supported suffix, compared
	 * case-sensitively, or null. Example: "/d/song.mp3.bak" gives "song.mp3" through backtracking,
	 * and "/d/A.MP3" gives null.
	 */
	private String getFileName(String path) {
		String fileName = null;
		String suffixes = "ogg|mp1|mp2|mp3|wav";
		Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
		Matcher mMc = mPat.matcher(path);
		while (mMc.find()) {
			fileName = mMc.group();
		}
		return fileName;
	}

	private String getLmpFileName(String path) {
		String fileName = null;
		String suffixes = "lmp";
		Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
		Matcher mMc = mPat.matcher(path);
		while (mMc.find()) {
			fileName = mMc.group();
		}
		return fileName;
	}

	/**
	 * Strips the final extension, so "song.mp3" gives "song"; returns null when getFileName finds
	 * nothing.
	 */
	private String getName(String path) {
		String name = null;
		String fileName = getFileName(path);
		if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
			name = fileName.substring(0, fileName.lastIndexOf("."));
		}
		return name;
	}

	private String getLmpName(String path) {
		String name = null;
		String fileName = getLmpFileName(path);
		if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
			name = fileName.substring(0, fileName.lastIndexOf("."));
		}
		return name;
	}

	/**
	 * Tests for a match anywhere in the path, so the suffix need not end it.
	 */
	private boolean isThxmlFile(String path) {
		String suffixes = "thxml";
		Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
		Matcher mMc = mPat.matcher(path);
		return mMc.find();
	}

	private boolean isLmpFile(String path) {
		String suffixes = "lmp";
		Pattern mPat = Pattern.compile("[^/]+[\\.](" + suffixes + ")");
		Matcher mMc = mPat.matcher(path);
		return mMc.find();
	}

	private void playLocalFile(Music music, int position) {
		String path = music.getPath();
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(this, "未找到本地文件", Toast.LENGTH_SHORT).show();
		} else {
			MusicService.doStart(getApplicationContext(), music, position);
		}
	}

	private void playAssetFile(Music music, int position) {
		String path = music.getPath();
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(this, "未找到Assets文件", Toast.LENGTH_SHORT).show();
		} else {
			MusicService.doStart(getApplicationContext(), music, position);
		}
	}

	private void playOnlineUrl(Music music, int position) {
		String path = music.getPath();
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(this, "未找到URL", Toast.LENGTH_SHORT).show();
		} else {
			MusicService.doStart(getApplicationContext(), music, position);
		}
	}

	private void stop() {
		MusicService.doAction(getApplicationContext(), PlayAction.STOP);
	}

	private void pauseOrRestart() {
		MusicService.doAction(getApplicationContext(), PlayAction.PAUSE_OR_CONTINUE);
	}

	private void seekTo(int progress) {
		MusicService.doSeekTo(getApplicationContext(), progress);
	}

	private void changeVolume(float volume) {
		MusicService.doChangeVolume(getApplicationContext(), volume);
	}

	private void stopTimer() {
		MusicService.doAction(getApplicationContext(), PlayAction.STOP_TIMER);
	}

	private void goNext() {
		MusicService.doAction(getApplicationContext(), PlayAction.NEXT);
	}

	private void openFile() {
		// Sets the accepted suffixes on a static filter shared through FileUtils before the
		// chooser starts. The list must cover every suffix onActivityResult handles.
		FileUtils.mFileFileterBySuffixs.acceptSuffixs("ogg|mp1|mp2|mp3|wav|thxml|lmp");
		Intent intent = new Intent(this, FileChooserActivity.class);
		startActivityForResult(intent, REQUEST_CHOOSER);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHOOSER && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// Audio suffixes are tested first through getName, so "a.mp3.lmp" is added as the
				// audio track "a" rather than imported as a playlist.
				File file = (File) data.getSerializableExtra(FileChooserActivity.PATH);
				final String path = file.getAbsolutePath();
				String name = getName(path);
				if (!TextUtils.isEmpty(name)) {
					Music music = new Music(name, Music.MusicType.LOCAL, path, false, null);
					music.isCanConvert();
					checkLoopForAdd(music);
				} else if (isThxmlFile(path)) {
					new AsyncTask<String, Void, ArrayList<Music>>() {
						@Override
						protected ArrayList<Music> doInBackground(String... params) {
							return ThxmlParser.getList(params[0]);
						}

						@Override
						protected void onPostExecute(ArrayList<Music> musics) {
							// The toasts report how many entries were appended, that entries were
							// only updated, or that no file matched. A null result means the thxml
							// file could not be parsed.
							if (musics != null) {
								int addCount = 0;
								for (Music music : musics) {
									if (addMusicToList(music)) {
										addCount++;
									}
								}
								if (addCount != 0)
									Toast.makeText(mContext, "匹配到的" + addCount + "个曲目已加入播放列表，曲目与循环信息已更新至相应曲目", Toast.LENGTH_SHORT).show();
								else if (musics.size() != 0)
									Toast.makeText(mContext, "曲目与循环信息已更新至播放列表相应曲目", Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(mContext, "未匹配到存在的音乐文件", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "thxml文件格式错误", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute(path);
				} else if (isLmpFile(path)) {
					new AsyncTask<String, Void, ArrayList<Music>>() {
						@Override
						protected ArrayList<Music> doInBackground(String... params) {
							ArrayList<Music> musics = null;
							try {
								File file = new File(params[0]);
								// resolveClass consults isPlayListClass before any class is
								// loaded. A rejected class, a read error or a failed cast all end
								// in the catch, which leaves musics null.
								ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) {
									@Override
									protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
										if (!isPlayListClass(desc.getName())) {
											throw new InvalidClassException(desc.getName());
										}
										return super.resolveClass(desc);
									}
								};
								try {
									musics = (ArrayList<Music>) ois.readObject();
								} finally {
									ois.close();
								}
							} catch (Exception e) {}
							return musics;
						}

						@Override
						protected void onPostExecute(final ArrayList<Music> musics) {
							if (musics == null || musics.size() == 0) {
								Toast.makeText(mContext, "lmp文件格式错误或未从中查找到曲目信息", Toast.LENGTH_SHORT).show();
							} else {
								// Importing replaces the current list, so a non-empty list needs
								// confirmation first. The list name is taken from the .lmp file
								// name, so "party.lmp" becomes "party".
								if (playList != null && playList.size() > 0) {
									new AlertDialog.Builder(PlayListActivity.this).setTitle("导入提示").setMessage("导入播放列表后将丢失当前播放列表中所有数据，建议先行保存当前列表，确认导入吗？").setPositiveButton("导入", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											importLmpFile(musics);
											savePlayListName(getLmpName(path));
											Toast.makeText(mContext, "已清空当前播放列表并导入" + musics.size() + "个曲目", Toast.LENGTH_SHORT).show();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
								} else {
									importLmpFile(musics);
									savePlayListName(getLmpName(path));
									Toast.makeText(mContext, "已导入" + musics.size() + "个曲目", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}.execute(path);
				}
			}
		}
	}

	/**
	 * java.lang.Enum and java.lang.Number appear because superclass descriptors are resolved too:
	 * an Integer value brings Number, and an enum constant brings Enum.
	 */
	private static final String[] PLAY_LIST_CLASSES = { "java.util.ArrayList", "java.lang.String", "java.lang.Enum", "java.lang.Number", "java.lang.Boolean", "java.lang.Character", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double" };

	/**
	 * Allowlist applied while reading an imported .lmp file. Every class descriptor in the stream
	 * passes through resolveClass, including superclass descriptors, so any name rejected here
	 * makes readObject throw InvalidClassException. That exception is swallowed, musics stays
	 * null, and the user sees the format-error toast. Accepted names are classes and arrays under
	 * com.ixrotro.loop.entity, one-dimensional primitive arrays, and the exact JDK names in
	 * PLAY_LIST_CLASSES.
	 */
	private static boolean isPlayListClass(String className) {
		// Names starting with "[L" are descriptors of object arrays, here arrays of entity
		// classes.
		if (className.startsWith("com.ixrotro.loop.entity.") || className.startsWith("[Lcom.ixrotro.loop.entity.")) {
			return true;
		}
		// A two-character name starting with '[' is a one-dimensional primitive array, so "[B"
		// (byte[]) passes. "[[B" has three characters, so it falls through to the list check,
		// where it fails.
		if (className.length() == 2 && className.charAt(0) == '[') {
			return "ZBCSIJFD".indexOf(className.charAt(1)) >= 0;
		}
		for (String allowed : PLAY_LIST_CLASSES) {
			if (allowed.equals(className)) {
				return true;
			}
		}
		return false;
	}

	private void setPlayListNameTitle() {
		playListName = SerializableObjectUtils.getString(mContext, "listName");
		// When no name is stored the row is hidden, but the fallback title is still set, because
		// the save dialog reads this text as its default name.
		if (!TextUtils.isEmpty(playListName)) {
			playListNameLayout.setVisibility(View.VISIBLE);
			playListNameTitle.setText(playListName);
		} else {
			playListNameLayout.setVisibility(View.GONE);
			playListNameTitle.setText("临时列表");
		}
	}

	private void savePlayListName(String playListName) {
		// An empty or null name deletes the key; the title row is refreshed in either case.
		if (!TextUtils.isEmpty(playListName)) {
			SerializableObjectUtils.putString(mContext, "listName", playListName);
		} else {
			SerializableObjectUtils.delObject(mContext, "listName");
		}
		setPlayListNameTitle();
	}

	private void importLmpFile(ArrayList<Music> musics) {
		if (playList == null)
			playList = new ArrayList<Music>();
		// Replaces the contents in place. setItems is called only when the adapter reports no
		// rows; otherwise only a notify follows.
		playList.clear();
		playList.addAll(musics);
		if (mAdapter.getCount() == 0) {
			mAdapter.setItems(playList);
		}
		mAdapter.notifyDataSetChanged();
		saveList();
		MusicService.doUpdateList(getApplicationContext(), playList);
	}

	/**
	 * For an OGG track without custom loop info, re-reads loop info in the background. It then
	 * refreshes, saves and pushes the list when info was found or isMustRefresh is set. OGG tracks
	 * with custom info are left unchanged even when forced, and other tracks refresh only when
	 * forced.
	 */
	private void checkLoopForUpdate(final Music music, final boolean isMustRefresh) {
		if (music.isOggFile()) {
			if (music.getOggLoopInfo() == null || !music.getOggLoopInfo().isCustomInfo()) {
				new AsyncTask<Music, Void, OggLoopInfo>() {
					@Override
					protected OggLoopInfo doInBackground(Music... params) {
						return ThxmlParser.getLoopInfo(music);
					}

					@Override
					protected void onPostExecute(OggLoopInfo oggLoopInfo) {
						if (oggLoopInfo != null || isMustRefresh) {
							mAdapter.notifyDataSetChanged();
							saveList();
							MusicService.doUpdateList(getApplicationContext(), playList);
						}
					}
				}.execute(music);
			}
		} else {
			if (isMustRefresh) {
				mAdapter.notifyDataSetChanged();
				saveList();
				MusicService.doUpdateList(getApplicationContext(), playList);
			}
		}
	}

	/**
	 * OGG tracks get loop info before being added, through the not-local lookup for ASSETS and NET
	 * and the local lookup for LOCAL; other tracks are added at once.
	 */
	private void checkLoopForAdd(final Music music) {
		if (music.isOggFile()) {
			new AsyncTask<Music, Void, Music>() {
				@Override
				protected Music doInBackground(Music... params) {
					if (music.getMusicType() == Music.MusicType.ASSETS || music.getMusicType() == Music.MusicType.NET)
						return ThxmlParser.checkLoopForNotLocal(params[0]);
					else if (music.getMusicType() == Music.MusicType.LOCAL)
						return ThxmlParser.checkLoopForLocal(params[0]);
					else
						return null;
				}

				@Override
				protected void onPostExecute(Music music) {
					addMusicToList(music);
				}
			}.execute(music);
		} else {
			addMusicToList(music);
		}
	}

	private void showLoadingDialog() {
		// Dismisses any earlier dialog first, so only one is held in the field.
		dismissLoadingDialog();
		loadingDialog = ProgressDialog.show(this, null, "正在缓冲", false, false);
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	private void showTransformDialog() {
		dismissTransformDialog();
		transformDialog = ProgressDialog.show(this, null, "正在转换，请耐心等待……", false, false);
	}

	private void dismissTransformDialog() {
		if (transformDialog != null)
			transformDialog.dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek. setProgress calls from the PLAYING broadcast arrive with fromUser
		// false and are skipped.
		if (fromUser) {
			focusView.requestFocus();
			focusView.requestFocusFromTouch();
			switch (seekBar.getId()) {
			case R.id.progress_seekbar:
				seekTo(progress);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onChecked(SkinCheckedTextView textView) {
		// Keeps the two options exclusive. Unlimited resets the field to "1" and shows the label
		// in its place; limited shows the field and focuses it.
		switch (textView.getId()) {
		case R.id.unlimitLoop:
			limitLoop.setChecked(false);
			loopCount.setText("1");
			loopCount.setVisibility(View.GONE);
			tvLoopCount.setVisibility(View.VISIBLE);
			break;
		case R.id.limitLoop:
			unlimitLoop.setChecked(false);
			tvLoopCount.setVisibility(View.GONE);
			loopCount.setVisibility(View.VISIBLE);
			loopCount.requestFocus();
			loopCount.requestFocusFromTouch();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// The URL field text is pushed to the service, and the INFO handler fills the field from
		// the URL the service reports. This is skipped when exiting.
		if (!isExit) {
			String stringUrl = url.getText().toString();
			if (stringUrl != null) {
				MusicService.doUpdateUrl(getApplicationContext(), stringUrl);
			}
		}
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in init.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 are matched in onOptionsItemSelected.
		menu.add(0, 2, 1, "关于").setIcon(R.drawable.loop);
		menu.add(0, 3, 2, "退出").setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case 3:
			new AlertDialog.Builder(this).setTitle("退出应用").setMessage("将完全关闭千千循环，确认退出吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isExit = true;
					stopService(new Intent(getApplicationContext(), MusicService.class));
					PlayListActivity.this.finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves the task to the background instead of finishing, so the activity and the
		// service keep running. If that fails, the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return moveTaskToBack(false) || super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Requested on every resume so the screen resyncs with the service.
		MusicService.doAction(getApplicationContext(), PlayAction.GET_INFO);
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * Updates this activity's views directly from service broadcasts; the filter built in init
	 * decides which actions arrive.
	 */
	public class PlayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (TextUtils.isEmpty(action)) {
					return;
				}
				Bundle bundle = intent.getExtras();
				switch (action) {
				case ReceiveAction.SHOW_DIALOG:
					showLoadingDialog();
					break;
				case ReceiveAction.PREPARED:
					dismissLoadingDialog();
					break;
				case ReceiveAction.START:
					start.setImageDrawable(getResources().getDrawable(R.drawable.bt_minibar_pause_normal));
					if (bundle != null) {
						name.setText(bundle.getString(BundleParam.MUSIC_NAME));
						// The seek bar's maximum comes from SECONDARY_PROGRESS here and in INFO,
						// while STOP, COMPLETION and ERROR reset it to 0.
						sb_progress.setMax(bundle.getInt(BundleParam.SECONDARY_PROGRESS));
						boolean isError = bundle.getBoolean(BundleParam.ERROR_LOOP_INFO);
						// When the service reports bad loop info, the entry at position is reset
						// through setFileName with false, then the list is saved and pushed.
						if (isError) {
							playList.get(position).setFileName(playList.get(position).getFileName(), false);
							mAdapter.notifyDataSetChanged();
							saveList();
							MusicService.doUpdateList(getApplicationContext(), playList);
						}
					}
					break;
				case ReceiveAction.PLAYING:
					if (bundle != null) {
						tv_progress.setText(bundle.getString(BundleParam.TIME));
						sb_progress.setProgress(bundle.getInt(BundleParam.PROGRESS));
						sb_progress.setSecondaryProgress(bundle.getInt(BundleParam.SECONDARY_PROGRESS));
					}
					break;
				case ReceiveAction.PAUSE:
					start.setImageDrawable(getResources().getDrawable(R.drawable.bt_minibar_play_normal));
					break;
				case ReceiveAction.STOP:
					start.setImageDrawable(getResources().getDrawable(R.drawable.bt_minibar_play_normal));
					tv_progress.setText("00:00");
					sb_progress.setMax(0);
					break;
				case ReceiveAction.RESTART:
					start.setImageDrawable(getResources().getDrawable(R.drawable.bt_minibar_pause_normal));
					break;
				case ReceiveAction.COMPLETION:
					start.setImageDrawable(getResources().getDrawable(R.drawable.bt_minibar_play_normal));
					tv_progress.setText("00:00");
					sb_progress.setMax(0);
					dismissLoadingDialog();
					break;
				case ReceiveAction.INFO:
					if (bundle != null) {
						// The service's list replaces playList wholesale. loadList then merges
						// the stored list into it.
						playList = bundle.getParcelableArrayList(BundleParam.PLAY_LIST);
						position = bundle.getInt(BundleParam.POSITION);
						if (playList != null) {
							mAdapter.setItems(playList);
							mAdapter.notifyDataSetChanged();
						}
						String urlString = DEFAULT_ONLINE_PATH;
						// The default online URL goes into the field only on first open and when
						// no entry has that path. A non-null URL from the bundle then overwrites
						// the field.
						if (!loadList(urlString)) {
							if (isFirstOpen) {
								isFirstOpen = false;
								url.setText(urlString);
							}
						}
						start.setImageDrawable(bundle.getBoolean(BundleParam.IS_PLAYING) ? getResources().getDrawable(R.drawable.bt_minibar_pause_normal) : getResources().getDrawable(R.drawable.bt_minibar_play_normal));
						boolean isLoop = bundle.getBoolean(BundleParam.IS_LOOP);
						// setChecked runs the switch listener from loadView when the state
						// changes, and that listener sends its own count. The checks below then
						// restore the options from the bundle's count, where -1 means unlimited.
						oggLoopSwitch.setChecked(isLoop);
						loopZone.setVisibility(isLoop ? View.VISIBLE : View.GONE);
						if (isLoop) {
							int oggLoopCount = bundle.getInt(BundleParam.LOOP_COUNT);
							if (oggLoopCount == -1) {
								unlimitLoop.setChecked(true);
							} else {
								limitLoop.setChecked(true);
								loopCount.setText(String.valueOf(oggLoopCount));
							}
							PlayListActivity.this.oggLoopCount = oggLoopCount;
						}
						urlString = bundle.getString(BundleParam.URL);
						if (urlString != null) {
							url.setText(urlString);
						}
						String musicName = bundle.getString(BundleParam.MUSIC_NAME);
						if (!TextUtils.isEmpty(musicName)) {
							name.setText(musicName);
						}
						int max = bundle.getInt(BundleParam.SECONDARY_PROGRESS);
						sb_progress.setMax(max);
					}
					break;
				case ReceiveAction.DOWNLOADED:
					break;
				case ReceiveAction.CHANGE_VOLUME:
					break;
				case ReceiveAction.UPDATE_NET_LOCAL_PATH:
					if (bundle != null) {
						String netLocalPath = bundle.getString(BundleParam.NET_LOCAL_PATH);
						int position = bundle.getInt(BundleParam.POSITION);
						// Applies only to an existing NET entry at the reported index. Its cached
						// local path and file name are updated, then a forced loop check saves and
						// pushes the list.
						if (position >= 0 && position < playList.size() && playList.get(position) != null && playList.get(position).getMusicType() == Music.MusicType.NET) {
							playList.get(position).isCanConvert();
							playList.get(position).setOnlineLocalPath(netLocalPath);
							playList.get(position).updateFileName();
							checkLoopForUpdate(playList.get(position), true);
						}
					}
					break;
				case ReceiveAction.ERROR:
					start.setImageDrawable(getResources().getDrawable(R.drawable.bt_minibar_play_normal));
					tv_progress.setText("00:00");
					sb_progress.setMax(0);
					dismissLoadingDialog();
					break;
				default:
					break;
				}
			}
		}
	}
}
