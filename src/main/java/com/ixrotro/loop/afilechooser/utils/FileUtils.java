package com.ixrotro.loop.afilechooser.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class FileUtils {

	/** The filter that the file chooser lists folders with. */
	public static final FileFilterBySuffixs mFileFileterBySuffixs = new FileFilterBySuffixs();

	/**
	 * Accepts every folder, and the files whose name ends in one of the suffixes given to
	 * acceptSuffixs; as elsewhere in the app, the suffix must match in case.
	 */
	public static class FileFilterBySuffixs implements FileFilter {
		private Pattern mPattern;

		/**
		 * @param suffixs
		 *            suffixes without the dot, separated by "|", for example "ogg|mp3"
		 */
		public void acceptSuffixs(String suffixs) {
			mPattern = Pattern.compile(".+\\.(" + suffixs + ")");
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}
			return mPattern != null && mPattern.matcher(file.getName()).matches();
		}
	}
}
