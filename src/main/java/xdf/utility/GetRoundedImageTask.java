/*
 * Loads a URL image on a background thread into an ImageView, rounds its corners, and keeps
 * decoded bitmaps in one static LRU cache shared by all tasks. LoadImage creates the cache on
 * first use, tags the view with the URL, and starts a task. doInBackground takes the bitmap from
 * the cache or the network, caches fresh downloads, and builds the rounded copy. onPostExecute
 * applies it only while the view's tag still equals the URL, so a reused list view is not
 * overwritten by an older request.
 */
package xdf.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GetRoundedImageTask extends AsyncTask<Object, Object, Object> {
	public ImageView	view;
	public String		url;
	public int			width;
	Bitmap				rounded;
	static LruCache<String,Bitmap> mMemoryCache = null;

	public int sleep = 0;

	/**
	 * w of zero rounds with a radius of half the bitmap width; otherwise w is a radius in view
	 * pixels, scaled to bitmap pixels later.
	 */
	public static void LoadImage(String url, ImageView v, int w)
	{
		if (mMemoryCache == null) {
			// Maximum memory available to this VM, in kilobytes.
		    final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
	
		    // Use 1/16th of the available memory for this memory cache.
		    final int cacheSize = memClass / 16;
	
		    // sizeOf counts each bitmap in kilobytes, so 64 MB max memory gives a 4096 KB cache.
		    mMemoryCache = new LruCache<String,Bitmap>(cacheSize) {
		    	@Override
		    	protected int sizeOf(String key, Bitmap bitmap) {
		    		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		    	}
		    };
		}
		GetRoundedImageTask task = new GetRoundedImageTask();
		
		if (mMemoryCache.get(url) == null) {
			//没有缓存时清空图片并立即加载
			v.setImageBitmap(null);
			task.sleep = 0;
		}
		else {
			//有缓存时延迟300毫秒再加载
			task.sleep = 300;
		}

		// Plain (unkeyed) tag, checked in onPostExecute; ImageDownloadTask uses a keyed tag, so
		// the two do not overwrite each other.
		v.setTag(url);
		task.url  = url;
		task.view = v;
		task.width=w;
		task.execute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		if (sleep != 0) {
			try {
				Thread.sleep(sleep);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Log.i("Url",url);
		Log.i("Avater width",view.getWidth() + "");
		Bitmap bmp = mMemoryCache.get(url);
		if (bmp == null) {
			InputStream inputStream = Utils.GetUrlStream(url);
			if (inputStream != null) {
				bmp = BitmapFactory.decodeStream(inputStream);
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bmp != null) {
					// Only successful decodes are cached, so a failed URL is fetched again next
					// time.
					mMemoryCache.put(url,bmp);
				}
			}
		}
			
		if (bmp != null) {
			if (width == 0) {
				rounded = Utils.getRoundedBitmap(bmp, bmp.getWidth() / 2);
			}
			else {
				int cornerRadius;
				if (view.getWidth() != 0) {
					int twidth = bmp.getWidth();
					// 按控件与图片的宽度比例换算圆角半径
					cornerRadius = width * twidth/view.getWidth();
					rounded = Utils.getRoundedBitmap(bmp, cornerRadius);
				} else {
					// A view not yet laid out reports width 0, so the bitmap is shown unrounded.
					rounded = bmp;
				}
			}
		}
        return null;
    }
	
	

	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		if (view.getTag().equals(url) && rounded != null)
		{
			view.setImageBitmap(rounded);
		}
	};

}
