/*
 * SimpleAdapter whose text columns colour every match of the public text field in the highlight
 * colour; with no text set, rows bind as plain SimpleAdapter rows.
 */
package xdf.utility;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import xdf.w.R;

/** SimpleAdapter that shows every occurrence of text, the searched words, highlighted. */
public class ColorSimpleAdapter extends SimpleAdapter {
	/**
	 * The caller sets this before the list redraws; null or empty turns highlighting off.
	 */
	public String text;
	private final int mHighlight;

	public ColorSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mHighlight = context.getResources().getColor(R.color.highlight);
	}

	@Override
	public void setViewText(TextView v, String value) {
		// The empty check also keeps the loop below from running forever, because a zero-length
		// match at index 0 would never advance.
		if (text == null || text.length() == 0 || value == null) {
			super.setViewText(v, value);
			return;
		}
		SpannableString span = new SpannableString(value);
		// Each search starts after the previous match, so matches never overlap: "aa" in "aaaa"
		// colours 0–2 and 2–4.
		for (int at = value.indexOf(text); at >= 0; at = value.indexOf(text, at + text.length())) {
			// Each match gets a new span object, because setting the same object a second time
			// would move the span instead of adding another.
			span.setSpan(new ForegroundColorSpan(mHighlight), at, at + text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		v.setText(span);
	}
}
