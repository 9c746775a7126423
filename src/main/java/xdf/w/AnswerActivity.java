/*
 * Lists questions from the server ten at a time and opens QuestionActivity for a tapped row.
 * RequestData is the one entry point for loads: it starts a NetWork.RequestAskTask with the
 * current row count as offset and the enabled categories. The field task stays non-null until the
 * finish listener clears it, which keeps loads from overlapping. Refresh and the side menu's hide
 * callback clear the rows and start again at offset zero. Scrolling to the footer fetches the next
 * page until a short page marks the end.
 */
package xdf.w;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import xdf.utility.NetWork;
import xdf.utility.SideMenuView;
import xdf.utility.Utils;

public class AnswerActivity extends Activity{
	private Button	refreshButton;
	/**
	 * listAsk holds the display maps bound to the adapter, and mAsks holds the matching Ask
	 * objects; both are appended together, so one row position indexes both.
	 */
	private ArrayList<Map<String, Object>> listAsk = new ArrayList<Map<String, Object>>();
	private ArrayList<Utils.Ask> mAsks = new ArrayList<Utils.Ask>();
	private ListView listView;
	private SimpleAdapter adapter;
	private View mLoadingView;	
	/**
	 * Set once a page returns fewer than ten items; while it is true, scrolling requests nothing
	 * more.
	 */
	private Boolean mAppToEnd = false;
	/**
	 * Non-null only during the first load and reloads, not during scroll loads, so the finish
	 * listener uses it to decide whether to jump back to the top.
	 */
	private ProgressDialog mWaitingDialog;
	NetWork.RequestAskTask task;		
	/**
	 * One flag per entry of Utils.categories, matched by index; RequestData sends only the
	 * categories whose flag is true.
	 */
	private ArrayList<Boolean>	categories = new ArrayList<Boolean>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer);

		// 初始化分类状态
		for(int i=0;i<Utils.categories.size();i++){
			categories.add(true);
		}
		
		refreshButton = (Button)findViewById(R.id.left);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAppToEnd = false;
				mLoadingView.setVisibility(View.INVISIBLE);
				listAsk.clear();
				mAsks.clear();
				// A page still in flight belongs to the old offset.
				if(task != null) task.cancel(false);
				task = null;
	  			// Showing the dialog here also makes the finished load scroll the list back to row
	  			// 0.
	  			mWaitingDialog = ProgressDialog.show(AnswerActivity.this, "", "加载中...", true,false);
	  			RequestData();		
			}
		});
		
//关注部分		
		Button attention = (Button)findViewById(R.id.right);
		attention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				XdfwActivity.smActivity.sideMenuView.setOnHideListener(new SideMenuView.OnHideListener() {
					
					@Override
					public void onHideListener() {
						mAppToEnd = false;
						mLoadingView.setVisibility(View.INVISIBLE);
						listAsk.clear();
						mAsks.clear();
						// A page still in flight belongs to the old offset and categories.
						if(task != null) task.cancel(false);
						task = null;
			  			mWaitingDialog = ProgressDialog.show(AnswerActivity.this, "", "加载中...", true,false);
			  			RequestData();		
					}
				});
                
                            // The same categories list object is passed in, so any change made to
                            // it before the hide callback fires decides the reload's filter.
                            XdfwActivity.smActivity.Click(categories);
             }
           });			
		
//列表
		listView = (ListView) findViewById(R.id.questionsList);
		adapter = new SimpleAdapter(this, listAsk,
				R.layout.listitem_for_answer, new String[] { "mTitle",
						"mAnswerCount", "mTime", "name" }, new int[] {
						R.id.title, R.id.count, R.id.time, R.id.name });
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoadingView = inflater.inflate(R.layout.loadingappitem, null);
		// The footer counts in listView.getAdapter() and takes the last position; with 10
		// questions the count is 11 and the footer sits at position 10.
		listView.addFooterView(mLoadingView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(task == null)
				{
					// Loads the next page only when scrolling is idle and the footer is the last
					// visible row, e.g. last visible 10 equals count 11 minus 1.
					if((mAppToEnd == false)&&(listView.getLastVisiblePosition() == (listView.getAdapter().getCount()-1))
							&&(scrollState==SCROLL_STATE_IDLE)){
						RequestData();
					}
				}				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the loading footer has no question behind it
				if(position >= mAsks.size())
				{
					return;
				}
				Intent intent = new Intent(AnswerActivity.this, QuestionActivity.class);
				intent.putExtra("id", mAsks.get(position).mID);
				startActivity(intent);
			}
		});
		
		mLoadingView.setVisibility(View.INVISIBLE);
  		mWaitingDialog = ProgressDialog.show(AnswerActivity.this, "", "加载中...", true,false);
		RequestData();
	}
	
	private void RequestData()
	{
		
		if(task == null)
		{
			task = new NetWork.RequestAskTask();
			task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
				
				@Override
				public void onFinished(NetWork.NewWorkTask finishedTask) {
					if(AnswerActivity.this.task.mCode == 1)
					{
						//加载完毕
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						for(Utils.Ask ask:AnswerActivity.this.task.asks)
						{
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("mTitle", ask.mTitle);
							// Date reads mTime as milliseconds since the epoch.
							map.put("mTime", sdf.format(new Date(ask.mTime)));
							map.put("mAnswerCount", ""+ask.mAnswerCount);
							map.put("name", ask.mAskPerson);
							listAsk.add(map);
							mAsks.add(ask);
						}
						adapter.notifyDataSetChanged();
						// A page shorter than the requested ten means nothing more remains; a full
						// page keeps the footer visible so another scroll can load more.
						if(AnswerActivity.this.task.asks.size()<10)
						{
							mAppToEnd = true;
							mLoadingView.setVisibility(View.INVISIBLE);
						}
						else
						{
							mLoadingView.setVisibility(View.VISIBLE);
						}	
						// Clearing task lets the scroll listener and RequestData start the next
						// page.
						task = null;
						
						if(mWaitingDialog != null)
						{
							if(listAsk.size()>0)
							{
								listView.setSelection(0);
							}
							mWaitingDialog.dismiss();
							mWaitingDialog = null;
						}
					}
					else
					{
						// On failure the loaded rows stay and task is cleared, so a later scroll
						// or refresh can retry from the same offset.
						task = null;
						
						if(mWaitingDialog != null)
						{
							mWaitingDialog.dismiss();
							mWaitingDialog = null;
						}						
					}
				}
			});
			
          for(int i=0;i<categories.size();i++)
		  {
			  if(categories.get(i))
			  {
				  task.categories.add(Utils.categories.get(i));
			  }
		 }
			// The offset is the number of rows already shown, e.g. after two full pages it
			// requests (20, 10).
			task.execute(listAsk.size(),10);
		}		
	}
	//退出确认
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without key repeat asks for confirmation. Confirming kills the whole process, and
		// returning true keeps the default back handling from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(
					AnswerActivity.this);
			alertbBuilder
					.setTitle("真的要离开？")
					.setMessage("你确定要离开？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									int nPid = android.os.Process.myPid();
									android.os.Process.killProcess(nPid);// 完全退出
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create();
			alertbBuilder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
}
