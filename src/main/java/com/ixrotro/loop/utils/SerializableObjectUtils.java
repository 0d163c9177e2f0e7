/*
 * Stores small values as files named by key in the app's files directory, each file holding one
 * serialized object. The typed getters and putters all go through getSerializableObject and
 * putSerializableObject. These, like delObject, are synchronized on the class, so reads, writes
 * and deletes from threads of one process do not overlap.
 */
package com.ixrotro.loop.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps values under a key in the app's private storage, one file per key, written with Java
 * serialization as the .lmp files are. A missing or unreadable key reads as 0, null or false.
 */
public class SerializableObjectUtils {

	private static File getFile(Context context, String key) {
		// The key is used directly as a file name under getFilesDir, so it must be valid as one.
		return new File(context.getFilesDir(), key);
	}

	public static int getInt(Context context, String key) {
		Object value = getSerializableObject(context, key);
		// A value of another type reads as the default: a key written with putString reads as 0
		// here.
		return value instanceof Integer ? (Integer) value : 0;
	}

	public static void putInt(Context context, String key, int value) {
		putSerializableObject(context, key, value);
	}

	public static String getString(Context context, String key) {
		Object value = getSerializableObject(context, key);
		return value instanceof String ? (String) value : null;
	}

	public static void putString(Context context, String key, String value) {
		putSerializableObject(context, key, value);
	}

	public static boolean getBoolean(Context context, String key) {
		Object value = getSerializableObject(context, key);
		// Null, a missing key or a non-Boolean value all read as false.
		return value instanceof Boolean && (Boolean) value;
	}

	public static void putBoolean(Context context, String key, boolean value) {
		putSerializableObject(context, key, value);
	}

	public static synchronized Object getSerializableObject(Context context, String key) {
		File file = getFile(context, key);
		// A missing file returns null quietly; a damaged one logs a stack trace first.
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized void putSerializableObject(Context context, String key, Serializable object) {
		// Opening the stream empties any existing file. If writing then fails, the file may stay
		// unreadable, and the getters return their defaults.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(context, key)))) {
			out.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void delObject(Context context, String key) {
		// The result of delete is ignored, so deleting a missing key does nothing.
		getFile(context, key).delete();
	}
}
