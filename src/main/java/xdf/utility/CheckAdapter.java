/*
 * SimpleAdapter that binds the usual columns and then ticks each row's check box from the "check"
 * entry in that row's map.
 */
package xdf.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import xdf.w.R;

/** SimpleAdapter whose rows also show their "check" flag in R.id.checkBox. */
public class CheckAdapter extends SimpleAdapter {
	/**
	 * The same list handed to SimpleAdapter, kept so that getView can read each row's map.
	 */
	private final List<? extends Map<String, ?>> mData;

	public CheckAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The box is set on every call because rows are recycled, and a reused view would
		// otherwise keep the previous row's tick; a missing or non-Boolean "check" value counts as
		// unchecked.
		View view = super.getView(position, convertView, parent);
		((CheckBox) view.findViewById(R.id.checkBox))
				.setChecked(Boolean.TRUE.equals(mData.get(position).get("check")));
		return view;
	}
}
