/*
 * Home tab: both the search box and the voice icon open SearchActivity, the icon adding a flag to
 * start listening, while a NetWorkGetCount task started on creation fills in the question count
 * once it succeeds.
 */
package xdf.w;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import xdf.utility.NetWork;

/**
 * The first tab: how many questions there are, a search box that opens SearchActivity and a
 * voice icon that opens it listening at once.
 */
public class HomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		findViewById(R.id.box_input_shouye).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, SearchActivity.class));
			}
		});
		findViewById(R.id.icon_yuyin_shouye).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
				// The "show" extra is what tells SearchActivity to start listening.
				intent.putExtra("show", true);
				startActivity(intent);
			}
		});

		// Declared final so that the listener can read the task's result fields when it finishes.
		final NetWork.NetWorkGetCount task = new NetWork.NetWorkGetCount();
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			@Override
			public void onFinished(NetWork.NewWorkTask t) {
				// Only mCode 1 updates the label, so on failure the layout's own text stays; a
				// count of 42 reads "已有42个问题".
				if (task.mCode == 1)
					((TextView) findViewById(R.id.count)).setText("已有" + task.count + "个问题");
			}
		});
		// Runs on every creation of the activity, so recreating the screen asks for the count
		// again.
		task.execute();
	}
}
