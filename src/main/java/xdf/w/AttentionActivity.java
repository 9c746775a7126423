/*
 * Edits the set of followed categories, capped at five. One grid shows the categories of the
 * current group and the other shows the followed ones. Two network tasks load in parallel, the
 * grouped categories into task.datas and the followed ones into tasked.datas, and requestCount
 * closes the loading dialog once both have reported. Tapping a category appends it to tasked.datas
 * and attentedList unless its mID is already present, and tapping a followed item removes it from
 * both at the same index. Submit sends tasked.datas through NetWork.NetWorkSetExpert.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xdf.utility.NetWork;
import xdf.utility.Utils;

public class AttentionActivity extends Activity {
	private  SimpleAdapter attentAdapter;
	private  SimpleAdapter attentedAdapter;
    private ProgressDialog mWaittingDialog;
	private GridView attentGrid;
	private GridView attentedGrid;
	private NetWork.NetWorkGetExpertCategory task;
	private NetWork.NetWorkGetExpert tasked;
	/**
	 * Each row map holds "mid" and "attent", but only "attent" is bound to the grid cell.
	 */
	private ArrayList<Map<String, String>> attentList = new ArrayList<Map<String,String>>();
	private ArrayList<Map<String, String>> attentedList = new ArrayList<Map<String,String>>();
	/**
	 * Index of the category group on display; the attention button advances it and changeCategory
	 * wraps it.
	 */
	int current=0;
	
	/**
	 * Number of finished load tasks; the loading dialog closes when it reaches 2.
	 */
	int requestCount=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.attention);

		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		findViewById(R.id.attention).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Incrementing before changeCategory lets that method wrap it: with 3 groups and
				// current at 2, a tap makes 3, which is reset to 0.
				current++;
				changeCategory();
			}
		});
		
		Button comitBtn = (Button) findViewById(R.id.right);
		comitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mWaittingDialog = ProgressDialog.show(AttentionActivity.this, "", "提交中...");
				NetWork.NetWorkSetExpert t=new NetWork.NetWorkSetExpert();
				// Passes the same list object the followed grid edits, so exactly the current
				// selection is saved.
				t.datas=tasked.datas;
				t.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
					
					@Override
					public void onFinished(NetWork.NewWorkTask task) {
						if(task.mCode==1){
							Toast.makeText(AttentionActivity.this, "修改成功"	, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(AttentionActivity.this, "修改失败"	, Toast.LENGTH_SHORT).show();
						}
	                    mWaittingDialog.dismiss();
	                    mWaittingDialog =null;
					}
				});
				t.execute();
			
			}
		});
		// The finish listeners notify attentAdapter and attentedAdapter, which are assigned just
		// below.
		RequestData();
		
		attentGrid = (GridView) findViewById(R.id.attent);
		attentAdapter = new SimpleAdapter(this, attentList,
				R.layout.gattentitem,
				new String[] { "attent" },
				new int[] { R.id.gridattent });
		attentGrid.setAdapter(attentAdapter);   
		
		attentedGrid = (GridView) findViewById(R.id.attented);
		attentedAdapter = new SimpleAdapter(this, attentedList,
				R.layout.gattenteditem,
				new String[] { "attent" },
				new int[] { R.id.gridattented });
		attentedGrid.setAdapter(attentedAdapter);  
		
		attentGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id){

				// The size is checked before adding, so the list never grows past five, and a tap
				// at five only shows the limit toast.
				if(tasked.datas.size()<5){
					Utils.Category category=task.datas.get(current).get(position);
					
					int j = 0;
					// Linear scan for a matching mID. j reaching the size means the category is
					// not yet followed, so a duplicate tap is silently ignored.
					for (j = 0; j < tasked.datas.size()
							&& tasked.datas.get(j).mID != category.mID; j++);
					
					if (j >= tasked.datas.size()){
						tasked.datas.add(category);
						// Reuses the tapped row's map, keeping attentedList aligned with the
						// category just appended to tasked.datas.
						attentedList.add(attentList.get(position));
						attentedAdapter.notifyDataSetChanged();
					}
					
				}else
					Toast.makeText(AttentionActivity.this, "最多只能设置5个关注领域", Toast.LENGTH_SHORT).show();
				
				
			}
		});
		
		
		attentedGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id){

						// One position removes from both lists, which relies on them holding the
						// same order.
						tasked.datas.remove(position);
						attentedList.remove(position);
						attentedAdapter.notifyDataSetChanged();
				
			}
		});
		
		
	}
	
	
   /**
    * Rebuilds attentList from group current and wraps current to 0 when it passes the end; for
    * example, with 3 groups and current at 3, it shows group 0.
    */
   private void changeCategory(){
		// With no groups loaded there is nothing to switch to.
		if(task.datas.isEmpty())
			return;
		attentList.clear();
		if(current>=task.datas.size())
			current=0;
		ArrayList<Utils.Category> categorys=task.datas.get(current);
		for (int i = 0; i < categorys.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("mid", String.valueOf(categorys.get(i).mID));
			map.put("attent", categorys.get(i).mName);
			attentList.add(map);
		}
		attentAdapter.notifyDataSetChanged();
   }
   
   
	private void RequestData() {

		// Both tasks already existing means loading has already started, so nothing is requested
		// again.
		if(task!=null&&tasked!=null)
			return;
		
		mWaittingDialog = ProgressDialog.show(this, "", "加载中...");
		if(task==null){
			task = new NetWork.NetWorkGetExpertCategory();
			task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

				@Override
				public void onFinished(NetWork.NewWorkTask finishedTask) {

					if (task.mCode == 1) {
						if(task.datas.size()>0){
							current=0;
							changeCategory();
						}
					} else {
						Toast.makeText(AttentionActivity.this, "分类加载失败"+Utils.getErrorString(task.mCode),Toast.LENGTH_SHORT).show();
					}

					// Counted on failure too, so the dialog still closes when a load fails.
					requestCount++;
					if(requestCount>=2&& mWaittingDialog!=null){
						mWaittingDialog.dismiss();
						mWaittingDialog =null;
					}
				}
			});

			task.execute();
		}
		
		if(tasked==null){
			tasked = new NetWork.NetWorkGetExpert();
			tasked.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

				@Override
				public void onFinished(NetWork.NewWorkTask finishedTask) {

					if (tasked.mCode == 1) {
						if(tasked.datas.size()>0){
							// Rows are appended in the same order as tasked.datas, which the
							// index-based removal depends on.
							for (int i = 0; i < tasked.datas.size(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								map.put("mid", String.valueOf(tasked.datas.get(i).mID));
								map.put("attent", tasked.datas.get(i).mName);
								attentedList.add(map);
							}
						}
					} else {
						Toast.makeText(AttentionActivity.this, "已关注分类加载失败"+Utils.getErrorString(tasked.mCode),Toast.LENGTH_SHORT).show();
					}
					requestCount++;
					if(requestCount>=2&& mWaittingDialog!=null){
						mWaittingDialog.dismiss();
						mWaittingDialog =null;
					}
					attentedAdapter.notifyDataSetChanged();
				}
			});

			tasked.execute();
		}
	}


}
