/*
 * Shows a static about screen. Its back control closes the screen, and its usage-agreement entry
 * opens AboutwenbaActivity on top.
 */
package xdf.w;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_wen_ba);
		// Finishing returns to the activity beneath this one in the back stack.
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		findViewById(R.id.useage_agreement).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A plain explicit intent with no extras; this screen stays beneath the
						// new one.
						Intent intent = new Intent(AboutActivity.this,
								AboutwenbaActivity.class);
						startActivity(intent);
					}
				});
	}
}
