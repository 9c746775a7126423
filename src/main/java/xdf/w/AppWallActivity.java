/*
 * Fetches a list of apps with NetWork.NetWorkGetAppWall and shows each one's name and icon through
 * AppWallAdapter. Tapping a row opens that app's url in a viewer. mDatas holds the row maps in the
 * same order as mTask.datas, so one list position indexes both.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xdf.utility.NetWork;
import xdf.utility.Utils;

public class AppWallActivity extends Activity {
	ArrayList<Map<String, Object>> mDatas = new ArrayList<Map<String, Object>>();
	AppWallAdapter mAdapter;
	NetWork.NetWorkGetAppWall mTask;
	ProgressDialog mWaitingDialog;
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_appwall);
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppWallActivity.this.finish();
			}
		});	
	    // The non-cancelable dialog is dismissed in the finish listener whether or not the fetch
	    // succeeded.
	    mWaitingDialog = ProgressDialog.show(AppWallActivity.this, "", "请稍后...", true,false);
		ListView listView = (ListView) findViewById(R.id.appwalllist);
		mAdapter = new AppWallAdapter(this, mDatas,
				R.layout.more_appwallcell, new String[] { "name", "icon"},
				new int[] { R.id.textView_name, R.id.imageViewApp });
		
		listView.setAdapter(mAdapter);	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ACTION_VIEW lets the system pick an app that handles the url's scheme.
				Uri uri = Uri.parse(mTask.datas.get(position).url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));				
			}
		});
		
		mTask = new NetWork.NetWorkGetAppWall();
		mTask.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			
			@Override
			public void onFinished(NetWork.NewWorkTask task) {
				if (task.mCode == 1) {
					for(Utils.AppInfo appInfo:mTask.datas)
					{
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", appInfo.name);
						// The icon value goes to the adapter unchanged; turning it into an image
						// is left to AppWallAdapter.
						map.put("icon", appInfo.pic);
						mDatas.add(map);
					}
					mAdapter.notifyDataSetChanged();
				}
				mWaitingDialog.dismiss();
				mWaitingDialog = null;
			}
		});
		mTask.execute();
	}
}
