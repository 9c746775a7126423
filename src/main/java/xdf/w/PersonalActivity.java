/*
 * Edits a user's personal details: real name, birth date, sex, a province/city/area chain and an
 * avatar from the camera or the gallery. onCreate starts an area-data task behind a progress
 * dialog, fills the fields from cached user info and wires the pickers. The province and city
 * strings remember the last choices, so picking a different parent clears the labels below it. The
 * birth date moves between the text view, the brith array and the shared calendar. An avatar
 * result ends up both in mBitmap and as JPEG bytes in mContent.
 */
package xdf.w;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import xdf.utility.ImageDownloadTask;
import xdf.utility.NetWork;
import xdf.utility.Utils;

/***********************************************************
 * 个人资料的实现 
 ***********************************************************/
public class PersonalActivity extends Activity {
	/** 真实姓名 */
	private TextView realnameTxt;
	/** 出生日期 */
	private TextView brithTextView;
	/** 头像 */
	private ImageView avatarView;
	/** 性别：男 */
	private RadioButton maleButton;
	/** 性别：女 */
	private RadioButton femaleButton;
	/** 省份 */
	private Button provinceButton;
	/** 城市 */
	private Button cityButton;
	/** 地区 */
	private Button areaButton;

	/**
	 * Shown while the area task runs; its listener dismisses it and nulls the field.
	 */
	private ProgressDialog mWaittingDialog;

	/**
	 * Its areas field is passed to every province, city and area picker dialog.
	 */
	NetWork.ParseAreaXml taskAreaXml;
	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	final int CAMERA = 0;
	final int PHOTO = 1;

	/**
	 * JPEG bytes of the current avatar choice, re-encoded at quality 100.
	 */
	byte[] mContent;

	Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		realnameTxt = (TextView) findViewById(R.id.realnameTxt);
		brithTextView = (TextView) findViewById(R.id.brithTextView);
		avatarView = (ImageView) findViewById(R.id.avatarView);
		maleButton = (RadioButton) findViewById(R.id.maleButton);
		femaleButton = (RadioButton) findViewById(R.id.femaleButton);
		provinceButton = (Button) findViewById(R.id.provinceButton);
		cityButton = (Button) findViewById(R.id.cityButton);
		areaButton = (Button) findViewById(R.id.areaButton);

		mWaittingDialog = ProgressDialog.show(PersonalActivity.this, "", "加载中..");

