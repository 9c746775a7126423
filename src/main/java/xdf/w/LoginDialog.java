/*
 * Shows a login form as a dialog, prefilled with the username saved by the last successful login,
 * and sends the credentials with NetWork.NetWorkLogin. Done on the password field and the login
 * button both hide the keyboard and call login. login rejects empty fields before starting the
 * request. On success it sets PersonActivity.bNeedFresh, closes the dialog, and saves the
 * username, user ID and refresh token into the "xdfw" preferences that onCreate reads next time.
 * The right-hand button opens RegistActivity instead.
 */
package xdf.w;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import xdf.utility.NetWork;
import xdf.utility.Utils;

public class LoginDialog extends Dialog {

	private Context mContext;
	private EditText user;
	private EditText pwd;
	private NetWork.NetWorkLogin task;
	private ProgressDialog mWaitingDialog;
	/**
	 * Assigned in onCreate and written by the login finish listener, so login must not run before
	 * onCreate.
	 */
	SharedPreferences pref;

	public LoginDialog(final Activity _context) {
		super(_context, R.style.dialogSodino);
		setOwnerActivity(_context);
		mContext = _context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		user = (EditText) findViewById(R.id.useredit);
		// The username field is prefilled with the last name saved after a successful login.
		pref = mContext.getSharedPreferences("xdfw", Context.MODE_PRIVATE);
		user.setText(pref.getString("username", ""));
		pwd = (EditText) findViewById(R.id.pwdedit);
		pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					login();
				}
				// False is returned even after login, so the editor still performs its default
				// Done handling.
				return false;
			}
		});

		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				dismiss();
			}
		});
		Button logButton = (Button) findViewById(R.id.logbtn);
		logButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				login();
			}
		});
		Button rgButton = (Button) findViewById(R.id.right);
		rgButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				Intent regIntent = new Intent();
				regIntent.setClass(mContext, RegistActivity.class);
				mContext.startActivity(regIntent);
			}
		});

		// Fires once, 500 ms after creation, to toggle the soft keyboard for the form; the task
		// runs on the timer's own thread, not the UI thread.
		final Timer KeyBoardTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) user.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				// One shot: ends the timer's thread.
				KeyBoardTimer.cancel();
			}
		};
		KeyBoardTimer.schedule(task, 500);
	}

	private void login() {
		// Either field being empty stops here with a toast, before any progress dialog or request
		// is created.
		if (user.getText().length() == 0 || user.getText() == null) {
			Toast.makeText(mContext, "请输入用户名", Toast.LENGTH_SHORT).show();
			return;
		}
		if (pwd.getText().length() == 0 || pwd.getText() == null) {
			Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}

		// Not cancelable, so the back key cannot dismiss it; the finish listener is the only place
		// that closes it.
		mWaitingDialog = ProgressDialog.show(mContext, "", "登录中...", true,
				false);
		task = new NetWork.NetWorkLogin();
		task.context = getContext();
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

			@Override
			public void onFinished(NetWork.NewWorkTask task) {
				mWaitingDialog.dismiss();
				mWaitingDialog = null;
				// mCode 1 is success; the saved ID and token are read from Utils.GetUserInfo() at
				// this point, after the login task has finished.
				if (LoginDialog.this.task.mCode == 1) {
					PersonActivity.bNeedFresh = true;
					dismiss();
					Toast.makeText(mContext, "登录成功", Toast.LENGTH_SHORT).show();
					// Each value gets its own edit and synchronous commit, so three separate
					// writes happen in sequence.
					pref.edit().putString("username", user.getText().toString())
							.commit();
					pref.edit().putString("m_uID", Utils.GetUserInfo().m_uID).commit();
					pref.edit().putString("refreshToken", Utils.GetUserInfo().refreshToken)
					.commit();
				} else {
					// On failure the dialog stays open with its input, and the task's error text
					// is appended to the message.
					Toast.makeText(mContext,
							"登录失败" + LoginDialog.this.task.error,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		task.execute(user.getText().toString(), pwd.getText().toString());
	}
}
