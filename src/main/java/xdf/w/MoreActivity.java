/*
 * Shows the settings screen, whose header and buttons switch between a logged-in and a logged-out
 * look depending on whether Utils.GetUserInfo() is null. When logged in, Refresh draws the header
 * and starts NetWork.NetWorkGetUserInfo, whose result fills the mood box. The change button copies
 * that result's profile fields into NetWork.NetWorkChangeUserInfo along with the new mood. The
 * login button either logs out or opens LoginDialog, and both paths end in Refresh. The remaining
 * buttons open other screens or a share prompt; the button1 and button2 screens open only when
 * logged in.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.api.sns.UMSnsService;

import xdf.utility.GetRoundedImageTask;
import xdf.utility.NetWork;
import xdf.utility.Utils;

public class MoreActivity extends Activity {
	/**
	 * Null until the first logged-in Refresh; the change button reads its result code and profile
	 * fields.
	 */
	NetWork.NetWorkGetUserInfo getUserInfo;
	EditText editText;
	/**
	 * Non-null while a change request runs; the change button checks it, so further taps do
	 * nothing until the finish listener clears it.
	 */
	private ProgressDialog mWaitingDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				MoreActivity.this.finish();
			}
		});
		editText = (EditText) findViewById(R.id.editText);

		findViewById(R.id.buttonChange).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Utils.GetUserInfo() != null) {
							// Trimmed first, so input made only of spaces counts as empty.
							String str = editText.getText().toString().trim();
							if (str.length() == 0) {
								Toast.makeText(MoreActivity.this, "请填写心情",
										Toast.LENGTH_SHORT).show();
								return;
							}

							// The request starts only once the profile load has finished with code
							// 1 and no change is in flight; otherwise the tap silently does
							// nothing.
							if (getUserInfo != null
									&& getUserInfo.mCode == 1
									&& mWaitingDialog == null) {
								mWaitingDialog = ProgressDialog.show(
										MoreActivity.this, "", "修改中...", true,
										false);

								// Every other profile field is copied unchanged from the loaded
								// profile, and only Emotion takes the new text.
								NetWork.NetWorkChangeUserInfo t = new NetWork.NetWorkChangeUserInfo();
								t.Name = getUserInfo.Name;
								t.Sex = getUserInfo.Sex;
								t.Birthday = getUserInfo.Birthday;
								t.Province = getUserInfo.Province;
								t.City = getUserInfo.City;
								t.Area = getUserInfo.Area;
								t.BlogUrl = getUserInfo.BlogUrl;
								t.Emotion = str;
								t.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

									@Override
									public void onFinished(NetWork.NewWorkTask task) {
										mWaitingDialog.dismiss();
										mWaitingDialog = null;
										if (task.mCode == 1) {
											Toast.makeText(MoreActivity.this,
													"修改成功", Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast.makeText(
													MoreActivity.this,
													"修改失败 " + task.error,
													Toast.LENGTH_SHORT).show();
										}
									}

								});
								t.execute();
							}
						}
					}
				});

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Utils.GetUserInfo() != null) {
					Intent intent = new Intent(MoreActivity.this,
							AttentionActivity.class);
					startActivity(intent);

				}

			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Utils.GetUserInfo() != null) {
					Intent intent = new Intent(MoreActivity.this,
							PushActivity.class);
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MoreActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes a fixed share text; the last argument is null.
				UMSnsService.share(MoreActivity.this,
						"我在用 @新东方问吧，你也来试试吧！", null);
			}
		});
		findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						FeedbackActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AppWallActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.buttonLogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log();
					}
				});
		// Draws the initial state at once; when logged in this also starts the profile load that
		// the change button waits for.
		Refresh();
	}

	public void Log() {
		Utils.UserInfo userinfo = Utils.GetUserInfo();
		if (userinfo != null) {
			// Logged in: log out and redraw at once. Logged out: open the login dialog and redraw
			// when it closes, whether or not login succeeded.
			Utils.UserLogout();
			Refresh();
		} else {
			LoginDialog dlg = new LoginDialog(MoreActivity.this);
			dlg.show();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Refresh();
				}
			});
		}
	}

	/**
	 * Does nothing beyond the superclass, so returning from another screen does not redraw; only
	 * onCreate and Log call Refresh.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	public void Refresh() {
		Utils.UserInfo userinfo = Utils.GetUserInfo();

		if (userinfo != null) {
			((TextView) findViewById(R.id.name)).setText(userinfo.mUserName);
			((TextView) findViewById(R.id.textView1)).setText("粉丝：" + userinfo.mRate);
			((TextView) findViewById(R.id.textView2)).setText("回答："
					+ userinfo.mAnswer);
			((TextView) findViewById(R.id.textView3)).setText("提问："
					+ userinfo.mAsk);
			GetRoundedImageTask.LoadImage(userinfo.mAvatar,
					(ImageView) findViewById(R.id.face), Utils.dip2px(MoreActivity.this, 3.0F));

			findViewById(R.id.buttonChange).setBackgroundResource(
					R.drawable.bt_xiugai_set_yidenglu);
			findViewById(R.id.buttonLogin).setBackgroundResource(
					R.drawable.bt_set_yidenglu);
			((Button) findViewById(R.id.buttonLogin)).setText("退出此账号");
			((Button) findViewById(R.id.button1))
					.setTextColor(Color.parseColor("#333333"));
			((Button) findViewById(R.id.button2))
					.setTextColor(Color.parseColor("#333333"));

			// A fresh load starts on every logged-in Refresh; its listener writes Emotion into the
			// mood box whatever the result code.
			getUserInfo = new NetWork.NetWorkGetUserInfo();
			getUserInfo.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
				@Override
				public void onFinished(NetWork.NewWorkTask task) {
					editText.setText(getUserInfo.Emotion);
				}
			});
			getUserInfo.execute();
		} else {
			((TextView) findViewById(R.id.name)).setText("您未登录");
			((TextView) findViewById(R.id.textView1)).setText("采纳：0%");
			((TextView) findViewById(R.id.textView2)).setText("回答：0");
			((TextView) findViewById(R.id.textView3)).setText("提问：0");
			((ImageView) findViewById(R.id.face)).setImageResource(R.drawable.box_user_set_weidenglu);
			findViewById(R.id.buttonChange).setBackgroundResource(
					R.drawable.bt_xiugai_set_weidenglu);
			findViewById(R.id.buttonLogin).setBackgroundResource(
					R.drawable.bt_set_weidenglu);
			((Button) findViewById(R.id.buttonLogin)).setText("请登录");
			((Button) findViewById(R.id.button1))
					.setTextColor(Color.parseColor("#c6c6c6"));
			((Button) findViewById(R.id.button2))
					.setTextColor(Color.parseColor("#c6c6c6"));
			// Clears any mood text left over from a logged-in state.
			editText.setText("");
		}
	}
}
