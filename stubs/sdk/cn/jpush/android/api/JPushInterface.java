/*
 * Stand-in for the push service's client SDK, which is not served here. It keeps this device's
 * id and the alias and tags the app sets; no push message ever arrives.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	private static final String PREFS = "push_stub";

	public static void init(Context context) {
		Log.i("JPushInterface", "push stand-in started, device " + getUdid(context));
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias)
				.putString("tags", tags == null ? "" : tags.toString()).commit();
	}

	/** This device's id: made once, then kept. */
	public static String getUdid(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = pref.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString("udid", udid).commit();
		}
		return udid;
	}
}
