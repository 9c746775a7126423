/*
 * Collects feedback text and an email address, validates them, and sends them with
 * NetWork.FeedbackTask behind a progress dialog. The keyboard Done action on input_yijian and the
 * bt_zhuce button each read input_phone into content and input_yijian into email. Both run the
 * same checks in the same order and call comitSuggest only when all of them pass. comitSuggest
 * sends whatever content and email currently hold, so they must be set before it runs.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import xdf.utility.NetWork;
import xdf.utility.Utils;

public class FeedbackActivity extends Activity {

	private String content = "";
	private String email = "";
	private NetWork.FeedbackTask task;
	private ProgressDialog mWaitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				FeedbackActivity.this.finish();
			}
		});

		EditText yijian = ((EditText) findViewById(R.id.input_yijian));
		yijian.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView,
					int actionId, KeyEvent event) {
				// True is returned only when a submit was started, marking the Done action
				// consumed; after a failed check or any other action the editor gets false and
				// keeps its default handling.
				boolean finish = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) textView
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textView
							.getWindowToken(), 0);

					content = ((EditText) findViewById(R.id.input_phone))
							.getText().toString();
					email = ((EditText) findViewById(R.id.input_yijian))
							.getText().toString();
					Log.i("input", content);
					Log.i("input _mail", email);
					// Checks run in order: empty content, empty email, then Utils.checkEmail. Only
					// the first failure shows a toast, so with both fields empty just the content
					// prompt appears.
					if (content.length() == 0) {
						Toast.makeText(FeedbackActivity.this, "请输入您的意见",
								Toast.LENGTH_SHORT).show();
					} else if (email.length() == 0) {
						Toast.makeText(FeedbackActivity.this, "请输入您的email",
								Toast.LENGTH_SHORT).show();
					} else if (!Utils.checkEmail(email)) {
						Toast.makeText(FeedbackActivity.this, "请正确的email",
								Toast.LENGTH_SHORT).show();

					} else {
						comitSuggest();
						finish = true;
					}

				}
				return finish;
			}
		});
		findViewById(R.id.bt_zhuce).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						content = ((EditText) FeedbackActivity.this
								.findViewById(R.id.input_phone)).getText()
								.toString();
						email = ((EditText) FeedbackActivity.this
								.findViewById(R.id.input_yijian)).getText()
								.toString();
						Log.i("input", content);
						Log.i("input _mail", email);
						InputMethodManager imm = (InputMethodManager) view
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view
								.getWindowToken(), 0);
						// Same checks and order as the Done handler, but this path has no return
						// value to report.
						if (content.length() == 0) {
							Toast.makeText(FeedbackActivity.this, "请输入您的意见",
									Toast.LENGTH_SHORT).show();
						} else if (email.length() == 0) {
							Toast.makeText(FeedbackActivity.this, "请输入您的email",
									Toast.LENGTH_SHORT).show();
						} else if (!Utils.checkEmail(email)) {
							Toast.makeText(FeedbackActivity.this, "请正确的email",
									Toast.LENGTH_SHORT).show();
						} else {
							comitSuggest();
						}

					}
				});
	}

	public void comitSuggest() {

		// Indeterminate and not cancelable, so the back key cannot close it while the request
		// runs; only the finish listener dismisses it.
		mWaitingDialog = ProgressDialog.show(this, "", "提交中...", true, false);
		task = new NetWork.FeedbackTask();
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

			@Override
			public void onFinished(NetWork.NewWorkTask task) {

				mWaitingDialog.dismiss();
				mWaitingDialog = null;
				// An mCode of 1 counts as success and closes the screen; any other code leaves the
				// input in place so the user can submit again.
				if (task.mCode == 1)

				{
					Toast.makeText(FeedbackActivity.this, "提交成功",
							Toast.LENGTH_SHORT).show();
					FeedbackActivity.this.finish();

				} else {
					Toast.makeText(FeedbackActivity.this, "提交失败，请重试...",
							Toast.LENGTH_SHORT).show();

				}

			}
		});
		// content is passed first and email second; FeedbackTask receives them in this order.
		task.execute(content, email);
	}

}
