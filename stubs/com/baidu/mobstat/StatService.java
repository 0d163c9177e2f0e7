/*
 * Stand-in for the analytics service's client library, which can't be had here. It keeps the
 * calls that the screens make and records nothing: no data leaves the app.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
