/*
 * Collects an answer to one question and submits it with NetWork.CommitAnswerTask. The keyboard's
 * done action and the commit button both hide the keyboard, reject empty text with a toast, and
 * otherwise call CommitAnswer. On success it sets RESULT_OK and finishes so the caller can react.
 * On failure it stays open with the text intact for another try.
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

public class AnswerInputActivity extends Activity{
	private EditText	input;
	private Button		comitBtn;
	private NetWork.CommitAnswerTask task;
	private ProgressDialog	mWaitingDialog;
	private	long q_id = -1;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answerinput);
		// Stays -1 and is sent as is when no mQID extra is supplied.
		q_id = getIntent().getLongExtra("mQID", -1);
		input = (EditText) findViewById(R.id.editText);
		comitBtn = (Button) findViewById(R.id.right);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true only after a submit consumes the done action; on empty text,
				// false lets the editor handle the action as usual.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					if(input.getText().length()>0)
					{
						CommitAnswer();
						return true;
					}
					else
					{
						Toast.makeText(AnswerInputActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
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
					CommitAnswer();
				}
				else
				{
					Toast.makeText(AnswerInputActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
				}								
			}
		});		
	}
	
	private void CommitAnswer()
	{
		// The dialog is not cancelable, which blocks further taps until the finish listener
		// dismisses it.
		mWaitingDialog = ProgressDialog.show(AnswerInputActivity.this, "", "提交中...", true,false);
		task = new NetWork.CommitAnswerTask();
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			
			@Override
			public void onFinished(NetWork.NewWorkTask task) {
				mWaitingDialog.dismiss();
  				mWaitingDialog = null;
  				if(AnswerInputActivity.this.task.mCode == 1)
  				{
  					Toast.makeText(AnswerInputActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();					
		              Intent intent = new Intent(AnswerInputActivity.this, QuestionActivity.class);
		              // The intent carries no extras; only RESULT_OK matters to the caller.
		              AnswerInputActivity.this.setResult(RESULT_OK, intent);
		              AnswerInputActivity.this.finish();
  				}
  				else
  				{
  					// Utils.getErrorString turns the error code into readable text appended to the
  					// message.
  					Toast.makeText(AnswerInputActivity.this, "提交失败，请重试.."+Utils.getErrorString(AnswerInputActivity.this.task.mCode), Toast.LENGTH_LONG).show();
  				}

			}
		});
		
		// The task reads the question and the text from its fields, and the user from Utils.
		task.question_id = q_id;
		task.content = input.getText().toString();
		task.execute();
	}
	
}
