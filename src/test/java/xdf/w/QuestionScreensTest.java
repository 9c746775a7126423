/*
 * Covers the browse tab, the question screen and the answer and follow-up screens. The test signs
 * in, creates questions and answers through Screens helpers, then opens each screen and waits on
 * its list adapter. Row counts include a footer row after each page of ten, so one full page shows
 * 11 and two pages of twelve show 13. Several steps start a refresh or filter while the next page
 * is still loading. They check that the stale page is not appended.
 */
package xdf.w;

import static org.junit.Assert.assertEquals;
import static xdf.w.Screens.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import xdf.utility.Utils;

public class QuestionScreensTest extends AppTest {
	/**
	 * Reads the title text from the row view the list would show at that position.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) Screens.row(list, position).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void browseTabPagesByTenAndFiltersByCategory() {
		signIn();
		for (int i = 1; i <= 11; i++)
			Screens.ask("数学题" + i);
		Screens.ask("托福怎么准备");
		Utils.UserLogout();
		XdfwActivity app = launch();
		// Waiting for all four categories before switching tabs means the filter menu later lists
		// them all.
		waitFor("the categories", () -> Utils.categories.size() == 4);
		app.getTabHost().setCurrentTabByTag(XdfwActivity.TAB_ANSWER);
		AnswerActivity browse = (AnswerActivity) app.getCurrentActivity();
		ListView list = (ListView) browse.findViewById(R.id.questionsList);
		waitFor("the first page", () -> list.getAdapter().getCount() == 11);
		assertEquals("托福怎么准备", title(list, 0));
		Screens.scrollToFooter(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 13);
		// Newest first: position 0 is 托福怎么准备, and position 11, the last real row, is the oldest
		// 数学题1.
		assertEquals("数学题1", title(list, 11));

		signIn();
		Screens.ask("刚问的数学题");
		browse.findViewById(R.id.left).performClick(); // refresh
		waitFor("the refreshed list", () -> list.getAdapter().getCount() > 1 && title(list, 0).equals("刚问的数学题"));
		// Refreshing drops back to a single page: 10 results plus the footer.
		assertEquals(11, list.getAdapter().getCount());
		// A refresh while the next page is still loading must still end at 11 rows, so the late
		// page is not appended.
		Screens.scrollToFooter(list); // a refresh while the next page is on the way
		browse.findViewById(R.id.left).performClick();
		waitFor("the refreshed list", () -> list.getAdapter().getCount() == 11 && title(list, 0).equals("刚问的数学题"));

		// the filter: the menu lists the categories, all chosen; select-all, then the second off
		browse.findViewById(R.id.right).performClick();
		assertEquals(4, app.simpleAdapter.getCount());
		assertTrue(app.checkBox.isChecked());
		// Unchecking one category clears select-all. Pressing select-all checks every entry again,
		// including item 1.
		app.listView.performItemClick(null, 1, 1);
		assertFalse(app.checkBox.isChecked());
		app.checkBox.performClick();
		assertTrue(app.checkBox.isChecked());
		assertTrue((Boolean) app.mDatas.get(1).get("check"));
		app.listView.performItemClick(null, 1, 1);
		Screens.scrollToFooter(list); // the menu closes while the next page is on the way
		// Closing the menu applies the filter; the page that was loading must not be added to the
		// filtered list.
		app.sideMenuView.hideMenu();
		waitFor("the filtered list", () -> list.getAdapter().getCount() == 11 && title(list, 0).equals("刚问的数学题"));

		Screens.clickRow(list, 0);
		assertEquals(QuestionActivity.class.getName(), Screens.nextStarted(browse).getComponent().getClassName());

		assertTrue(browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("真的要离开？", shadowOf(ask).getTitle().toString());
	}

	private static ListView answers(QuestionActivity screen) {
		return (ListView) screen.findViewById(R.id.answerlist);
	}

	@Test
	public void questionShowsItsAnswersAndTakesATextAnswer() {
		Utils.UserInfo asker = signIn();
		long id = Screens.ask("几何题怎么做");
		Screens.actAsTeacher(1, "王老师");
		Screens.answer(id, "用勾股定理");
		Utils.UserLogout();
		signIn();
		QuestionActivity screen = Screens.start(QuestionActivity.class, Screens.question(id));
		ListView list = answers(screen);
		waitFor("the answers", () -> list.getAdapter().getCount() == 1);
		assertEquals("几何题怎么做", text(screen.getWindow().getDecorView(), R.id.title));
		assertEquals(asker.mUserName, text(screen.getWindow().getDecorView(), R.id.name));
		// Teacher answers carry the 教师： prefix; the face view holds the avatar URL as its tag, and
		// clicking it opens a profile for user 1.
		assertEquals("教师：王老师", text(Screens.row(list, 0), R.id.name));
		assertEquals("用勾股定理", text(Screens.row(list, 0), R.id.title));
		View face = Screens.row(list, 0).findViewById(R.id.face);
		assertEquals("http://w.example/avatar/1.png", face.getTag());
		face.performClick();
		Utils.TeacherInfo who = (Utils.TeacherInfo) Screens.nextStarted(screen).getSerializableExtra("TeacherInfo");
		assertEquals(1, who.mID);
		assertFalse(who.mTeacher);

		EditText input = (EditText) screen.findViewById(R.id.editText);
		// Spaces only count as empty and are refused with the same message as no text.
		input.setText("   ");
		screen.findViewById(R.id.send).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		input.setText("我也想知道");
		screen.findViewById(R.id.send).performClick();
		waitFor("the new answer", () -> list.getAdapter().getCount() == 2);
		// An answer from a non-teacher is listed with the 网友： prefix.
		assertTrue(text(Screens.row(list, 1), R.id.name).startsWith("网友："));

		Utils.UserLogout();
		screen.findViewById(R.id.send).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
	}

	@Test
	public void onlyTheAskerAdoptsAndOnlyOnce() {
		Utils.UserInfo asker = signIn();
		long id = Screens.ask("化学元素周期表");
		Screens.actAsTeacher(3, "张老师");
		Screens.answer(id, "先背前二十个");
		// actAsTeacher switched the signed-in user, so the asker is restored before opening the
		// question.
		Utils.UserLogin(asker);
		QuestionActivity screen = Screens.start(QuestionActivity.class, Screens.question(id));
		ListView list = answers(screen);
		waitFor("the answers", () -> list.getAdapter().getCount() == 1);
		// The asker gets no answer bar but does get an adopt button on each answer.
		assertEquals(View.GONE, screen.findViewById(R.id.bottom).getVisibility());
		View row = Screens.row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.adopt).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.fetchmark).getVisibility());
		row.findViewById(R.id.adopt).performClick();
		// each bound row loads its face, so the wait reads the row's data, not a bound row
		waitFor("the adopted answer", () -> Boolean.TRUE.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("showLine")));
		assertEquals(View.VISIBLE, Screens.row(list, 0).findViewById(R.id.fetchmark).getVisibility());
		assertEquals(View.GONE, Screens.row(list, 0).findViewById(R.id.adopt).getVisibility());

		Utils.UserLogout();
		signIn();
		QuestionActivity other = Screens.start(QuestionActivity.class, Screens.question(id));
		waitFor("the answers", () -> answers(other).getAdapter().getCount() == 1);
		// After signing out and in again, the adopt button stays hidden on the already adopted
		// answer.
		assertEquals(View.GONE, Screens.row(answers(other), 0).findViewById(R.id.adopt).getVisibility());
	}

	/**
	 * Down time and event time are 0, and x is fixed at 10; only the action and y vary.
	 */
	private static void touch(View view, int action, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void voiceAnswerIsRecordedEncodedUploadedAndPlayed() throws Exception {
		signIn();
		long id = Screens.ask("怎么练口语");
		Utils.UserLogout();
		signIn();
		QuestionActivity screen = Screens.start(QuestionActivity.class, Screens.question(id));
		waitFor("the question", () -> text(screen.getWindow().getDecorView(), R.id.title).length() > 0);
		// The change button swaps the text input for the hold-to-record button.
		screen.findViewById(R.id.change).performClick();
		Button audio = (Button) screen.findViewById(R.id.audio);
		assertEquals(View.VISIBLE, audio.getVisibility());
		Screens.microphone(8000);
		touch(audio, MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.recordMpView).getVisibility());
		// A real sleep while the button is held lets the recording collect input before release
		// ends it.
		Thread.sleep(300);
		touch(audio, MotionEvent.ACTION_UP, 10);
		ListView list = answers(screen);
		waitFor("the voice answer", () -> list.getAdapter().getCount() == 1);
		String url = (String) ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("audio");
		assertTrue(url, url.startsWith("http://w.example/files/") && url.endsWith(".mp3"));
		byte[] mp3 = Utils.GetUrlByte(url);
		assertTrue(mp3.length > 100);
		// A valid MP3 starts either with an ID3 tag or with a frame whose first byte is 0xFF.
		assertTrue((mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') || (mp3[0] & 0xff) == 0xff);

		// The shadow media player can only prepare a data source registered beforehand: here 2000
		// ms long with no preparation delay. The play button then toggles between playing and
		// paused.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		Screens.row(list, 0).findViewById(R.id.play).performClick();
		assertTrue(screen.mediaPlayer.isPlaying());
		Screens.row(list, 0).findViewById(R.id.play).performClick();
		assertFalse(screen.mediaPlayer.isPlaying());
		Screens.row(list, 0).findViewById(R.id.play).performClick();
		assertTrue(screen.mediaPlayer.isPlaying());
	}

	@Test
	public void headerOpensTheDetailAndFacesOpenProfiles() {
		signIn();
		long id = Screens.ask("物理力学题");
		QuestionActivity screen = Screens.start(QuestionActivity.class, Screens.question(id));
		waitFor("the question", () -> text(screen.getWindow().getDecorView(), R.id.title).length() > 0);
		screen.findViewById(R.id.top).performClick();
		QuestionDetailActivity detail = Screens.start(QuestionDetailActivity.class, Screens.nextStarted(screen));
		assertEquals("物理力学题", text(detail.getWindow().getDecorView(), R.id.title));
		assertEquals(View.GONE, detail.findViewById(R.id.bottom).getVisibility());
		screen.findViewById(R.id.face).performClick();
		Utils.TeacherInfo who = (Utils.TeacherInfo) Screens.nextStarted(screen).getSerializableExtra("TeacherInfo");
		assertEquals(Utils.GetUserInfo().mID, who.mID);
		assertFalse(who.mTeacher);

		// after a restart of the app the detail has no question and closes
		QuestionDetailActivity.ask = null;
		assertTrue(Screens.start(QuestionDetailActivity.class, new android.content.Intent()).isFinishing());

		// a question that did not load: its face opens nothing; signing in to answer it
		Utils.UserLogout();
		// An id 100 past the created one has no question, so the loading dialog closes on failure
		// and the face has no profile to open.
		QuestionActivity missing = Screens.start(QuestionActivity.class, Screens.question(id + 100));
		waitFor("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
		missing.findViewById(R.id.face).performClick();
		assertNull(Screens.nextStarted(missing));
		missing.findViewById(R.id.send).performClick();
		android.app.Dialog login = ShadowDialog.getLatestDialog();
		signIn();
		login.dismiss();
		// Idling for zero time runs what the dismiss posted, so the check sees the dialog's final
		// state.
		idleFor(0);
		assertFalse(login.isShowing());
	}

	@Test
	public void answerAndFollowUpScreensCommitAndShowOnTheQuestion() {
		signIn();
		long id = Screens.ask("语文作文怎么写");
		AnswerInputActivity answer = Screens.start(AnswerInputActivity.class, new android.content.Intent()
				.setClassName("xdf.w", AnswerInputActivity.class.getName()).putExtra("mQID", id));
		answer.findViewById(R.id.right).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) answer.findViewById(R.id.editText)).setText("多读多写");
		answer.findViewById(R.id.right).performClick();
		waitFor("the answer", answer::isFinishing);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(answer).getResultCode());

		AppendActivity append = Screens.start(AppendActivity.class, new android.content.Intent()
				.setClassName("xdf.w", AppendActivity.class.getName()).putExtra("mQID", id));
		append.findViewById(R.id.right).performClick();
		assertEquals("请输入追问内容", ShadowToast.getTextOfLatestToast());
		((EditText) append.findViewById(R.id.editText)).setText("要八百字");
		append.findViewById(R.id.right).performClick();
		waitFor("the follow-up", append::isFinishing);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(append).getResultCode());

		QuestionActivity screen = Screens.start(QuestionActivity.class, Screens.question(id));
		waitFor("the answers", () -> answers(screen).getAdapter().getCount() == 1);
		assertEquals("多读多写", text(Screens.row(answers(screen), 0), R.id.title));
		TextView addition = (TextView) screen.findViewById(R.id.supplay);
		assertEquals(View.VISIBLE, addition.getVisibility());
		// Spaces are stripped before comparing, so only the label and the follow-up text are
		// checked.
		assertEquals("补充问题：要八百字", addition.getText().toString().replace(" ", ""));
	}
}
