/*
 * Screen that shows the usage agreement layout and closes when its left button is tapped.
 */
package xdf.w;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** The usage agreement, opened from AboutActivity; the left button closes it. */
public class AboutwenbaActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutwenba);
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
