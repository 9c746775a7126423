/*
 * Shows one question with its answers and lets the user answer by typing or by holding a voice
 * button, play answer audio and adopt an answer. RequestData fetches the question for the "id"
 * extra, stores it in ask, fills the header views and rebuilds datas, the row maps that
 * QuestionDetailSimpleAdapter draws. Adopting, committing an answer and a RESULT_OK activity
 * result all end by calling RequestData again. mWaitingDialog is shared: a caller that opens it
 * leaves it for RequestData's callback to dismiss. mediaPlayer, adapter.audio and adapter.pause
 * together track the answer that is playing, and onPause releases the player.
 */
package xdf.w;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xdf.utility.AskDetailSimpleAdapter;
import xdf.utility.GetRoundedImageTask;
import xdf.utility.ImageDownloadTask;
import xdf.utility.NetWork;
import xdf.utility.QuestionDetailSimpleAdapter;
import xdf.utility.RecordMp3View;
import xdf.utility.Utils;

public class QuestionActivity extends Activity {
	
	public boolean mFavorite;
	Button bt;
	Button btShare;
	Button btAnswer;
	ImageView imageView;
	ImageView change;
	EditText editText;
	Button  buttonSend;
	Button  audio;
	ListView listView;
	private QuestionDetailSimpleAdapter adapter;
	RecordMp3View recordMp3View;
	/**
	 * Holds one map per answer, with the keys title, audio, name, time, face and showLine. The
	 * adapter draws from this same list, so any change needs notifyDataSetChanged.
	 */
	private ArrayList<Map<String,Object>> datas = new ArrayList<>();
	
