/*
 * Collects a follow-up to a question and submits it with NetWork.SuppleAskTask. The question id
 * comes from the mQID long extra and is -1 if absent. The done key and the commit button both hide
 * the keyboard, refuse empty text with a toast, and otherwise call CommitAppend. Success sets
 * RESULT_OK and finishes; failure shows the error text and leaves the input for a retry.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import xdf.utility.NetWork;
import xdf.utility.Utils;

public class AppendActivity extends Activity{
	private EditText	input;
	private Button		comitBtn;
	private NetWork.SuppleAskTask task;
	private ProgressDialog	mWaitingDialog;
	private	long q_id = -1;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.append);
		q_id = getIntent().getLongExtra("mQID", -1);
		input = (EditText) findViewById(R.id.editText);
		comitBtn = (Button) findViewById(R.id.right);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only a successful submit consumes the done action by returning true.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					if(input.getText().length()>0)
					{
						CommitAppend();
						return true;
					}
					else
					{
						Toast.makeText(AppendActivity.this, "请输入追问内容", Toast.LENGTH_SHORT).show();
					}
				}
				
				return false;
			}
		});
		comitBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if(input.getText().length()>0)
				{
					CommitAppend();
				}
				else
				{
					Toast.makeText(AppendActivity.this, "请输入追问内容", Toast.LENGTH_SHORT).show();
				}								
			}
		});		
	}
	
	private void CommitAppend()
	{
		// Non-cancelable, so the user cannot submit again until the listener dismisses it.
		mWaitingDialog = ProgressDialog.show(AppendActivity.this, "", "提交中...", true,false);
		task = new NetWork.SuppleAskTask();
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			
			@Override
			public void onFinished(NetWork.NewWorkTask task) {
				mWaitingDialog.dismiss();
  				mWaitingDialog = null;
  				if(AppendActivity.this.task.mCode == 1)
  				{
  					Toast.makeText(AppendActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();					
		              Intent intent = new Intent(AppendActivity.this, QuestionActivity.class);
		              // RESULT_OK tells the caller the follow-up was saved; the intent carries no
		              // data.
		              AppendActivity.this.setResult(RESULT_OK, intent);
		              AppendActivity.this.finish();
  				}
  				else
  				{
  					// Utils.getErrorString turns the failure code into text appended to the
  					// message.
  					Toast.makeText(AppendActivity.this, "提交失败，请重试。。"+Utils.getErrorString(AppendActivity.this.task.mCode), Toast.LENGTH_LONG).show();
  				}

			}
		});
		
		// This task takes the question id and the text as execute arguments rather than as fields.
		task.execute(q_id, input.getText().toString());
	}
	
}