		// 查询省市县
		taskAreaXml = new NetWork.ParseAreaXml();
		taskAreaXml.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			public void onFinished(NetWork.NewWorkTask task) {
				// Any code other than 1 shows an error toast, and the dialog is dismissed in
				// either case.
				if (taskAreaXml.mCode != 1)
					Toast.makeText(PersonalActivity.this, Utils.getErrorString(taskAreaXml.mCode), Toast.LENGTH_SHORT)
							.show();

				if (mWaittingDialog != null) {
					mWaittingDialog.dismiss();
					mWaittingDialog = null;
				}
			}
		});
		taskAreaXml.execute(PersonalActivity.this);

		// 加载本地数据
		if (Utils.GetUserInfo() != null) {
			realnameTxt.setText(Utils.GetUserInfo().mRealName);
			// Keeps only the text before the first "T", so "1990-05-01T00:00:00" shows as
			// "1990-05-01".
			brithTextView.setText(Utils.GetUserInfo().mBirthday.split("T")[0]);
			// 1 checks male and 2 checks female; any other value leaves both unchecked.
			if (Utils.GetUserInfo().mSex == 1)
				maleButton.setChecked(true);
			else if (Utils.GetUserInfo().mSex == 2)
				femaleButton.setChecked(true);
		}

		// 点击出生日期
		brithTextView.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Only digits-dash-digits-dash-digits text is parsed, so "1990-5-1" gives
				// {"1990","5","1"}; otherwise brith keeps its last value, which starts as null.
				if (brithTextView.getText().toString().matches("\\d+-\\d+-\\d+"))
					brith = brithTextView.getText().toString().split("-");
				show(brith);
			}
		});
		// 点击选归属省份
		provinceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFunction dialog = new DialogFunction(PersonalActivity.this,
						DialogFunction.DialogType.PROVINCE, taskAreaXml.areas);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (((DialogFunction) dialog).getArea() != null) {
							// A province that differs from the last one empties the city and area
							// labels, because the old names belong to the old province.
							if (!province.equals(((DialogFunction) dialog).getArea().mName)) {
								// 清空城市和区县
								cityButton.setText("");
								areaButton.setText("");
							}
							provinceButton.setText(((DialogFunction) dialog).getArea().mName);
							province = ((DialogFunction) dialog).getArea().mName;
						}
					}
				});
				dialog.show();
			}
		});
		// 点击选归属城市
		cityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The city picker needs a province label that is neither empty nor the placeholder
				// prompt.
				if (provinceButton.getText().length() != 0
						&& !provinceButton.getText().equals("请选择省份")) {
					DialogFunction dialog = new DialogFunction(PersonalActivity.this,
							DialogFunction.DialogType.CTIY, taskAreaXml.areas);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (((DialogFunction) dialog).getArea() != null) {
								// A changed city empties the area label; the area choice itself is
								// kept only as button text.
								if (!city.equals(((DialogFunction) dialog).getArea().mName)) {
									// 清空区县
									areaButton.setText("");
								}
								cityButton.setText(((DialogFunction) dialog).getArea().mName);
								city = ((DialogFunction) dialog).getArea().mName;
							}
						}
					});
					dialog.show();
				} else {
					Toast.makeText(PersonalActivity.this, "请选择省份", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 点击选归属地区
		areaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cityButton.getText().length() != 0
						&& !cityButton.getText().equals("请选择城市")) {
					DialogFunction dialog = new DialogFunction(PersonalActivity.this,
							DialogFunction.DialogType.AREA, taskAreaXml.areas);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (((DialogFunction) dialog).getArea() != null) {
								areaButton.setText(((DialogFunction) dialog).getArea().mName);
							}
						}
					});
					dialog.show();
				} else {
					Toast.makeText(PersonalActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// 设置头像
		avatarView.setScaleType(ImageView.ScaleType.FIT_XY);
		// A stored avatar URL is downloaded directly; without one, a signed-in user's picture is
		// requested by user ID.
		if(Utils.GetUserInfo() != null && Utils.GetUserInfo().mAvatar != null && Utils.GetUserInfo().mAvatar.length() > 0)
			ImageDownloadTask.LoadImage(Utils.GetUserInfo().mAvatar, avatarView);
		else if(Utils.GetUserInfo() != null)
		{
			NetWork.GetUserPicTask t = new NetWork.GetUserPicTask();
			t.execute(Utils.GetUserInfo().mID, avatarView);
		}
		avatarView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CharSequence[] items = { "拍照", "手机相册" };
				AlertDialog.Builder builder = new AlertDialog.Builder(PersonalActivity.this);
				builder.setTitle("插入图片");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The item index follows the items array: 0 opens the camera, 1 opens the
						// gallery.
						switch (item) {
						case 0:
							// 启动照相
							Intent getImageByCamera = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(getImageByCamera, CAMERA);
							break;
						case 1:
							Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType("image/jpeg");// 这是start一个可以给我们一个图片Uri的intent
							startActivityForResult(getImage, PHOTO);
							break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Last parsed birth date as year, 1-based month and day strings.
	 */
	private String[] brith;
	/**
	 * Last chosen province and city names, compared on the next pick to decide whether to clear
	 * dependent labels.
	 */
	private String province = "", city = "";

	/**
	 * 选择出生日期
	 */
	private Calendar calendar = Calendar.getInstance();
	private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDate();
		}
	};

	public void show(String[] birth) {
		if (birth != null) {
			// The text month is 1-based and the dialog expects 0-based, so "1990-05-01" opens on
			// May.
			new DatePickerDialog(PersonalActivity.this, listener, Integer.parseInt(birth[0]),
					Integer.parseInt(birth[1]) - 1, Integer.parseInt(birth[2])).show();
		} else
			new DatePickerDialog(PersonalActivity.this, listener, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void updateDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Writes the date back as yyyy-MM-dd, which the click handler's pattern parses on the next
		// tap.
		brithTextView.setText(sdf.format(calendar.getTime()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resolver = getContentResolver();
		if (requestCode == PHOTO) {
			try {
				// 获得图片的uri
				Uri originalUri = data.getData();
				// The picked image is read, decoded and then re-encoded as JPEG, so mContent holds
				// JPEG bytes whatever the source format.
				mContent = Utils.readStream(resolver.openInputStream(originalUri));
				mBitmap = Utils.getPicFromBytes(mContent, null);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				mContent = baos.toByteArray();

				// 显得到bitmap图片
				avatarView.setImageBitmap(mBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == CAMERA) {
			try {
				super.onActivityResult(requestCode, resultCode, data);
				// Without an output URI, the camera intent returns a small bitmap under the "data"
				// extra.
				mBitmap = (Bitmap) data.getExtras().get("data");

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				mContent = baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			}
			avatarView.setImageBitmap(mBitmap);
		}
	}
}
