/*
 * A transparent overlay with a centred prompt image that records audio to path between Show and
 * Hide. Unlike RecordCoverView, it shows no level meter, does no text conversion and does not
 * block touches. change swaps the prompt between two images, and Show always resets it to the
 * first. path must be set before Show.
 */
package xdf.utility;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import xdf.w.R;

/**
 * 录音覆盖显示View
 * @see Show开始录音，Hide停止录音
 */
public class RecordMp3View extends RelativeLayout {
	ImageView imageViewMicStatus;
	private ExtAudioRecorder mRecorder;
	public String	path;
	
	public RecordMp3View(Context context) {
		super(context);
		initView();
	}

	public RecordMp3View(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public RecordMp3View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView()
	{
		setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams layoutParams;
		imageViewMicStatus = new ImageView(this.getContext());
		// The id is only needed if relative rules refer to this view.
		imageViewMicStatus.setId(1);
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewMicStatus.setBackgroundResource(R.drawable.tip_speak);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(imageViewMicStatus, layoutParams);
	}
	
	public void Show() {
		this.change(true);
	    this.setVisibility(VISIBLE);
	    startRecording();
	}

	/**
	 * true selects tip_speak and false selects tip_speak2; callers use it to switch the prompt
	 * while recording.
	 */
	public void change(boolean b) {
		if (b) {
			imageViewMicStatus.setBackgroundResource(R.drawable.tip_speak);
		}
		else {
			imageViewMicStatus.setBackgroundResource(R.drawable.tip_speak2);
		}
	}
	
	/**
	 * Does nothing unless a recording is active; flag is not read.
	 */
	public void Hide(boolean flag) {
		if (mRecorder != null) {
		    stopRecording();
	    	this.setVisibility(View.INVISIBLE);
		}
	}

    private void startRecording() {
    	imageViewMicStatus.setTag(0);
    	mRecorder = ExtAudioRecorder.getInstanse(false);
    	mRecorder.setOutputFile(path);
    	mRecorder.prepare();
    	mRecorder.start();
    }

    private void stopRecording() {
        // Nulling mRecorder makes a second Hide call a no-op.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

}
