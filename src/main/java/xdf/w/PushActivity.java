/*
 * Shows three notification-preference checkboxes, fills them from the current settings on creation
 * and sends the chosen settings back when the right button is pressed. onCreate starts a
 * NetWork.NetWorkWLogin task whose bAnswered, bAsked and bAdopted flags set the boxes when it
 * finishes with code 1. The right button copies the boxes into a NetWork.NetWorkSetPush task and
 * toasts success or failure. Both tasks share mWaittingDialog, which each finish callback
 * dismisses and clears.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import xdf.utility.NetWork;

public class PushActivity  extends Activity{
	
	CheckBox checkBox1;
	CheckBox checkBox2;
	CheckBox checkBox3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notification);				
		
		checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
		checkBox2 = (CheckBox)findViewById(R.id.checkBox2);
		checkBox3 = (CheckBox)findViewById(R.id.checkBox3);
		
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		Button comitBtn = (Button) findViewById(R.id.right);
		comitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				mWaittingDialog = ProgressDialog.show(PushActivity.this, "", "提交中...");
				
				NetWork.NetWorkSetPush t = new NetWork.NetWorkSetPush();
				t.bAnswered = checkBox1.isChecked();
				t.bAsked = checkBox2.isChecked();
				t.bAdopted = checkBox3.isChecked();
				
				t.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
							
							@Override
							public void onFinished(NetWork.NewWorkTask t) {
								// A code of 1 counts as success; any other code shows the failure
								// toast.
								if(t.mCode==1){
									Toast.makeText(PushActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(PushActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
								}
								mWaittingDialog.dismiss();
								mWaittingDialog = null;
							}
				});
				t.execute();
			}
		});
		

		
		// The dialog is shown before the load task starts so that the finish callback always has a
		// dialog to dismiss.
		mWaittingDialog = ProgressDialog.show(this, "", "加载中...");
		final NetWork.NetWorkWLogin t = new NetWork.NetWorkWLogin();
		t.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			
			@Override
			public void onFinished(NetWork.NewWorkTask task) {				
				if(task.mCode == 1)
				{
					// The flags are read from the captured task t, because the callback parameter
					// is only typed as the base NewWorkTask.
					checkBox1.setChecked(t.bAnswered);
					checkBox2.setChecked(t.bAsked);
					checkBox3.setChecked(t.bAdopted);
					
				}	
				mWaittingDialog.dismiss();
				mWaittingDialog = null;
			}
		});
		t.execute();
	
	}
	
	/**
	 * Holds whichever progress dialog is currently up; it is null between requests.
	 */
	private ProgressDialog mWaittingDialog;
	
}