	/**
	 * Holds at most one player, for the answer whose audio URL is in adapter.audio.
	 */
	MediaPlayer mediaPlayer;
	ProgressBar progressAttention;
	/**
	 * Stays null until the first successful RequestData, so handlers that read it must allow for
	 * that.
	 */
	Utils.Ask ask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question);
		buttonSend = (Button) findViewById(R.id.send);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				send();
				
			}
		});
		
		
		findViewById(R.id.top).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(QuestionActivity.this, QuestionDetailActivity.class);
				// The question is passed through a static field rather than the intent. If the
				// header is tapped before loading, ask is still null and QuestionDetailActivity
				// finishes at once.
				QuestionDetailActivity.ask = ask;
				startActivity(intent);
			}
		});
		
		
		change = (ImageView)findViewById(R.id.change);	
		editText = (EditText)findViewById(R.id.editText);
		audio = (Button) findViewById(R.id.audio);
		
		recordMp3View = (RecordMp3View) findViewById(R.id.recordMpView);
		
		// commit(true) calls Utils.GetTempRecordPath(".wav") again to find the file it uploads, so
		// both calls must name the same file.
		recordMp3View.path = Utils.GetTempRecordPath(".wav");
		
		findViewById(R.id.face).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					// Nobody to show until the question has loaded.
					if(ask == null)
						return;
					Intent intent = new Intent(QuestionActivity.this, TeacherDetailActivity.class);
					Utils.TeacherInfo teacherInfo = new Utils.TeacherInfo();
					teacherInfo.mID = ask.mAskPersonID;
					teacherInfo.mFace = ask.mFace;
					teacherInfo.mName = ask.mAskPerson;
					teacherInfo.mTeacher = false;
					intent.putExtra("TeacherInfo", teacherInfo);
					startActivity(intent);
								
			}
		});
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    if (actionId == EditorInfo.IME_ACTION_SEND) {
			            send();
			    }
			    // Returning false lets the editor's default handling of the action continue after
			    // send.
			    return false;
			}
			});
		
		audio.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing starts the recording view, or shows a login dialog when no user is
				// logged in. Releasing hides the view and commits the voice answer unless the
				// finger ended above the button.
				switch(event.getAction()){
			      case MotionEvent.ACTION_DOWN:{        
			    		if(Utils.GetUserInfo() == null)
			    		{
			    			LoginDialog dlg = new LoginDialog(QuestionActivity.this);			    						    			
			    			dlg.show();
			    		}else{
			    			recordMp3View.Show();
			    		}
			      		Log.v("MotionEvent", "ACTION_DOWN x="+event.getX()+" y="+event.getY());
						break;
					}
		
					  case MotionEvent.ACTION_UP:{       		            
						  // getY is relative to the button, so releasing at y=-40 (40 px above its
						  // top edge) passes false and discards the recording, while y=0 or below
						  // keeps it.
						  recordMp3View.Hide(event.getY() >= 0);	                        		                        			     		                        			                     
	                    //检测是否放弃发送
						if(event.getY() >= 0)
						{
							// Login is checked again because the down handler may have opened the
							// login dialog instead of recording.
							if(Utils.GetUserInfo() != null)
							{
								commit(true);
							}
						}
						Log.v("MotionEvent", "ACTION_UP x="+event.getX()+" y="+event.getY());
	                 	break; 
					  }             	
			        case MotionEvent.ACTION_MOVE:
			        	// Tells the recording view while the finger moves whether releasing at
			        	// that point would send or cancel.
			        	recordMp3View.change(event.getY() >= 0);
			       	break;
			        case MotionEvent.ACTION_OUTSIDE:
			        	Log.v("MotionEvent", "ACTION_OUTSIDE");
			        break;
			        default:
			        	Log.v("MotionEvent", ""+event.getAction());
			      }
				// Returning false lets the Button's own touch handling run too; because the button
				// is clickable it takes the gesture, so the MOVE and UP events still reach this
				// listener.
				return false;
			}
		});
		
		
		change.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between voice mode (audio button shown) and keyboard mode (text box and
				// send button shown, soft keyboard opened).
				if(audio.getVisibility() == View.VISIBLE)
				{
					audio.setVisibility(View.INVISIBLE);
					editText.setVisibility(View.VISIBLE);
					buttonSend.setVisibility(View.VISIBLE);
					change.setImageResource(R.drawable.icon_voice_huidaxiangqing);
					editText.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);        			        			        						
					inputManager.showSoftInput(editText, 0);
				}else{
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					audio.setVisibility(View.VISIBLE);
					editText.setVisibility(View.GONE);
					buttonSend.setVisibility(View.GONE);
					audio.requestFocus(); 
					change.setImageResource(R.drawable.icon_keyborad);
				}
			}
		});
		
		// Defaults to 0 when the extra is missing; commit sends this value as the question ID.
		questionID = getIntent().getLongExtra("id", 0);
			
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = (ListView)findViewById(R.id.answerlist);
		
		adapter = new QuestionDetailSimpleAdapter(this,
				datas, R.layout.answerlistitem, new String[] { "name", "title", "time"},
				new int[] { R.id.name, R.id.title, R.id.time });

		// Converts a 3 dp corner radius to pixels for the round answer faces.
		adapter.imageRound = Utils.dip2px(this, 3);
		adapter.PushUrlImageData("face", R.id.face);				
		adapter.PushButtonClick("play", R.id.play);				
		adapter.PushButtonClick("adopt", R.id.adopt);				
		adapter.setOnButtonClickListener(new AskDetailSimpleAdapter.OnButtonClickListener() {
			
			@Override
			public void onOnButtonClickListener(int pos, String key) {
				// Tapping the playing row pauses or resumes it. Tapping another row releases the
				// old player and starts a new one for that row's audio.
				if(key.equals("play"))
				{
					String audio = (String) datas.get(pos).get("audio");
					if(audio.equals(adapter.audio))
					{
						if(mediaPlayer != null)
						{
							if(mediaPlayer.isPlaying())
							{
								mediaPlayer.pause();
								adapter.pause = true;
							}else
							{
								mediaPlayer.start();
								adapter.pause = false;
							}
						}
						
					}else{
						if(mediaPlayer != null)
						{
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						
						adapter.audio = audio;
						adapter.pause = false;
						// MediaPlayer.create returns null when it cannot prepare the source, so
						// start and the listeners are only used when a player exists.
						mediaPlayer = MediaPlayer.create(QuestionActivity.this, Uri.parse(audio));
						if(mediaPlayer != null)
						{
							mediaPlayer.start();
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Clearing the markers makes every row draw as idle again.
									adapter.audio = "";
									adapter.pause = false;
									adapter.notifyDataSetChanged();
								}
							});
							mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								
								@Override
								public boolean onError(MediaPlayer mp, int what, int extra) {
									adapter.audio = "";
									adapter.pause = false;
									adapter.notifyDataSetChanged();
									// Returning false makes MediaPlayer also call the completion
									// listener, which applies the same reset.
									return false;
								}
							});
						}
					}
					// Redraws the rows so that the tapped row shows its new play or pause state.
					adapter.notifyDataSetChanged();
				}else{
					// The adopt branch shows a dialog that cannot be cancelled while the request
					// runs.
					mWaitingDialog = ProgressDialog.show(QuestionActivity.this, "", 
							"采纳中...", true, false);
					
					// pos is also an index into ask.answers, because RequestData builds datas from
					// that list in the same order.
					final Utils.Answer answer = ask.answers.get(pos);
					final NetWork.AdoptAnswerTask task = new NetWork.AdoptAnswerTask();
					task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
						
						@Override
						public void onFinished(NetWork.NewWorkTask finishedTask) {
							if(task.mCode == 1)
							{							
								// On success the dialog stays up; RequestData reuses it and
								// dismisses it when the refreshed question arrives.
								RequestData();
							}else
							{
								if(mWaitingDialog != null)
								{
									mWaitingDialog.dismiss();
									mWaitingDialog = null;
								}
							}
						}
					});
					task.execute(ask.mID, answer.mID);
				}
			}		
		});
		
		
		listView.setAdapter(adapter);
		// This is the first load; its dialog is dismissed in RequestData's callback.
		RequestData();
		
		// The screen starts in keyboard mode.
		audio.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		buttonSend.setVisibility(View.VISIBLE);
		change.setImageResource(R.drawable.icon_voice_huidaxiangqing);
		
	}
	
	private ProgressDialog mWaitingDialog;
	/**
	 * Fetches the question for the "id" extra and, when the code is 1, rebuilds the header, the
	 * adopt and answer-bar visibility and the answer rows. On any other code the old ask and rows
	 * stay as they were.
	 */
	private void RequestData()
	{
		// A dialog that adopt or commit left open is reused, so only one dialog is shown and this
		// callback dismisses it.
		if(mWaitingDialog == null)
		{
			mWaitingDialog = ProgressDialog.show(this, "", 
					"加载中...", true, false);
		}	
		final NetWork.RequestAskDetailTask task = new NetWork.RequestAskDetailTask();		
		task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
			
			@Override
			public void onFinished(NetWork.NewWorkTask finishedTask) {
				if(mWaitingDialog != null)
				{
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
				}
				
				if(task.mCode == 1)
				{
					ask = task.ask;
					
					adapter.ask = ask;
					if(Utils.GetUserInfo() != null)
					{
						// The asker sees no answer bar for their own question.
						if(ask.mAskPersonID == Utils.GetUserInfo().mID)
						{
							findViewById(R.id.bottom).setVisibility(View.GONE);
						}						
					}
					
					// The adopt buttons show only when no answer has been adopted yet (mAnswerID
					// of 0) and the logged-in user is the asker.
					if((ask.mAnswerID == 0) && (Utils.GetUserInfo() != null) && (ask.mAskPersonID == Utils.GetUserInfo().mID))
					{
						adapter.showAdopt = true;
					}else{
						adapter.showAdopt = false;
					}
					
					((TextView)findViewById(R.id.name)).setText(ask.mAskPerson);
					((TextView)findViewById(R.id.title)).setText(ask.mTitle);
					
					
					GetRoundedImageTask.LoadImage(ask.mFace, (ImageView)findViewById(R.id.face),Utils.dip2px(QuestionActivity.this, 3));
					
					// The pattern gives year-month-day with 24-hour time to the minute, and it is
					// used for both the question and its answers.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					
					((TextView)findViewById(R.id.time)).setText(sdf.format(ask.mTime));
				
					
					if((ask.mQuestionAddition != null) && (ask.mQuestionAddition.length()>0)){
						TextView textView = (TextView)findViewById(R.id.supplay);
						textView.setText("补充问题："+ask.mQuestionAddition);
						textView.setVisibility(View.VISIBLE);
					}
					
					if((ask.images != null)&&(ask.images.size() > 0)){
						ImageView imageView = (ImageView)findViewById(R.id.image);
						ImageDownloadTask.LoadImage(ask.images.get(0).url, imageView);
						imageView.setVisibility(View.VISIBLE);
					}
					// The rows are rebuilt from scratch, so a reload never leaves duplicate rows.
					datas.clear();
					for (int i = 0; i < ask.answers.size(); i++) {
						Utils.Answer answer = ask.answers.get(i);
						Map<String,Object> map = new HashMap<>();											
						map.put("title", answer.mTitle);		
						map.put("audio", answer.mAudio);
						String name = "";
						// The prefix depends on the person type, so a teacher named Li shows as
						// "教师：Li". Any type not listed here gets an empty prefix.
						if(answer.mAnswerPersonType == Utils.AnswerPersonType.APT_TEACHER)
						{
							name="教师：";
						}
						if(answer.mAnswerPersonType == Utils.AnswerPersonType.APT_USER)
						{
							name="网友：";
						}
						if(answer.mAnswerPersonType == Utils.AnswerPersonType.APT_AGENCY)
						{
							name="机构：";
						}
						if(answer.mAnswerPersonType == Utils.AnswerPersonType.APT_NONE)
						{
							name="";
						}
						map.put("name", name + answer.mAnswerPerson);
						map.put("time", sdf.format(answer.mTime));
						map.put("face", answer.mFace);
						// showLine marks the adopted answer, the one whose ID equals
						// ask.mAnswerID.
						if(answer.mID == ask.mAnswerID)
						{
							map.put("showLine", true);
						}
						else
						{
							map.put("showLine", false);
						}
						datas.add(map);				
					}
					
					adapter.notifyDataSetChanged();
					if(!listView.isStackFromBottom()){
						listView.setStackFromBottom(true);
					}		
					listView.setStackFromBottom(false);
				}
			}
		});
		// The extra is read again here, so this is the same ID that is kept in questionID.
		task.execute(getIntent().getLongExtra("id", 0));		
	}
	
	/**
	 * The question ID from the "id" extra, used by commit.
	 */
	long questionID;
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	 protected void onActivityResult(int requestCode, int resultCode,
	           Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		
		// Only a RESULT_OK from a started activity triggers a reload.
		if(resultCode == RESULT_OK)
		{
			 RequestData();
		}		
	}

	/**
	 * Does nothing while any dialog is showing, so a second commit or a load in progress blocks a
	 * new submission. The callback calls RequestData whatever the result, and that call dismisses
	 * the dialog.
	 */
	private void commit(boolean bAudio){
		if(mWaitingDialog == null)
		{
			mWaitingDialog = ProgressDialog.show(this, "", 
					"加载中...", true, false);
			NetWork.CommitAnswerTask task = new NetWork.CommitAnswerTask();
			task.question_id = questionID;
			if(bAudio) {
				task.audio = Utils.GetTempRecordPath(".wav");
			}else {
				// The text is sent without trimming, even though send checked the trimmed length.
				task.content = editText.getText().toString();
			}
			
			task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
				
				@Override
				public void onFinished(NetWork.NewWorkTask task) {
					RequestData();
				}
			});
			task.execute();
		}		
	}
	
	/**
	 * Stops and releases the player so playback does not continue off screen, and resets the row
	 * markers so the rows draw as idle on return.
	 */
	@Override
	protected void onPause() {		
		super.onPause();
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		adapter.audio = "";
		adapter.pause = false;
	}
	
	/**
	 * With no logged-in user this opens the login dialog; otherwise it rejects blank or
	 * whitespace-only text and commits the typed answer.
	 */
	private void send(){
		if(Utils.GetUserInfo() == null)
		{
			LoginDialog dlg = new LoginDialog(QuestionActivity.this);		
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// After a login the visibility rules from RequestData are applied again for
					// the new user; before the question has loaded there is nothing to update.
					if(Utils.GetUserInfo() != null && ask != null)
					{
						if(Utils.GetUserInfo() != null)
						{
							if(ask.mAskPersonID == Utils.GetUserInfo().mID)
							{
								findViewById(R.id.bottom).setVisibility(View.GONE);
							}						
						}
						
						if((ask.mAnswerID == 0) && (Utils.GetUserInfo() != null) && (ask.mAskPersonID == Utils.GetUserInfo().mID))
						{
							adapter.showAdopt = true;
						}else{
							adapter.showAdopt = false;
						}
						adapter.notifyDataSetChanged();
					}
				}
			});
			dlg.show();
		}else{
			String string = editText.getText().toString().trim();
			if(string.length() == 0)
			{
				Toast.makeText(QuestionActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
			}else{
				commit(false);
				 InputMethodManager inputManager =   
					     (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
				 inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}
}
