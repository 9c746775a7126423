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
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN
					|| (c < 128 && (Character.isLetterOrDigit(c) || c == '_'))) {
				kept.append(c);
			}
		}
		return kept.length() == end - start ? null : kept;
	}
}
