/*
 * Drives the ask and search screens from the launched app against the stub server. Each test
 * checks a screen's answers and messages, then reads the server's view back through the app's own
 * NetWork tasks. For example, after a question is submitted, it is fetched again to check its
 * title and picture size. Voice paths depend on real sleeps, so background recording has time to
 * run before the looper is advanced.
 */
package xdf.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xdf.utility.NetWork;
import xdf.utility.Utils;

/**
 * Native graphics mode gives real bitmaps, which the cropped picture preview needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskAndSearchTest extends AppTest {
	/**
	 * Switches the launched app to its ask tab and returns that tab's own child activity.
	 */
	private static AskActivity askTab() {
		XdfwActivity app = launch();
		app.getTabHost().setCurrentTabByTag(XdfwActivity.TAB_ASK);
		return (AskActivity) app.getCurrentActivity();
	}

	@Test
	public void askTabChecksTheTitleThenSubmitsItWithAPicture() throws Exception {
		AskActivity ask = askTab();
		EditText title = (EditText) ask.findViewById(R.id.titleEdit);
		// Signed out, submitting shows the login dialog instead of checking the text.
		ask.findViewById(R.id.right).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		ShadowDialog.getLatestDialog().dismiss();

		signIn();
		ask.findViewById(R.id.right).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// Fifty-one characters against a limit of fifty: the counter shows 50 − 51 = −1, and
		// submitting is refused.
		title.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		assertEquals("您还可以输入-1个字", ((TextView) ask.findViewById(R.id.zishu)).getText().toString());
		ask.findViewById(R.id.right).performClick();
		assertEquals("内容不能超过50字", ShadowToast.getTextOfLatestToast());

		// a picture from the gallery, cropped, shown as a preview
		ask.findViewById(R.id.imageViewPhote).performClick();
		// Item 1 of the source dialog is the gallery. That route leads to an ACTION_PICK, then a
		// crop request whose output file the test fills with a 40×30 JPEG.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity shadow = shadowOf(ask);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			out.write(Screens.jpeg(40, 30));
		}
		// The crop result carries no data; the screen reads the picture from the output file it
		// asked for.
		shadow.receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.imageViewPic).getVisibility());

		title.setText("数学函数题怎么做");
		ask.findViewById(R.id.right).performClick();
		waitFor("the submission", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		Intent opened = shadow.getNextStartedActivity();
		assertEquals(QuestionActivity.class.getName(), opened.getComponent().getClassName());
		// The started QuestionActivity carries the new question's id, so the detail fetched by
		// that id proves the server stored the title and the 40×30 size.
		NetWork.RequestAskDetailTask detail = run(new NetWork.RequestAskDetailTask(), opened.getLongExtra("id", 0));
		assertEquals("数学函数题怎么做", detail.ask.mTitle);
		assertEquals(1, detail.ask.images.size());
		assertEquals(40, detail.ask.images.get(0).width);
		assertEquals(30, detail.ask.images.get(0).height);
		Screens.actAsTeacher(1, "王老师");
		Screens.answer(detail.ask.mID, "先求导");
		// A text-only answer comes back with an empty image list, not with the question's picture.
		assertEquals(0, run(new NetWork.RequestAskDetailTask(), detail.ask.mID).ask.answers.get(0).images.size());
		NetWork.RequestAskTask inMaths = new NetWork.RequestAskTask();
		Utils.Category maths = new Utils.Category();
		maths.mID = 101;
		inMaths.categories.add(maths);
		// Only the one question is found when the query is limited to category 101.
		assertEquals(1, run(inMaths, 0, 10).asks.size());

		// Back is consumed and opens a confirmation dialog rather than leaving the tab.
		assertTrue(ask.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void voiceInputFillsTheTitleAndCancelLeavesIt() throws Exception {
		AskActivity ask = askTab();
		EditText title = (EditText) ask.findViewById(R.id.titleEdit);
		ViewGroup cover = (ViewGroup) ask.findViewById(R.id.recordCoverView);
		Screens.microphone(12000);
		ask.findViewById(R.id.imageViewVoice).performClick();
		assertEquals(View.VISIBLE, cover.getVisibility());
		// A real sleep lets the recording thread capture input before done is pressed.
		Thread.sleep(300);
		cover.getChildAt(2).performClick(); // done
		waitFor("the recognised words", () -> title.getText().length() > 0);
		// Looper time passes so the cover's delayed hiding can run.
		idleFor(300);
		assertEquals(View.INVISIBLE, cover.getVisibility());
		String heard = title.getText().toString();

		Screens.microphone(12000);
		ask.findViewById(R.id.imageViewVoice).performClick();
		Thread.sleep(100);
		cover.getChildAt(1).performClick(); // cancel
		assertEquals(View.INVISIBLE, cover.getVisibility());
		// Cancel hides the cover at once. A second of looper time then passes with the title
		// unchanged, so no late recognition result is written after a cancel.
		idleFor(1000);
		assertEquals(heard, title.getText().toString());
	}

	@Test
	public void askingATeacherSendsTheQuestionToThem() {
		signIn();
		// The userid extra of 5 addresses the question to teacher 5, whose asked-for-me list then
		// shows it first.
		AskActivity ask = Screens.start(AskActivity.class,
				new Intent().setClassName("xdf.w", AskActivity.class.getName()).putExtra("userid", 5L));
		((EditText) ask.findViewById(R.id.titleEdit)).setText("托福写作怎么提高");
		ask.findViewById(R.id.right).performClick();
		waitFor("the submission", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		Screens.actAsTeacher(5, "陈老师");
		NetWork.NetWorkGetAskForMe forMe = new NetWork.NetWorkGetAskForMe();
		forMe.count = 10;
		assertEquals("托福写作怎么提高", run(forMe).datas.get(0).mTitle);
		ask.findViewById(R.id.left).performClick();
		assertTrue(ask.isFinishing());
	}

	private static SearchActivity searchFromHome(boolean voice) {
		XdfwActivity app = launch();
		Activity home = app.getCurrentActivity();
		// The home screen starts SearchActivity; the helper builds that activity from the intent
		// the home screen sent.
		home.findViewById(voice ? R.id.icon_yuyin_shouye : R.id.box_input_shouye).performClick();
		return Screens.start(SearchActivity.class, Screens.nextStarted(home));
	}

	@Test
	public void searchPagesHighlightsAndOpensResults() {
		signIn();
		for (int i = 1; i <= 12; i++)
			Screens.ask("英语单词" + i);
		Screens.ask("化学方程式");
		// Signing out before searching shows that search works without a user.
		Utils.UserLogout();
		SearchActivity search = searchFromHome(false);
		EditText words = (EditText) search.findViewById(R.id.searchEdt);
		ListView list = (ListView) search.findViewById(R.id.search_list);
		words.setText("单词");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Eleven rows are one page of ten results plus the footer row. Twelve matches later give
		// 12 + 1 = 13.
		waitFor("the first page", () -> list.getAdapter().getCount() == 11);
		TextView first = (TextView) Screens.row(list, 0).findViewById(R.id.title);
		assertEquals("英语单词12", first.getText().toString());
		ForegroundColorSpan[] marks = ((Spanned) first.getText()).getSpans(0, first.length(), ForegroundColorSpan.class);
		assertEquals(1, marks.length);
		// The match starts at index 2 of 英语单词12, after the two characters before 单词.
		assertEquals(2, ((Spanned) first.getText()).getSpanStart(marks[0]));
		assertEquals(search.getResources().getColor(R.color.highlight), marks[0].getForegroundColor());

		Screens.scrollToFooter(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 13);

		// Searching the same words again starts no new query, so the count stays 13.
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the same words: no new search
		idleFor(500);
		assertEquals(13, list.getAdapter().getCount());

		Screens.clickRow(list, 1);
		Intent opened = Screens.nextStarted(search);
		assertEquals(QuestionActivity.class.getName(), opened.getComponent().getClassName());
		// The result at offset 1, with page size 1, is the second row's question, which must be
		// the one opened.
		assertEquals(run(new NetWork.RequestSearchTask(), "单词", 1, 1).asks.get(0).mID, opened.getLongExtra("id", 0));
		search.findViewById(R.id.bt_ask_sousojieguo).performClick();
		assertEquals(AskActivity.class.getName(), Screens.nextStarted(search).getComponent().getClassName());

		// a full page: its footer opens nothing; new words while the next page is on the way
		words.setText("英语");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("the first page", () -> list.getAdapter().getCount() == 11);
		// Row 10 is the footer of a full page of ten, and clicking it starts no activity.
		Screens.clickRow(list, 10);
		assertNull(Screens.nextStarted(search));
		Screens.scrollToFooter(list);
		// New words while the next 英语 page is still loading: the list must end with 1 result plus
		// the footer, so that late page is dropped.
		words.setText("化学");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("the new words", () -> list.getAdapter().getCount() == 2
				&& "化学方程式".equals(((TextView) Screens.row(list, 0).findViewById(R.id.title)).getText().toString()));
	}

	@Test
	public void voiceIconOpensSearchListening() {
		Screens.microphone(0);
		SearchActivity search = searchFromHome(true);
		xdf.utility.RecordCoverView cover = (xdf.utility.RecordCoverView) search.findViewById(R.id.recordCoverView);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// Hiding the cover here keeps the voice search from staying open. A later search opened
		// from the text box must show no cover.
		cover.Hide(false);
		assertFalse(searchFromHome(false).findViewById(R.id.recordCoverView).getVisibility() == View.VISIBLE);
	}
}
