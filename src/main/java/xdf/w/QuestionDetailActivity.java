/*
 * Shows the header of a question without any network request: asker name, title, rounded face,
 * time, supplement text and the first image. All of it comes from the static ask, which the caller
 * sets before starting the activity; the activity finishes at once when ask is null. Tapping the
 * face opens TeacherDetailActivity for the asker, with mTeacher set to false.
 */
package xdf.w;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import xdf.utility.GetRoundedImageTask;
import xdf.utility.ImageDownloadTask;
import xdf.utility.Utils;

public class QuestionDetailActivity extends Activity {
	/**
	 * Set by the starting activity just before startActivity, and read here in onCreate and in the
	 * face handler.
	 */
	public static Utils.Ask ask;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ask is gone when the process was restarted; the question screen below loads it again.
		if(ask == null) {
			finish();
			return;
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.questiondetail);		
		// The answer bar is hidden because this screen is read-only.
		findViewById(R.id.bottom).setVisibility(View.GONE);

		findViewById(R.id.face).setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(QuestionDetailActivity.this, TeacherDetailActivity.class);
				Utils.TeacherInfo teacherInfo = new Utils.TeacherInfo();
				teacherInfo.mID = ask.mAskPersonID;
				teacherInfo.mFace = ask.mFace;
				teacherInfo.mName = ask.mAskPerson;
				teacherInfo.mTeacher = false;
				intent.putExtra("TeacherInfo", teacherInfo);
				startActivity(intent);

			}
		});

		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		RequestData();
	}
	
	
	/**
	 * Fills the header views from ask right away, with the same formatting and optional supplement
	 * and image rules as QuestionActivity.
	 */
	private void RequestData()
	{

		((TextView)findViewById(R.id.name)).setText(ask.mAskPerson);
		((TextView)findViewById(R.id.title)).setText(ask.mTitle);
		
		
		GetRoundedImageTask.LoadImage(ask.mFace, (ImageView)findViewById(R.id.face),Utils.dip2px(this, 3));
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		((TextView)findViewById(R.id.time)).setText(sdf.format(ask.mTime));
	
		
		// The supplement view shows only for non-empty text; otherwise it keeps the visibility set
		// in the layout.
		if((ask.mQuestionAddition != null) && (ask.mQuestionAddition.length()>0)){
			TextView textView = (TextView)findViewById(R.id.supplay);
			textView.setText("补充问题："+ask.mQuestionAddition);
			textView.setVisibility(View.VISIBLE);
		}
		
		// Only the first image of the question is shown.
		if((ask.images != null)&&(ask.images.size() > 0)){
			ImageView imageView = (ImageView)findViewById(R.id.image);
			ImageDownloadTask.LoadImage(ask.images.get(0).url, imageView);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
