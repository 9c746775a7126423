/*
 * Base64 with NO_WRAP, which gives one line with no trailing newline so it fits in a request
 * field.
 */
package xdf.utility;

import android.util.Base64;

/** Base64 text, on one line, of the sign-in service's encrypted json. */
public class SSOBase64 {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
