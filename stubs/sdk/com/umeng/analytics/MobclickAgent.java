/*
 * Stand-in for the analytics SDK, which is not served here: it only logs the session's start and
 * end, and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static void onResume(Context context) {
		Log.v("MobclickAgent", "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.v("MobclickAgent", "pause " + context.getClass().getSimpleName());
	}
}
