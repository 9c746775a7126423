/*
 * Draws a view into a new ARGB bitmap of the view's current size.
 */
package xdf.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** A still image of a view as it is drawn now. */
public class ScreenShot {
	private final View mView;

	public ScreenShot(View view) {
		mView = view;
	}

	public Bitmap snap() {
		// createBitmap rejects a zero size, so a view that is not laid out yet gives a blank 1×1
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mView.getWidth()),
				Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(bitmap));
		return bitmap;
	}
}
