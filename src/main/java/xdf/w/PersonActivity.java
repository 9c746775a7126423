/*
 * Shows a user's profile header and a paged list of that user's questions or answers, switched by
 * a segment control. A missing or -1 userID extra means the signed-in user, who gets a third tab,
 * a login panel and a confirm-on-back dialog; any other ID shows that user. fresh() empties the
 * list and loads the profile header, then chains into RequestData, which starts one page request
 * for the selected tab. setMap appends the page, decides whether more pages exist and clears the
 * shared task field. Scrolling to the footer while idle requests the next page, gated by task and
 * mAppToEnd.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import xdf.utility.GetRoundedImageTask;
import xdf.utility.NetWork;
import xdf.utility.SegmentButton;
import xdf.utility.Utils;

public class PersonActivity extends Activity
{
	/**
	 * Binds listAsk rows to the title, count, time and name views of each list item.
	 */
	private SimpleAdapter adapter;
	/**
	 * Display rows; its size is also the start offset sent with the next page request.
	 */
	private ArrayList<Map<String, Object>> listAsk = new ArrayList<Map<String, Object>>(); 
	/**
	 * Page size; a page shorter than this marks the end of the list.
	 */
	final int requestCount = 10;
	/**
	 * Items in the same order as listAsk, so a clicked position indexes both lists.
	 */
	private ArrayList<Object> mAsks = new ArrayList<Object>();
	private ListView listView;
	private ProgressDialog mWaitingDialog;
	private View mLoadingView;
	/**
	 * Set once a short or failed page arrives; blocks scroll paging until a reset clears it.
	 */
	private Boolean mAppToEnd = false;
	ImageView imageView;
	/**
	 * While true, the next resume of the own profile with a signed-in user reloads it, and this
	 * class then clears it.
	 */
	public static boolean bNeedFresh = true;
	
	/**
	 * -1 stands for the signed-in user's own profile.
	 */
	long mUserID;
	
	String mUserName;
	  
	SegmentButton segmentButton;
	/**
	 * The one page request in flight; while non-null, RequestData and scroll paging do nothing,
	 * and setMap sets it back to null.
	 */
	NetWork.NewWorkTask task;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bar);
		findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent intent = new Intent(PersonActivity.this, MoreActivity.class);
				startActivity(intent);
			}
		});
		// Defaults to -1 when the extra is missing, so a bare launch shows the own profile.
		mUserID = getIntent().getLongExtra("userID", -1);
		mUserName = getIntent().getStringExtra("userName");
		imageView = (ImageView)findViewById(R.id.face);
		
		ArrayList<String> infos = new ArrayList<String>();
		// The tab index chosen here picks the request kind in RequestData; index 2 exists only on
		// the own profile.
		if(mUserID == -1)
		{
			infos.add("我的提问");
			infos.add("我的回答");
			infos.add("向我提问");
		}
		else {
			infos.add("我的问题");
			infos.add("我的回答");
		}
		segmentButton = (SegmentButton)findViewById(R.id.btn_group);
		segmentButton.SetInfos(infos);
		segmentButton.setOnItemSelectedListener(new SegmentButton.OnItemSelectedListener() {
			public void onItemSelectedListener(int pos)
			{
				// Signed out, the own profile has no list to load; signing in loads the chosen one.
				if(mUserID == -1 && Utils.GetUserInfo() == null)
					return;
				mWaitingDialog = ProgressDialog.show(PersonActivity.this, "", "加载中...", true, false);
				mAppToEnd = false;
				mLoadingView.setVisibility(View.INVISIBLE);
				// Emptying both lists makes the next request start at offset 0.
				listAsk.clear();
				mAsks.clear();
				adapter.notifyDataSetChanged();		
				
				// 调用网络访问
				RequestData();
			}
		});
		
		listView = (ListView)findViewById(R.id.userlist);
		adapter = new SimpleAdapter(this, listAsk, R.layout.questionlistitem,
				new String[] { "mTitle", "mAnswerCount", "mTime", "name"},
				new int[] { R.id.title, R.id.count, R.id.time, R.id.name});
		
		//添加底部加载条
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	// Footer row that occupies the last adapter position; it is shown only after a full page,
    	// when more rows may exist.
    	mLoadingView = inflater.inflate(R.layout.loadingappitem, null); 
    	listView.addFooterView(mLoadingView);
    	
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(task == null &&
						mAppToEnd != true)
				{
					// Example: 10 rows plus the footer give a count of 11, so the footer at
					// position 10 being visible at rest triggers the next page.
					if(view.getLastVisiblePosition() == view.getAdapter().getCount() - 1 &&
							scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						mWaitingDialog = ProgressDialog.show(PersonActivity.this, "", "加载中...", true, false);
						
						// 调用网络访问
						RequestData();
					}
				}
			}		
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				long nID = 0;
				// 底部加载条没有对应的数据项
				if(position >= mAsks.size())
					return;
				Intent intent = new Intent(PersonActivity.this, QuestionActivity.class);
				Object object = mAsks.get(position);
				// Exact class match, so subclasses fall through to the return; an answer opens its
				// question through askID.
				if(object.getClass() == Utils.Ask.class)
					nID = ((Utils.Ask)object).mID;
				else if(object.getClass() == Utils.Answer.class)
					nID = ((Utils.Answer)object).askID;
				else
					return;
				intent.putExtra("id", nID);
				startActivity(intent);
			}
		});
	}
	
	protected void onResume()
	{
		super.onResume();
		
		// Another user's profile reloads on every resume, while the own profile reloads only when
		// flagged and signed in.
		if(mUserID != -1)
			fresh();
		
		if(mUserID == -1
				&& bNeedFresh == true
				&& Utils.GetUserInfo() != null)
		{
			bNeedFresh = false;
			fresh();
		}
		
		if(mUserID == -1)
		{
			// The login panel is visible only while signed out.
			if(Utils.GetUserInfo() != null)
				findViewById(R.id.loginLayout).setVisibility(View.GONE);
			else
				findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
			
			findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(Utils.GetUserInfo() == null)
					{
						LoginDialog dlg = new LoginDialog(PersonActivity.this);
						dlg.show();
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								// Reloads only if the dialog ended with a user signed in.
								if(Utils.GetUserInfo() != null)
								{
									findViewById(R.id.loginLayout).setVisibility(View.GONE);
									fresh();
								}
							}
						});
					}
				}
			});
		}
		else
		{
			// Hides the button that opens MoreActivity when viewing someone else.
			findViewById(R.id.right).setVisibility(View.GONE);
		}
	}
		
	private void fresh()
	{
		long userID;
		// For the own profile, every caller in this class has checked that GetUserInfo() is
		// non-null first.
		if(mUserID == -1)//我
			userID = Utils.GetUserInfo().mID;
		else//别人
			userID = mUserID;
		
		// A reload replaces a page request still in flight and its dialog.
		if(task != null)
			task.cancel(false);
		task = null;
		if(mWaitingDialog != null)
			mWaitingDialog.dismiss();
		mWaitingDialog = ProgressDialog.show(this, "", "加载中...", true, false);
		mAppToEnd = false;
		mLoadingView.setVisibility(View.INVISIBLE);
		listAsk.clear();
		mAsks.clear();
		adapter.notifyDataSetChanged();
		
		// The header request runs first, and its listener starts the first page request, so the
		// list loads only after the profile request finishes.
		final NetWork.RequestUserInfoTask t = new NetWork.RequestUserInfoTask();
		if(mUserID == -1)
			t.userInfo = Utils.GetUserInfo();
		t.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			public void onFinished(NetWork.NewWorkTask finishedTask)
			{
				if(t.userInfo != null)
				{
					((TextView)findViewById(R.id.name)).setText(t.userInfo.mUserName);
					((TextView)findViewById(R.id.textView1)).setText("粉丝：" + t.userInfo.mRate);
					((TextView)findViewById(R.id.textView2)).setText("回答：" + t.userInfo.mAnswer);
					((TextView)findViewById(R.id.textView3)).setText("提问：" + t.userInfo.mAsk);
					GetRoundedImageTask.LoadImage(t.userInfo.mAvatar, (ImageView)findViewById(R.id.face), Utils.dip2px(PersonActivity.this, 3));
				}
				RequestData();
			}
		});
		t.execute(userID);
	}
	
	void RequestData()
	{
		// Does nothing while a request is in flight, so at most one page request runs at a time.
		if(task == null)
		{
			long userID;
			if(mUserID == -1)//我
				userID = Utils.GetUserInfo().mID;
			else//别人
				userID = mUserID;
			
			if(segmentButton.selected == 0)
			{
				task = new NetWork.RequestUserAskTask();
				task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
					public void onFinished(NetWork.NewWorkTask finishedTask)
					{
						// Reads the task field rather than finishedTask; setMap also relies on
						// task still being set.
						setMap(((NetWork.RequestUserAskTask)task).asks);
					}
				});
				// Passes user ID, start offset and page size; after two full pages that is start
				// 20, count 10.
				task.execute(userID, listAsk.size(), requestCount);
			}
			else if(segmentButton.selected == 1)
			{
				task = new NetWork.RequestUserAnswerTask();
				task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
					public void onFinished(NetWork.NewWorkTask finishedTask) {
						setMap(((NetWork.RequestUserAnswerTask)task).asks);
					}
				});
				task.execute(userID, listAsk.size(), requestCount);
			}
			else if(segmentButton.selected == 2)
			{
				task = new NetWork.NetWorkGetAskForMe();
				task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
					public void onFinished(NetWork.NewWorkTask finishedTask) {
						setMap(((NetWork.NetWorkGetAskForMe)task).datas);
					}
				});
				((NetWork.NetWorkGetAskForMe) task).start = listAsk.size();
				((NetWork.NetWorkGetAskForMe) task).count = requestCount;
				task.execute();
			}
			else
			{
				// Any other tab index falls back to a category request with an empty category.
				task = new NetWork.RequestAskByCategorysTask();
				task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
					public void onFinished(NetWork.NewWorkTask finishedTask) {
						setMap(((NetWork.RequestAskByCategorysTask)task).asks);
					}
				});
				task.execute("", listAsk.size(), requestCount);
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bReturn = false;
			
		// Only the own profile intercepts the first back press; other profiles use the default
		// handling.
		if(mUserID == -1
				&& keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
            alertbBuilder.setTitle("真的要离开？")
            .setMessage("你确定要离开？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					// Ends the whole app process, not just this activity.
					int nPid = android.os.Process.myPid();
			        android.os.Process.killProcess(nPid);
				}
			})
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create();
            alertbBuilder.show();

			// Consuming the press keeps the activity open while the dialog is showing.
			bReturn = true;
		}
		else
		{
		    bReturn= super.onKeyDown(keyCode, event);
		}
		
		return bReturn;
	}
						
	private void setMap(ArrayList<Utils.Ask> asks)
	{
		// Code 1 is the only value that appends rows; any other code ends paging and hides the
		// footer until a reset.
		if(task.mCode == 1)
		{
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    		Utils.Ask ask;
    		for(Iterator<Utils.Ask> iterator = asks.iterator();iterator.hasNext();) {
    			ask = iterator.next();
    			Map<String, Object> map = new HashMap<String, Object>();
    			map.put("mTitle", ask.mTitle);
    			// mTime is used as epoch milliseconds.
    			map.put("mTime", sdf.format(new Date(ask.mTime)));
    			map.put("mAnswerCount", "" + ask.mAnswerCount);
    			map.put("name", ask.mAskPerson);
	    		listAsk.add(map);
	    		mAsks.add(ask);
    		}
    		adapter.notifyDataSetChanged();
    		
    		//加载的已经到最后
    		if(asks.size() < requestCount)
    		{
    			mAppToEnd = true;
    			mLoadingView.setVisibility(View.INVISIBLE);
    		}
    		else 
    			mLoadingView.setVisibility(View.VISIBLE);
		}
		else
		{
    		mAppToEnd = true;
    		mLoadingView.setVisibility(View.INVISIBLE);
		}
			
		// Cleared before the dialog is handled so the next scroll can request a page.
		task = null;
	
		// The field is also nulled after dismissing, so a later page cannot dismiss the same
		// dialog again.
		if(mWaitingDialog != null)
		{
			// At most one page of rows means a first page just loaded after a reset, so the list
			// jumps back to the top.
			if(listAsk.size() <= requestCount)  //意味着，数据项更换，就要回第一个
				listView.setSelection(0);
				
			mWaitingDialog.dismiss();
			mWaitingDialog = null;
		}	
	}
}
