/*
 * Registration screen that checks the user's input and submits it through NetWork.NetWorkRegist. A
 * tap on the register button or the keyboard's Done action on the mobile field runs regist().
 * regist() checks the email, password, confirmation and nickname in that order and stops at the
 * first failure with a toast. Once all checks pass, it shows a blocking progress dialog and starts
 * the task. The task's listener closes the screen when the result code is 1, or toasts the task's
 * error text otherwise.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import xdf.utility.CJKFilter;
import xdf.utility.NetWork;
import xdf.utility.Utils;

public class RegistActivity extends Activity {
	private EditText mail;//邮箱
	private EditText rpwd;//注册密码
	private EditText rcpwd;//确认密码
	private EditText mobile;//手机
	private EditText nickname;//昵称
	private NetWork.NetWorkRegist task;
	private ProgressDialog mWaitingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		mail=(EditText) findViewById(R.id.mailEdit);
		rpwd=(EditText) findViewById(R.id.r_pwdEdit);
		rcpwd=(EditText) findViewById(R.id.r_cpwdEdit);
		mobile=(EditText) findViewById(R.id.r_mobileEdit);
		nickname=(EditText) findViewById(R.id.r_nicknameEdit);
		// Every edit to the nickname passes through CJKFilter before it reaches the field.
		nickname.setFilters(new InputFilter[]{new CJKFilter()});
		Button rgButton=(Button) findViewById(R.id.rgbtn);
		rgButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				regist();
			}
		});
		mobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits; it hides the keyboard first. Returning false
				// leaves any other handling of the action in place.
				if(actionId==EditorInfo.IME_ACTION_DONE){
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);//强制隐藏键盘  
				 
					regist();
				}
				// The key event is reported as unconsumed even after a submit.
				return false;
			}
		});
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegistActivity.this.finish();
				
			}
		});
	}
	/**
	 * The mobile field is neither checked nor sent, so it has no effect on registration.
	 */
	private void regist(){
		if(mail.getText().length()==0||mail.getText()==null){
			Toast.makeText(this, "邮箱不可为空", Toast.LENGTH_SHORT).show();
		}else if(!Utils.checkEmail(mail.getText().toString())){
			Toast.makeText(this, "请输入合法邮箱", Toast.LENGTH_SHORT).show();
		}else if(rpwd.getText().length()==0||rpwd.getText()==null){
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else if(rcpwd.getText().toString(). compareTo(rpwd.getText().toString())!=0){
			Toast.makeText(this, "确认密码必须与密码一致！ ", Toast.LENGTH_SHORT).show();
		}
		else if(nickname.getText().length()==0||nickname.getText()==null){
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
		}
		else{
			// The dialog is indeterminate and can't be cancelled (the true and false arguments),
			// so it blocks another submit until onFinished dismisses it.
			mWaitingDialog=ProgressDialog.show(this,"", "注册中...", true,false); 
			task=new NetWork.NetWorkRegist();
			task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
				
				@Override
				public void onFinished(NetWork.NewWorkTask finishedTask) {
					mWaitingDialog.dismiss();
					mWaitingDialog=null;
					// Reads the result from the task field rather than the listener argument. A
					// code of 1 counts as success and anything else as failure.
					if(task.mCode==1)
					{
						 Toast.makeText(RegistActivity.this, "注册成功!", Toast.LENGTH_SHORT).show();
						 finish();
					}
					 else {
						 Toast.makeText(RegistActivity.this, "注册失败,"+task.error, Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Argument order is nickname, email, password; the task sees them in this order.
			task.execute(nickname.getText().toString(),mail.getText().toString(),rpwd.getText().toString());
		}
	}
}
