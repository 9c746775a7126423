/*
 * Starts the app the way the launcher does and waits until the home tab's count field has text. It
 * then walks the visible view tree, printing every non-empty text, and draws the whole window into
 * a PNG file.
 */
package xdf.w;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test of the suite: the README's start command. It starts the app as the launcher does,
 * against the stand-in server, prints the texts on the screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {
	@Test
	public void start() throws Exception {
		XdfwActivity activity = launch();
		TextView count = (TextView) activity.getCurrentActivity().findViewById(R.id.count);
		// The count field fills only after the home data loads, so its text marks a finished home
		// screen.
		waitFor("the home tab", () -> count.getText().length() > 0);
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ", tab "
				+ activity.getTabHost().getCurrentTabTag() + ":");
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The buildDir system property picks the folder, and target is used when it is unset.
		File png = new File(System.getProperty("buildDir", "target"), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A view that is not shown returns before its children are visited, so nothing under a
		// hidden view is printed.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
