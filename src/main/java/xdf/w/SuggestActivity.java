/*
 * Feedback screen that shows its layout and, through comitSuggest, submits the content and email
 * fields with NetWork.FeedbackTask. A non-cancellable progress dialog stays up until the task
 * reports back. Result code 1 toasts success and closes the screen; any other code toasts a
 * request to retry and leaves the screen open.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import xdf.utility.NetWork;

/**
 * Feedback screen. comitSuggest sends content and email through FeedbackTask.
 */
public class SuggestActivity extends Activity {
	private String content="";
	private String email="";
	private NetWork.FeedbackTask task;
     private ProgressDialog mWaitingDialog;
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest);
	}
	public void comitSuggest(){
		mWaitingDialog=ProgressDialog.show(this,"", "提交中...", true,false); 
		task=new NetWork.FeedbackTask();
		
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			
			@Override
			public void onFinished(NetWork.NewWorkTask task) {
				// The listener's parameter hides the task field, so the result code is read from
				// the task that finished.
				mWaitingDialog.dismiss();mWaitingDialog=null;
				if(task.mCode==1){
					Toast.makeText(SuggestActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				else {
					Toast.makeText(SuggestActivity.this, "提交失败，请重试...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		task.execute(content,email);
		
	}
}
