/*
 * Profile screen for the user passed in the "TeacherInfo" serializable extra, with separate
 * handling for teachers and other users. It shows the name, intro and a rounded face image from
 * that extra. It then asks NetWork.RequestUserInfoTask for follower, answer and question counts,
 * plus a newer intro. Separately, it pages that user's questions from
 * NetWork.RequestUserAnswerTask into a list, ten at a time. Paging is guarded by the task field
 * and mAppToEnd, and a progress dialog covers every page.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xdf.utility.AskDetailSimpleAdapter;
import xdf.utility.GetRoundedImageTask;
import xdf.utility.NetWork;
import xdf.utility.Utils;

public class TeacherDetailActivity extends Activity {
	/**
	 * Read from the intent in onCreate without a null check, so the extra must be present.
	 */
	Utils.TeacherInfo teacherInfo;
	NetWork.RequestUserInfoTask requestUserInfoTask;
	NetWork.RequestUserAnswerTask requestUserAnswerTask;
	private ListView listView;
	private AskDetailSimpleAdapter adapter;
	private ArrayList<Map<String, Object>> mDatas=new ArrayList<Map<String, Object>>();
	private View mLoadingView;
	private Boolean mAppToEnd=false;
	/**
	 * True until the first successful page; that page clears the lists and scrolls to the top,
	 * then it is set to false.
	 */
	private Boolean mReload=true;
	/**
	 * Parallel to mDatas: index i in both describes the same question, which onItemClick relies
	 * on.
	 */
	private ArrayList<Utils.Ask> mInfos=new ArrayList<Utils.Ask>();
	private ProgressDialog mWaitingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacherdetail);
		teacherInfo=(Utils.TeacherInfo) getIntent().getSerializableExtra("TeacherInfo");
		// For users who aren't teachers, the faceTop view is hidden and the header text changes.
		if(!teacherInfo.mTeacher)
		{
			findViewById(R.id.faceTop).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.textView)).setText("TA的资料");
		}
		((TextView)findViewById(R.id.name)).setText(teacherInfo.mName);
		((TextView)findViewById(R.id.des)).setText(teacherInfo.mIntro);
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(TeacherDetailActivity.this, AskActivity.class);
				intent.putExtra("userid", teacherInfo.mID);
				TeacherDetailActivity.this.startActivity(intent);
				
			}
		});
		// The last argument is 3 dp converted to pixels for this screen's density.
		GetRoundedImageTask.LoadImage(teacherInfo.mFace, (ImageView)findViewById(R.id.face),Utils.dip2px(this, 3));
		requestUserInfoTask=new NetWork.RequestUserInfoTask();
		requestUserInfoTask.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			
			@Override
			public void onFinished(NetWork.NewWorkTask task) {
				// Counts are filled only on code 1. On failure the labels keep their layout text.
				if(task.mCode==1)
				{
					((TextView)findViewById(R.id.textView1)).setText("粉丝："+requestUserInfoTask.userInfo.mRate);
					((TextView)findViewById(R.id.textView2)).setText("回答："+requestUserInfoTask.userInfo.mAnswer);
					((TextView)findViewById(R.id.textView3)).setText("提问："+requestUserInfoTask.userInfo.mAsk);
					// The server's intro replaces the one from the intent only when it is
					// non-empty.
					if(requestUserInfoTask.userInfo.mIntroduction!=null&&requestUserInfoTask.userInfo.mIntroduction.length()>0)
					((TextView)findViewById(R.id.des)).setText(requestUserInfoTask.userInfo.mIntroduction);
				}
			}
		});
		requestUserInfoTask.execute(teacherInfo.mID);
		// Despite the variable name, this button only closes the screen.
		Button attention=(Button) findViewById(R.id.left);
		attention.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		listView=(ListView) findViewById(R.id.questionsList);
		adapter=new AskDetailSimpleAdapter(this, mDatas, R.layout.questionlistitem,new String[] {"title","name", "time","count"},new int[] {R.id.title, R.id.name,R.id.time,R.id.count});
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoadingView=inflater.inflate(R.layout.loadingappitem, null);
		// The footer is added before setAdapter, as older Android versions require.
		listView.addFooterView(mLoadingView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Same paging rule as the search screen: load only when no request is pending, the
				// end hasn't been reached, the footer is the last visible item and scrolling has
				// stopped.
				if(requestUserAnswerTask==null&&!mAppToEnd)
				{	if(view.getLastVisiblePosition()==view.getAdapter().getCount()-1&&scrollState==SCROLL_STATE_IDLE)
				{
					RequestData();
				}}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the loading footer has no question behind it
				if(position >= mInfos.size())
					return;
				Intent intent=new Intent(TeacherDetailActivity.this, QuestionActivity.class);
				intent.putExtra("id", mInfos.get(position).mID);
				startActivity(intent);
			}

		
	});
		// The footer stays hidden until the first page shows whether more results exist.
		mLoadingView.setVisibility(View.INVISIBLE);
		RequestData();
	}
	/**
	 * Unlike the search screen, every page shows the dialog, so the dialog block below runs for
	 * each page. The offset is mInfos.size(); after one full page the next request asks for offset
	 * 10.
	 */
	private void RequestData(){
		if(requestUserAnswerTask==null){
			mWaitingDialog=ProgressDialog.show(this,"", "加载中...", true,false); 
			requestUserAnswerTask=new NetWork.RequestUserAnswerTask();
			requestUserAnswerTask.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

				@Override
				public void onFinished(NetWork.NewWorkTask finishedTask) {
					if(requestUserAnswerTask.mCode==1){
						if(mReload){mDatas.clear();
						mInfos.clear();}
						 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						for (Utils.Ask info : requestUserAnswerTask.asks) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name",info.mAskPerson );
							map.put("title",info.mTitle);
							// The raw timestamp goes straight to format, which DateFormat accepts
							// as a Number of milliseconds.
							map.put("time",""+ sdf.format(info.mTime));
							// The answer count is stored unconverted, unlike the search screen,
							// which turns it into a string.
							map.put("count", info.mAnswerCount);
							mDatas.add(map);
							mInfos.add(info);
						}
						adapter.notifyDataSetChanged();
						if(requestUserAnswerTask.asks.size()<10)
						{	mAppToEnd=true;
							mLoadingView.setVisibility(View.INVISIBLE);
						}
						else
						mLoadingView.setVisibility(View.VISIBLE);
						// Cleared on both success and failure, so another idle scroll can retry.
						requestUserAnswerTask=null;
						if(mWaitingDialog!=null){
						if(mReload) listView.setSelection(0);
						mReload=false;
						mWaitingDialog.dismiss();mWaitingDialog=null;}
					}
					else
					{
						// On failure nothing is appended and mAppToEnd is unchanged, so the same
						// offset is requested again on the next scroll.
						requestUserAnswerTask=null;
						if(mWaitingDialog!=null){
						mWaitingDialog.dismiss();mWaitingDialog=null;}
					}
				}
			});
			requestUserAnswerTask.execute(teacherInfo.mID,mInfos.size(),10);
		}
	}
}
