/*
 * SimpleAdapter whose image column holds a URL that is downloaded into the row, instead of a
 * resource id or a URI.
 */
package xdf.w;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import xdf.utility.ImageDownloadTask;

/** The app wall's rows: the image column holds a URL, which is downloaded into the row. */
public class AppWallAdapter extends SimpleAdapter {
	public AppWallAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// SimpleAdapter calls this for string values bound to an ImageView; here the value is
		// treated as a URL for ImageDownloadTask rather than being parsed locally.
		ImageDownloadTask.LoadImage(value, v);
	}
}
