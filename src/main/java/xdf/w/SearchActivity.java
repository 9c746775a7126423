/*
 * Search screen that pages question results from NetWork.RequestSearchTask into a list, ten at a
 * time. A new query starts when the keyboard's search action fires with text that differs from the
 * last query. It clears both result lists, cancels any request in flight and loads the first page
 * under a progress dialog. Scrolling to the footer while idle loads the next page at offset
 * listSearch.size(). The task field doubles as an in-flight flag, and mAppToEnd stops paging once
 * a page comes back short. A voice-input overlay can be shown over the screen and is given the
 * search field.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import xdf.utility.ColorSimpleAdapter;
import xdf.utility.NetWork;
import xdf.utility.RecordCoverView;
import xdf.utility.Utils;

public class SearchActivity extends Activity {
	private EditText searchEdt;
	private ColorSimpleAdapter adapter;
	private ListView searchList;
	/**
	 * Last submitted query. Its text is compared with the field to decide whether a search action
	 * starts a new query.
	 */
	private String condition="";
	private NetWork.RequestSearchTask task;
	/**
	 * Row maps for the adapter. Index i here and in mAsks always describe the same question,
	 * because both lists are appended and cleared together.
	 */
	private ArrayList<Map<String, Object>> listSearch=new ArrayList<Map<String, Object>>();
	private ProgressDialog mWaitingDialog;
	/**
	 * Set once a page returns fewer than 10 results and reset by a new query. While true,
	 * scrolling requests nothing more.
	 */
	private Boolean mAppToEnd=false;
	private View mLoadingView;
	private ArrayList<Utils.Ask> mAsks=new ArrayList<Utils.Ask>();
	RecordCoverView recordCoverView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		findViewById(R.id.bt_searchbar_sousuojiego).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});
		findViewById(R.id.icon_home_sousuojieguo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});
		findViewById(R.id.bt_ask_sousojieguo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SearchActivity.this, AskActivity.class);
				// Opens the ask screen with userid 0, where TeacherDetailActivity passes a user's
				// ID.
				intent.putExtra("userid", (long)0);
				SearchActivity.this.startActivity(intent);
			}
		});
		
		recordCoverView=(RecordCoverView) findViewById(R.id.recordCoverView);
		recordCoverView.path=Utils.GetTempRecordPath(".wav");
		findViewById(R.id.icon_yuyin_shouye).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);//强制隐藏键盘  
				// Hands the search field to the overlay before showing it, both here and when the
				// screen is opened with the "show" extra.
				recordCoverView.editText=searchEdt;
				recordCoverView.Show();
			}
		});
		// The tip starts hidden.
		findViewById(R.id.tip).setVisibility(View.GONE);
		searchList=(ListView) findViewById(R.id.search_list);
		// Keys map to views by position: mTitle to title, mAnswerCount to count, mTime to time,
		// name to name.
		adapter=new ColorSimpleAdapter(this, listSearch,R.layout.questionlistitem,new String[] {"mTitle","mAnswerCount", "mTime","name"},new int[] {R.id.title,R.id.count, R.id.time,R.id.name});
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoadingView=inflater.inflate(R.layout.loadingappitem, null);
		mLoadingView.setVisibility(View.INVISIBLE);
		// The footer is added before setAdapter; older Android versions reject addFooterView after
		// an adapter is set.
		searchList.addFooterView(mLoadingView);
		searchList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with 10 results the adapter count is 11 including the footer, so the
				// next page loads when position 10 is visible and scrolling has stopped.
				if(task==null&&!mAppToEnd)
				{	if(view.getLastVisiblePosition()==view.getAdapter().getCount()-1&&scrollState==SCROLL_STATE_IDLE)
				{
					RequestData();
				}}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				}
		});
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the loading footer has no question behind it
				if(position >= mAsks.size())
					return;
				Intent intent=new Intent(SearchActivity.this, QuestionActivity.class);
				intent.putExtra("id", mAsks.get(position).mID);
				startActivity(intent);
			}

		});
		searchEdt=(EditText) findViewById(R.id.searchEdt);
		searchEdt.setText(condition);
		searchEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH)
				{InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);//强制隐藏键盘  
				// Repeating the current query does nothing and returns false.
				if(searchEdt.getText().toString().compareTo(condition)!=0)
				{
					mAppToEnd=false;
					mWaitingDialog=ProgressDialog.show(SearchActivity.this,"", "加载中...", true,false); 
					condition=searchEdt.getText().toString();
					listSearch.clear();
					mAsks.clear();
					adapter.notifyDataSetChanged();
					adapter.text=condition;
					// A page of the old query still in flight is dropped.
					if(task!=null) task.cancel(false);
					// Clearing the field lets RequestData build a fresh task instead of returning
					// early.
					task=null;
					RequestData();
					return true;
				}}
					return false;
			}
		});
		if(condition!=null&&!condition.equals("")){
			mWaitingDialog=ProgressDialog.show(this,"", "加载中...", true,false); 
			RequestData();
		}
		// The "show" extra opens the voice overlay at once. Otherwise the keyboard request is
		// posted 100 ms later instead of being made inside onCreate.
		boolean show=getIntent().getBooleanExtra("show",false);
		if(show)
		{
			recordCoverView.editText=searchEdt;
			recordCoverView.Show();
		}
		else
		{
			new Handler().postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager)searchEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEdt, 0);
				}
			}, 100);
		}
	}
	/**
	 * Does nothing while a request is in flight. The offset is the number of rows already loaded,
	 * and the page size is 10; after two full pages the request asks for offset 20.
	 */
	public void RequestData() {
		if(task==null){task=new NetWork.RequestSearchTask();
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

			@Override
			public void onFinished(NetWork.NewWorkTask finishedTask) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// Each Ask becomes one row map, with its millisecond time formatted as "yyyy-MM-dd
				// HH:mm" and its answer count turned into a string.
				for (Utils.Ask ask : task.asks) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("mTitle", ask.mTitle);
					map.put("mTime", sdf.format(new Date(ask.mTime)));
					map.put("mAnswerCount", ""+ask.mAnswerCount);
					map.put("name",ask.mAskPerson);
					listSearch.add(map);
					mAsks.add(ask);
				}
				adapter.notifyDataSetChanged();
				// A page shorter than 10 marks the end and hides the footer. A full page shows the
				// footer as the sign that more may follow.
				if(task.asks.size()<10)
				{	mAppToEnd=true;
					mLoadingView.setVisibility(View.INVISIBLE);
				}
				else
				mLoadingView.setVisibility(View.VISIBLE);
				// Cleared before the UI work so the next idle scroll can start another page.
				task=null;
				// The dialog is only shown for the first page of a query, so scrolling to the top
				// and the empty-result tip happen once per query, not on later pages.
				if(mWaitingDialog!=null){
					if(listSearch.size()>0) searchList.setSelection(0);
				if(listSearch.size()==0)
					((TextView)findViewById(R.id.tip)).setText("你搜索的内容不在搜索范围...");
					findViewById(R.id.tip).setVisibility(listSearch.size()==0?View.VISIBLE:View.GONE);
				mWaitingDialog.dismiss();mWaitingDialog=null;}
			}
		});
		task.execute(condition, listSearch.size(), 10);}
	}
	@Override
	protected void onPause() {

		super.onPause();
		// The voice overlay is hidden whenever the screen leaves the foreground.
		recordCoverView.Hide(false);
	}
}
