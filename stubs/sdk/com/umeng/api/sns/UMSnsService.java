/*
 * Stand-in for the social sharing SDK, which is not served here. It has none of the SDK's own
 * screens: it hands the text on to the system's share chooser.
 */
package com.umeng.api.sns;

import android.app.Activity;
import android.content.Intent;

public class UMSnsService {
	/** extra is what the SDK would take beside the text; the stand-in has no use for it. */
	public static void share(Activity activity, String text, Object extra) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(send, null));
	}
}
