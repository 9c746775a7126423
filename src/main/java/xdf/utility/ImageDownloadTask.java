/*
 * Downloads an image, decodes it downsampled, caches it by URL in a static map, and shows it in an
 * ImageView. LoadImage tags the view under tag_image_download, shows a cached bitmap at once, and
 * otherwise clears the view and starts a task. The task decodes the bytes twice: first for bounds
 * only to get the sample factor, then for the real bitmap. onPostExecute sets the result only if
 * the view's tag still holds the same URL.
 */
package xdf.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import xdf.w.R;

/**
 * The static cache is an unbounded, synchronized HashMap. Bitmaps stay in it until ClearCacheImage is called.
 */
public class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap>{

	private static Map<String, Bitmap> sm_bitmaps=null;
	private ImageView imageView=null;
	private String url;
    
	public static void ClearCacheImage()
	{
		if (ImageDownloadTask.sm_bitmaps != null)
		{
			ImageDownloadTask.sm_bitmaps.clear();
		}
	}
	
	public static void LoadImage(String url, ImageView v)
	{
		// Set before any return so a later-finishing task for an older URL fails the tag check.
		v.setTag(R.string.tag_image_download, url);
		if (ImageDownloadTask.sm_bitmaps == null) 
		{
			// Tasks store into it from their own threads while the UI thread reads and clears it.
			ImageDownloadTask.sm_bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		}
		
		if (ImageDownloadTask.sm_bitmaps.containsKey(url))
		{
			v.setImageBitmap(ImageDownloadTask.sm_bitmaps.get(url));
		}
		else
		{
			// Clears the old image so a reused view does not show another row's picture while
			// loading.
			v.setImageBitmap(null);
			new ImageDownloadTask().execute(url, v);
		}
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		url = (String) params[0];
		imageView = (ImageView) params[1];
		
		//读取图片
		byte[] bytes = Utils.GetUrlByte(url);

		InputStream inputStream = new ByteArrayInputStream(bytes);
		//使用inSampleSize表明图片缩放比例
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills the option's size fields and returns
		// no bitmap.
		BitmapFactory.decodeStream(inputStream, null, options);
		// The returned factor is applied in the second decode below.
		int inSampleSize = Utils.calculateInSampleSize(options, 500);
		
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A fresh stream over the same bytes, because the bounds pass has consumed the first one.
		InputStream inputStream2 = new ByteArrayInputStream(bytes);
		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		Bitmap bmp = BitmapFactory.decodeStream(inputStream2, null, options);
		try {
			inputStream2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bmp != null) {
			// Null decodes are not cached, so the next LoadImage for that URL tries again.
			ImageDownloadTask.sm_bitmaps.put(url, bmp);
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result still clears the image when the tag matches.
		if (imageView != null && url.equals(imageView.getTag(R.string.tag_image_download)))
			imageView.setImageBitmap(result);
	}

}
