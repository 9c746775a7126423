/*
 * An Android screen that only displays the recom layout resource.
 */
package xdf.w;

import android.app.Activity;
import android.os.Bundle;

public class RecommendActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Android throws SuperNotCalledException if this super call is skipped.
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.recom);
	}

}
