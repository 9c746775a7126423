/*
 * ArrayAdapter of strings that asks a listener, row by row, whether that row is selected, and
 * paints selected rows blue with white text.
 */
package xdf.utility;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** One text row a string; the listener says which row is chosen, and that row is highlighted. */
public class SideViewArrayAdapter extends ArrayAdapter<String> {
	public interface IsSelectedListener {
		/**
		 * Called once for every row that is drawn, so it should answer quickly.
		 */
		boolean isSelectedListener(SideViewArrayAdapter adapter, int pos);
	}

	private IsSelectedListener mIsSelectedListener;

	public SideViewArrayAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}

	public void setIsSelectedListener(IsSelectedListener l) {
		mIsSelectedListener = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast needs the row layout's root to be a TextView, which ArrayAdapter itself expects
		// when given no field id.
		TextView view = (TextView) super.getView(position, convertView, parent);
		// With no listener set, no row is selected.
		boolean selected = mIsSelectedListener != null
				&& mIsSelectedListener.isSelectedListener(this, position);
		// Both the colours and the selected state are set on every call, because a recycled row
		// would otherwise keep the previous row's blue background.
		view.setSelected(selected);
		view.setBackgroundColor(selected ? Color.parseColor("#2a6fb0") : Color.TRANSPARENT);
		view.setTextColor(selected ? Color.WHITE : Color.parseColor("#333333"));
		return view;
	}
}
