/*
 * A full-area overlay that records audio to path, animates a mic-level image while recording, then
 * sends the recording to speech-to-text and appends the text to editText. Show resets the buttons,
 * makes the overlay visible and starts recording. Hide(false) stops recording and hides the
 * overlay. Hide(true) stops recording, reads the file into memory, starts a NetWorkAudio2Text task
 * and switches to the converting buttons. updateMicStatus reposts itself every 300 ms. It shows
 * level frames while mRecorder is set, converting frames while editText is set, and hides the
 * overlay once both are null. Clearing editText therefore ends the conversion display. path and
 * editText must be set before Show and Hide(true).
 */
package xdf.utility;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import xdf.w.R;

/**
 * 录音覆盖显示View
 * @see Show开始录音，Hide停止录音
 * 提供取消录音，确定录音取消转换为文字功能
 * 
 */
public class RecordCoverView extends RelativeLayout {
	/**
	 * Its tag holds an Integer tick counter for the converting animation.
	 */
	ImageView imageViewMicStatus;
	private ExtAudioRecorder mRecorder;
	private final Handler mHandler = new Handler();
	public EditText	editText;
	public String	path;
	/**
	 * Kept as a field so the finish listener can read t.text.
	 */
	NetWork.NetWorkAudio2Text	t;
	/**
	 * Each run calls updateMicStatus, which reposts this runnable while recording or converting.
	 */
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};
	
	public RecordCoverView(Context context) {
		super(context);
		initView();
	}

	public RecordCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public RecordCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView()
	{
		setBackgroundColor(Color.parseColor("#bbbbbbbb"));
		
		RelativeLayout.LayoutParams layoutParams;
		// Only the mic image gets an id. The buttons position themselves with ALIGN and BELOW
		// rules against it.
		imageViewMicStatus = new ImageView(this.getContext());
		// The id exists only so the sibling layout rules below can refer to this view.
		imageViewMicStatus.setId(1);
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewMicStatus.setBackgroundResource(R.drawable.speak_promet0);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(imageViewMicStatus, layoutParams);

		//取消
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageViewMicStatus.getId());
		layoutParams.addRule(RelativeLayout.BELOW, imageViewMicStatus.getId());
		ImageView	bt	=	new ImageView(this.getContext());
		bt.setBackgroundResource(R.drawable.bt_s_cancel);
		addView(bt, layoutParams);
		bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 取消
				RecordCoverView.this.Hide(false);
			}
		});
		cancelButton	=	bt;

		//完成
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageViewMicStatus.getId());
		layoutParams.addRule(RelativeLayout.BELOW, imageViewMicStatus.getId());
		bt	=	new ImageView(this.getContext());
		bt.setBackgroundResource(R.drawable.bt_s_down);
		addView(bt, layoutParams);
		bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 完成
				RecordCoverView.this.Hide(true);
			}
		});
		doneButton	=	bt;
		
		//语音正在转换
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Sits in the same spot as the cancel button. Show displays cancelButton and doneButton,
		// while Hide(true) displays only stopConvertingButton.
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageViewMicStatus.getId());
		layoutParams.addRule(RelativeLayout.BELOW, imageViewMicStatus.getId());
		bt	=	new ImageView(this.getContext());
		bt.setBackgroundResource(R.drawable.bt_cancel);
		addView(bt, layoutParams);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordCoverView.this.Hide(false);// 取消
			}
		});
		stopConvertingButton	=	bt;
		// Hidden until Hide(true) enters the converting state.
		stopConvertingButton.setVisibility(GONE);
		
		//屏蔽ontouch
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps taps from reaching the views under the overlay while
				// it is visible.
				return true;
			}
		});
	}
	View	cancelButton;
	View	doneButton;
	View	stopConvertingButton;
	
	
	
	public void Show() {
		// Restores the recording buttons after a previous conversion hid them.
		cancelButton.setVisibility(VISIBLE);
		doneButton.setVisibility(VISIBLE);
		stopConvertingButton.setVisibility(GONE);
	    this.setVisibility(VISIBLE);
	    startRecording();
	}
	
	/**
	 * flag true means finish and convert, false means cancel.
	 */
	public void Hide(boolean flag) {
		if (mRecorder != null) {
		    // Also nulls mRecorder, which switches updateMicStatus to the converting branch on its
		    // next tick.
		    stopRecording();
		    if (flag == false) {
		    	this.editText = null;
				this.setVisibility(INVISIBLE);
		    }
		    else
		    {
		    	try {
					// Shows the first converting frame at once instead of waiting for the next
					// tick.
					imageViewMicStatus.setBackgroundResource(R.drawable.identify_prompt0);
					cancelButton.setVisibility(GONE);
					doneButton.setVisibility(GONE);
					stopConvertingButton.setVisibility(VISIBLE);
			    	
		    		BufferedInputStream	in	=	new BufferedInputStream(new FileInputStream(this.path));
		            ByteArrayOutputStream	out	=	new ByteArrayOutputStream(1024);
		            byte[]	buffer	=	new byte[1024];    
		            int size=0;
		            try {
						// Copies the whole file in 1024-byte chunks; after a read error, whatever
						// was copied so far is still sent.
						while ((size = in.read(buffer)) != -1) {
						    out.write(buffer, 0, size);
						}
						in.close();
		            
		            } catch (IOException e) {
						e.printStackTrace();
					}
					t = new NetWork.NetWorkAudio2Text();
					t.bytes = out.toByteArray();
					t.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
						
						@Override
						public void onFinished(NetWork.NewWorkTask task) {
							// A null editText means the user cancelled during conversion, so the
							// text is dropped. Nulling it afterwards makes the next animation tick
							// hide the overlay.
							if (editText != null) {
								if (t.text != null)
									editText.append(t.text);
								editText = null;
							}
						}
					});
					t.execute();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Ends the converting animation, which then hides the overlay.
					editText = null;
				}
		    }
		}
		else
		{
	    	// With no active recorder, this only ends any running conversion display; the overlay
	    	// hides on the next tick.
	    	this.editText = null;
		}
	}

    private void startRecording() {
    	// Resets the converting-animation counter.
    	imageViewMicStatus.setTag(0);
    	mRecorder = ExtAudioRecorder.getInstanse(false);
    	mRecorder.setOutputFile(path);
    	mRecorder.prepare();
    	mRecorder.start();
        // Starts the 300 ms polling loop.
        updateMicStatus();
    }

    private void stopRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void updateMicStatus() {

        if (mRecorder != null) {
            // Scales amplitude against 32768 into a 0 to 10 range; for example, 16384 gives 5,
            // which selects speak_promet2 because 5 is not below 5 but is below 7.5.
            float ratio = mRecorder.getMaxAmplitude() * 10 / 32768;
            if (ratio < 2.5f) {
            	imageViewMicStatus.setBackgroundResource(R.drawable.speak_promet0);
            } else if (ratio < 5f) {
            	imageViewMicStatus.setBackgroundResource(R.drawable.speak_promet1);
            } else if (ratio < 7.5f) {
            	imageViewMicStatus.setBackgroundResource(R.drawable.speak_promet2);
            } else if (ratio < 10f) {
            	imageViewMicStatus.setBackgroundResource(R.drawable.speak_promet3);
            }
            mHandler.postDelayed(mUpdateMicStatusTimer, 300);
        }
        else {
        	if (editText != null) {
        		int n = (Integer)imageViewMicStatus.getTag();
        		imageViewMicStatus.setTag(n+1);
        		// Each frame lasts 4 ticks (1.2 s), and the cycle repeats every 16 ticks; for
        		// example, tag 5 gives 5 / 4 = 1, so identify_prompt1 is shown.
        		switch (((Integer)imageViewMicStatus.getTag()) / 4 % 4) {
				case 0:
					imageViewMicStatus.setBackgroundResource(R.drawable.identify_prompt0);
					break;
				case 1:
					imageViewMicStatus.setBackgroundResource(R.drawable.identify_prompt1);
					break;
				case 2:
					imageViewMicStatus.setBackgroundResource(R.drawable.identify_prompt2);
					break;
				case 3:
					imageViewMicStatus.setBackgroundResource(R.drawable.identify_prompt3);
					break;
				default:
					break;
				}
        		mHandler.postDelayed(mUpdateMicStatusTimer, 300);
        	}
        	else
        	{
        		// No repost here, so the polling loop stops.
        		this.setVisibility(View.INVISIBLE);
        	}
		}
    }
}
