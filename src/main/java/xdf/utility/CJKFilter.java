/*
 * Input filter that removes every typed or pasted character except CJK ideographs and ASCII
 * letters, digits and underscores.
 */
package xdf.utility;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets through CJK ideographs, letters, digits and '_' only: what a nickname may hold. */
public class CJKFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
			int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
			// The c < 128 test limits letters and digits to ASCII, so accented or full-width ones
			// are dropped even though isLetterOrDigit accepts them.
			if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| (c < 128 && (Character.isLetterOrDigit(c) || c == '_'))) {
				kept.append(c);
			}
		}
		// Null tells the field to keep the input as typed; otherwise the shorter text replaces it,
		// so "小明 abc_1!" becomes "小明abc_1".
		return kept.length() == end - start ? null : kept;
	}
}
