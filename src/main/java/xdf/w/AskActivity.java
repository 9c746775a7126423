/*
 * Builds and submits a question made of text of up to 50 characters and an optional square
 * picture. Voice input goes into the same text field through a RecordCoverView. A picture comes
 * from the camera or the gallery and passes through the system crop activity into a second temp
 * file. It is then decoded, compressed into the JPEG bytes held in pic, and shown as a preview,
 * and the preview's visibility decides whether those bytes are sent. Submitting needs a logged-in
 * user and runs a NetWork.CommitAskTask, with mWaitingDialog serving as the in-flight guard. The
 * userID taken from the launching intent decides between plain finishing and confirmation dialogs
 * when leaving.
 */
package xdf.w;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import xdf.utility.NetWork;
import xdf.utility.RecordCoverView;
import xdf.utility.Utils;

public class AskActivity extends Activity {
	/**
	 * Maximum character count; it drives both the remaining-count label and the over-length check
	 * in CommitData.
	 */
	final int textLength = 50;
	TextView fontlength;
	private ProgressDialog mWaitingDialog;
	ImageView imageView;
	/**
	 * JPEG bytes of the last cropped picture, set by setPicToView. They are sent only while
	 * imageView is visible, so hiding the preview drops the picture from the next submission
	 * without clearing these bytes.
	 */
	byte[] pic;
	RecordCoverView recordCoverView;
	private EditText titleEdt;
	Bitmap mBitmap;
	/**
	 * Read from the "userid" extra and -1 when absent. -1 turns the back key and the top-left
	 * button into confirmation dialogs; any other value is sent as teacherID.
	 */
	long userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask);
		fontlength = (TextView) findViewById(R.id.zishu);

		titleEdt = (EditText) findViewById(R.id.titleEdit);
		imageView = (ImageView) findViewById(R.id.imageViewPic);
		// The tag is 1 once a non-delete key has arrived and 0 otherwise. A delete on an empty
		// field hides the picture only when the tag is already 0, then resets it to 0. Because the
		// tag starts at 0, a delete on an empty field before any typing hides the picture at once.
		titleEdt.setTag(0);
		titleEdt.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
					if (titleEdt.getText().toString().length() == 0) {
						if ((Integer) titleEdt.getTag() == 0)
							imageView.setVisibility(View.GONE);
						titleEdt.setTag(0);
					}
				} else
					titleEdt.setTag(1);

				// Returning false leaves the key to the EditText as well, so typing and deleting
				// still change the text.
				return false;
			}

		});

		recordCoverView = (RecordCoverView) findViewById(R.id.recordCoverView);
		recordCoverView.path = Utils.GetTempRecordPath(".wav");
		userID = getIntent().getLongExtra("userid", -1);
		findViewById(R.id.imageViewPhote).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Removes temp files left by an earlier pick before the paths are replaced
						// with new time-stamped names.
						deleteFile();
						Date date = new Date();
						long time = date.getTime();
						// filePath1 receives the camera capture and filePath2 the crop output. The
						// shared millisecond value keeps each attempt's names distinct; for
						// example, time 1000 gives "temp1000.jpg" and "temp11000.jpg".
						filePath1 = Utils.GetTempPicPath("temp" + time
								+ ".jpg");
						filePath2 = Utils.GetTempPicPath("temp1" + time
								+ ".jpg");

						InputMethodManager imm = (InputMethodManager) v
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						final CharSequence[] items = { "拍照", "手机相册" };
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AskActivity.this);
						builder.setTitle("插入图片");
						builder.setItems(items,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int item) {

										// Item 0 starts the camera with request code 2, writing to
										// filePath1. Item 1 opens the gallery with request code 1.
										// onActivityResult sends both results on to cropping.
										switch (item) {
										case 0:
											Intent intentFromCapture = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											intentFromCapture
													.putExtra(
															MediaStore.EXTRA_OUTPUT,
															Uri.fromFile(new File(
																	filePath1)));
											startActivityForResult(
													intentFromCapture, 2);
											break;
										case 1:

											Intent intentFromGallery = new Intent(
													Intent.ACTION_PICK, null);

											intentFromGallery
													.setDataAndType(
															MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
															"image/*");
											startActivityForResult(
													intentFromGallery, 1);
											break;
										default:
											break;
										}

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
		findViewById(R.id.imageViewVoice).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						InputMethodManager imm = (InputMethodManager) v
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						// The title field is assigned right before Show, so the cover view always
						// works on this activity's field.
						recordCoverView.editText = titleEdt;
						recordCoverView.Show();
					}
				});

		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no user id, leaving is replaced by a dialog whose positive button only
				// clears the text and hides the picture, and the user stays on this screen.
				if (userID == -1) {
					AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(
							AskActivity.this);
					alertbBuilder
							.setTitle("尚未完成")
							.setMessage("是否从新编辑？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											titleEdt.setText("");
											imageView.setVisibility(View.GONE);
										}
									})
							.setNegativeButton("取消", null).create();
					alertbBuilder.show();
				} else
					finish();
			}
		});

		Button comitbtn = (Button) findViewById(R.id.right);
		comitbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With no stored user info a login dialog appears instead and nothing is sent; the
				// user must tap submit again after logging in.
				if(Utils.GetUserInfo()==null){
					LoginDialog dlg=new LoginDialog(AskActivity.this);
					dlg.show();
				}
				else  CommitData(v);

			}
		});

		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if(Utils.GetUserInfo()==null){
					LoginDialog dlg=new LoginDialog(AskActivity.this);
					dlg.show();
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							
						}
					});
				}
				
			}
		});
		
		titleEdt.addTextChangedListener(new TextWatcher() {
			// Holds the latest text from onTextChanged so that afterTextChanged can compute the
			// remaining count.
			private CharSequence temp;// 当前输入的文本

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				temp = s;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Remaining count is textLength minus the current length. For example, 12
				// characters shows 38, and 55 characters shows -5, which CommitData rejects as too
				// long.
				fontlength.setText("您还可以输入" + (textLength - temp.length())
						+ "个字");
			}
		});
	}

	/**
	 * A non-null mWaitingDialog means a submission is running, so further taps are ignored. Text
	 * must be 1 to textLength characters.
	 */
	public void CommitData( View v ) {
		
		if (mWaitingDialog == null) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			if (titleEdt.getText().toString().length() == 0) {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			} else if (titleEdt.getText().toString().length() > textLength) {
				Toast.makeText(this, "内容不能超过50字", Toast.LENGTH_SHORT).show();
			} else {

				// Assigning the dialog here arms the guard above. onFinished clears it, so another
				// submission can start only after this task reports back.
				mWaitingDialog = ProgressDialog.show(this, "", "提交问题中...");
				final NetWork.CommitAskTask task = new NetWork.CommitAskTask();
				task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {

					@Override
					public void onFinished(NetWork.NewWorkTask finishedTask) {

						// The guard is cleared before the result is checked, so a failed
						// submission can be retried at once.
						mWaitingDialog.dismiss();
						mWaitingDialog = null;
						if (task.mCode == 1) {
							Toast.makeText(AskActivity.this, "提交成功",
									Toast.LENGTH_SHORT).show();
							titleEdt.setText("");
							imageView.setVisibility(View.GONE);
							Intent intent = new Intent(AskActivity.this,
									QuestionActivity.class);
							// The task's returned question id opens QuestionActivity after the
							// form has been cleared.
							intent.putExtra("id", task.qustionID);
							startActivity(intent);
						} else
							Toast.makeText(AskActivity.this, "提交失败",
									Toast.LENGTH_SHORT).show();

					}
				});

				task.content = titleEdt.getText().toString();
				// Picture bytes go along only while the preview is visible, so a picture hidden by
				// the delete-key rule or by the reset dialog is left out.
				if (imageView.getVisibility() == View.VISIBLE)
					task.bytes = pic;
				task.teacherID = userID;
				task.execute();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With a user id every key gets default handling. Without one, the first back press
		// (repeat count 0) opens a leave dialog and consumes the key, and confirming kills the
		// whole process rather than finishing only this activity.
		boolean flag = false;
		if (userID != -1) {
			flag = super.onKeyDown(keyCode, event);

		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) // 点击的是返回键
		{

			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(AskActivity.this);
			alertbBuilder
					.setTitle("真的要离开？")
					.setMessage("你确定要离开？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									int nPid = android.os.Process.myPid();
									android.os.Process.killProcess(nPid);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create();
			alertbBuilder.show();
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);

		return flag;
	}

	/**
	 * Temp paths for the camera output (filePath1) and the crop output (filePath2), assigned each
	 * time the picture button is tapped.
	 */
	String filePath1 = "", filePath2 = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes form a chain: 1 (gallery) and 2 (camera) both lead to startPhotoZoom,
		// whose crop result returns as 3 and is loaded into the preview. Any canceled or failed
		// step deletes the temp files.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case 1:
				if (data != null)
					startPhotoZoom(data.getData());
				break;
			case 2:
				// The capture was written to filePath1 through EXTRA_OUTPUT, so the URI is rebuilt
				// from that path rather than read from data.
				File temp = new File(filePath1);
				startPhotoZoom(Uri.fromFile(temp));
				break;
			case 3:
				setPicToView(filePath2);
				// Deleting after setPicToView is possible because the picture now lives in pic and
				// mBitmap.
				deleteFile();
				break;
			default:
				break;
			}
		} else {
			deleteFile();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void deleteFile() {

		File file = new File(filePath1);
		if (file.exists())
			file.delete();

		file = new File(filePath2);
		if (file.exists())
			file.delete();
	}

	/**
	 * Asks the crop activity for a 1:1 crop scaled to 500×500, written to filePath2 rather than
	 * returned in the intent, with result code 3.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				filePath2)));
		intent.putExtra("return-data", false);

		startActivityForResult(intent, 3);
	}

	private void setPicToView(String path) {

		// Decodes in two passes: the first reads only the bounds, and the second uses a sample
		// size from Utils.calculateInSampleSize targeting 500 to keep the bitmap small. A missing
		// file leaves pic and the preview unchanged.
		File file = new File(path);

		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int inSampleSize = Utils.calculateInSampleSize(options, 500);
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;

			mBitmap = BitmapFactory.decodeFile(path, options);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The decoded bitmap is re-encoded at JPEG quality 100, and those bytes become the
			// upload payload.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			Log.v("", mBitmap.getWidth() + " " + mBitmap.getHeight());

			pic = baos.toByteArray();

			imageView.setImageBitmap(Utils.getRoundedBitmap(mBitmap,
					Utils.dip2px(this, 2.0F)));

			imageView.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Hides the recording cover whenever the activity leaves the foreground, so it is not
		// still open on return.
		recordCoverView.Hide(false);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}
}
