/*
 * Builds a horizontal row of equally wide text segments from a list of strings and shows exactly
 * one of them with the chosen background. SetInfos rebuilds every child and tags each with its
 * list index. A click on a segment that is not already chosen restyles every child, stores the new
 * index in selected, and passes it to the listener if one is set. Child order, tag value and list
 * index stay the same because SetInfos removes all old views before adding the new ones.
 */
package xdf.utility;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import xdf.w.R;

public class SegmentButton extends LinearLayout{
    OnItemSelectedListener mOnItemSelectedListener;
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
		mOnItemSelectedListener = l;
	}
	public interface OnItemSelectedListener {
		public void onItemSelectedListener(int position);		
	}
    /**
     * Index of the chosen segment. SetInfos resets it to 0, and the click handler changes it.
     */
    public int selected = 0;
    ArrayList<String> mInfos;
    public SegmentButton(Context context) {
        super(context);
        init();
    }
    public SegmentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
    }
    public void SetInfos(ArrayList<String> infos) {
        // One params object is shared by all segments; equal weight 1 splits the row evenly, so
        // three labels each get a third of the width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        mInfos = infos;
        // Calling this again replaces the old segments instead of appending to them, and the
        // first one is selected again.
        this.removeAllViews();
        selected = 0;
        for (int i = 0; i < mInfos.size(); i++) {
            String str = mInfos.get(i);
            TextView bt = new TextView(getContext());
            bt.setGravity(Gravity.CENTER);
            bt.setLayoutParams(params);
            // The tag is the segment's index in mInfos; the click handler reads it back to find
            // which segment was tapped.
            bt.setTag(i);
            bt.setText(str);
            bt.setTextColor(Color.parseColor("#333333"));
            addView(bt);
            if(i == 0) {
            	// The first segment starts with the chosen background, matching selected = 0
            	// above.
            	bt.setBackgroundResource(R.drawable.banner_myanswer);
            }
            else if(i > 0 && i < mInfos.size())
            {
            	bt.setBackgroundResource(R.drawable.banner_unmyanswer);
            }
            else if(i == mInfos.size() - 1){
            	bt.setBackgroundResource(R.drawable.banner_unmyanswer);
            }
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the segment that is already chosen changes nothing and does not
                    // notify the listener.
                    if (selected == (Integer)v.getTag()) {
                        return;
                    }
                    // Walks the children by position, which relies on this view holding only the
                    // segments added by SetInfos, in list order.
                    for (int j = 0; j < mInfos.size(); j++) {
                        TextView bt = (TextView) getChildAt(j);
                        if(j == 0) {							
							if (bt.getTag() == v.getTag()) {
		                        bt.setBackgroundResource(R.drawable.banner_myanswer);
		                        selected = j;
		                    } else {
		                        bt.setBackgroundResource(R.drawable.banner_unmyanswer);
		                    }
						}						
						else if(j > 0 && j < mInfos.size() - 1) {
							if (bt.getTag() == v.getTag()) {
		                        bt.setBackgroundResource(R.drawable.banner_myanswer);
		                        selected = j;
		                    } else {
		                        bt.setBackgroundResource(R.drawable.banner_unmyanswer);
		                    }
						}
						else if(j == mInfos.size() - 1){
							if (bt.getTag() == v.getTag()) {
		                        bt.setBackgroundResource(R.drawable.banner_myanswer);
		                        selected = j;
		                    } else {
		                        bt.setBackgroundResource(R.drawable.banner_unmyanswer);
		                    }
						}
                    }                    
                    // Runs after every background has been updated, with the index of the segment
                    // that was tapped.
                    if(mOnItemSelectedListener != null) {
                    	mOnItemSelectedListener.onItemSelectedListener(selected);
                    }
                }
            });
        }
    }
}
