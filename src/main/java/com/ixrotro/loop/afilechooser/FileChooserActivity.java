/*
 * Lets the user browse external storage and pick one file. onCreate checks that storage is
 * mounted, builds a list adapter that draws each entry with an icon chosen by suffix, and opens
 * the storage root. showDir records the folder in mDir and refills the adapter. Taps and Back both
 * move through showDir, so mDir names the folder the list shows.
 */
package com.ixrotro.loop.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrotro.loop.R;
import com.ixrotro.loop.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists a folder of external storage through FileUtils.mFileFileterBySuffixs, folders first. A
 * tapped folder opens, Back goes up, and a tapped file is returned as the File extra "path" with
 * RESULT_OK. Back at the top cancels.
 */
public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String PATH = "path";

	private File mRoot;
	private File mDir;
	private TextView mPathText;
	private ArrayAdapter<File> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without mounted storage the activity finishes before any view is set, so the return is
		// needed: showDir would otherwise use a null mPathText.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.storage_removed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.activity_file_chooser);
		setTitle(R.string.select_files);
		mPathText = (TextView) findViewById(R.id.path_text);
		ListView list = (ListView) findViewById(R.id.content);
		list.setEmptyView(findViewById(android.R.id.empty));
		// ArrayAdapter would show File.toString(), the full path, so getView replaces the text
		// with the bare name and puts the icon on the left.
		mAdapter = new ArrayAdapter<File>(this, R.layout.file) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				File file = getItem(position);
				view.setText(file.getName());
				view.setCompoundDrawablesWithIntrinsicBounds(getIcon(file), 0, 0, 0);
				return view;
			}
		};
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		mRoot = Environment.getExternalStorageDirectory();
		showDir(mRoot);
	}

	/**
	 * Folders are checked first, so a folder named "x.ogg" still gets the folder icon. Suffixes
	 * match in case, and any other accepted file gets the music icon.
	 */
	private static int getIcon(File file) {
		String name = file.getName();
		if (file.isDirectory()) {
			return R.drawable.ic_folder;
		} else if (name.endsWith(".ogg")) {
			return R.drawable.ic_ogg;
		} else if (name.endsWith(".thxml")) {
			return R.drawable.ic_thxml;
		} else if (name.endsWith(".lmp")) {
			return R.drawable.ic_lmp;
		}
		return R.drawable.ic_music;
	}

	private void showDir(File dir) {
		mDir = dir;
		mPathText.setText(dir.getAbsolutePath());
		// If acceptSuffixs was never called, the filter passes only folders, so no file can be
		// picked.
		File[] files = dir.listFiles(FileUtils.mFileFileterBySuffixs);
		// listFiles gives null when the folder can't be read; an empty array lets the empty view
		// show instead.
		if (files == null) {
			files = new File[0];
		}
		// Folders sort before files, then names sort ignoring case: a folder "b" comes before a
		// file "A.ogg".
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		mAdapter.clear();
		mAdapter.addAll(files);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = mAdapter.getItem(position);
		if (file.isDirectory()) {
			showDir(file);
		} else {
			// File is Serializable, so it travels in the Intent as a Serializable extra under
			// PATH.
			setResult(RESULT_OK, new Intent().putExtra(PATH, file));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// At the root, the default Back ends the activity without a result, which the caller sees
		// as cancelled.
		if (mDir == null || mDir.equals(mRoot)) {
			super.onBackPressed();
		} else {
			showDir(mDir.getParentFile());
		}
	}
}
