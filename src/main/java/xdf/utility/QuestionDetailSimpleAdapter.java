/*
 * Extends AskDetailSimpleAdapter for answer rows, adding play-button, adopt and face handling
 * after the parent's binding. The play button is hidden when a row has no audio; otherwise it
 * shows a stop background only for the row whose audio equals the adapter's audio field while not
 * paused. The adopt view appears only when showAdopt is set and the answerer is not the asker.
 * Tapping the face opens TeacherDetailActivity for that answer. ask.answers must line up with the
 * data list, because the same position indexes both.
 */
package xdf.utility;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;
import java.util.Map;

import xdf.w.R;
import xdf.w.TeacherDetailActivity;

public class QuestionDetailSimpleAdapter extends AskDetailSimpleAdapter{
	/** 数据源 */
	public Utils.Ask ask;
	/**
	 * Compared against each row's "audio" entry to find the row that is playing; pause then
	 * chooses between the play and stop backgrounds for it.
	 */
	public String audio = "";
	public boolean pause = false;

	public boolean showAdopt = false;

    public QuestionDetailSimpleAdapter(Context context,
                    List<? extends Map<String, ?>> data, int resource,
                    String[] from, int[] to) {
    	super(context, data, resource, from, to);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		Map<String, ?> mapData = mdata.get(position);
		// ask must be set before rows are drawn, and its answers list must be at least as long as
		// the data list.
		Utils.Answer answer = ask.answers.get(position);

		String rowAudio = (String) mapData.get("audio");
		Button button = (Button) view.findViewById(R.id.play);
		if (rowAudio == null || rowAudio.length() == 0) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setVisibility(View.VISIBLE);
			
			// When audio is null, the background is left as the reused view had it.
			if (audio != null) {
			    // 正在播放这个
				if (rowAudio.equals(audio)) {
					if (pause) {
						button.setBackgroundResource(R.drawable.bt_play);
					}
					else {
						button.setBackgroundResource(R.drawable.bt_stop);
					}
				}
				else {
					button.setBackgroundResource(R.drawable.bt_play);
				}
			}
		}
		
		if (showAdopt) {
			//回答者是提问者本人时不显示采纳
			if (ask.mAskPersonID == answer.mAnswerPersonID
					) {
				view.findViewById(R.id.adopt).setVisibility(View.GONE);
			}
			else {
				view.findViewById(R.id.adopt).setVisibility(View.VISIBLE);
			}
		}
		else {
			view.findViewById(R.id.adopt).setVisibility(View.GONE);
		}
		
		View	face	=	view.findViewById(R.id.face);
		// The position is kept on the view so the click reads the position from the latest bind,
		// not from an earlier one.
		face.setTag(R.id.tag_pos, position);
		face.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TeacherDetailActivity.class);
				Utils.TeacherInfo ti = new Utils.TeacherInfo();
				Utils.Answer answer = ask.answers.get((Integer)v.getTag(R.id.tag_pos));
				ti.mID = answer.mAnswerPersonID;
				ti.mFace = answer.mFace;
				ti.mName = answer.mAnswerPerson;
				// Marks the opened profile as a non-teacher.
				ti.mTeacher = false;	//不是教师
				intent.putExtra("TeacherInfo", ti);
				QuestionDetailSimpleAdapter.this.mContext.startActivity(intent);
			}
		});
		return view;
	}
}
