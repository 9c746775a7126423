package xdf.w;

import static org.junit.Assert.assertEquals;
import static xdf.w.Screens.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import xdf.utility.Utils;

public class TeacherAndMoreScreensTest extends AppTest {
	@Test
	public void teachersTabPagesFiltersAndOpensATeacher() {
		XdfwActivity app = launch();
		waitFor("the categories", () -> Utils.categories.size() == 4);
		app.getTabHost().setCurrentTabByTag(XdfwActivity.TAB_PERSON);
		TeacherListActivity teachers = (TeacherListActivity) app.getCurrentActivity();
		ListView list = (ListView) teachers.findViewById(R.id.questionsList);
		waitFor("the first page", () -> list.getAdapter().getCount() == 11);
		View first = Screens.row(list, 0);
		assertEquals("王老师", text(first, R.id.name));
		assertEquals("北京学校", text(first, R.id.org));
		assertEquals("中学数学，十年教龄", text(first, R.id.des));
		assertEquals("http://w.example/avatar/1.png", first.findViewById(R.id.face).getTag());
		Screens.clickRow(list, 10); // the loading footer
		assertNull(Screens.nextStarted(teachers));
		Screens.scrollToFooter(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 13);

		teachers.findViewById(R.id.right).performClick();
		app.listView.performItemClick(null, 0, 0); // no more teachers of the first category
		app.sideMenuView.hideMenu();
		waitFor("the filtered list", () -> list.getAdapter().getCount() == 9);
		assertEquals("陈老师", text(Screens.row(list, 0), R.id.name));

		Screens.clickRow(list, 0);
		Utils.TeacherInfo info = (Utils.TeacherInfo) Screens.nextStarted(teachers).getSerializableExtra("TeacherInfo");
		assertEquals(5, info.mID);
		assertTrue(info.mTeacher);
		Screens.row(list, 1).findViewById(R.id.button).performClick();
		Intent ask = Screens.nextStarted(teachers);
		assertEquals(AskActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(6, ask.getLongExtra("userid", 0));
		assertTrue(teachers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static TeacherDetailActivity detail(Utils.TeacherInfo info) {
		return Screens.start(TeacherDetailActivity.class, new Intent()
				.setClassName("xdf.w", TeacherDetailActivity.class.getName()).putExtra("TeacherInfo", info));
	}

	@Test
	public void teacherDetailShowsFiguresAndTheQuestionsAnswered() {
		signIn();
		long first = Screens.ask("数学第1题");
		for (int i = 2; i <= 11; i++)
			Screens.ask("数学第" + i + "题");
		Screens.actAsTeacher(1, "王老师");
		for (long id = first; id < first + 11; id++)
			Screens.answer(id, "解答");
		Utils.TeacherInfo info = new Utils.TeacherInfo();
		info.mID = 1;
		info.mName = "王老师";
		info.mIntro = "列表里的介绍";
		info.mFace = "http://w.example/avatar/1.png";
		TeacherDetailActivity screen = detail(info);
		ListView list = (ListView) screen.findViewById(R.id.questionsList);
		waitFor("the answered questions", () -> list.getAdapter().getCount() == 11);
		Screens.clickRow(list, 10); // the loading footer
		assertNull(Screens.nextStarted(screen));
		waitFor("the figures", () -> text(screen.getWindow().getDecorView(), R.id.textView2).equals("回答：11"));
		assertEquals("中学数学，十年教龄", text(screen.getWindow().getDecorView(), R.id.des));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.faceTop).getVisibility());
		assertEquals("数学第11题", text(Screens.row(list, 0), R.id.title));
		Screens.scrollToFooter(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 12);
		Screens.clickRow(list, 10);
		assertEquals(first, Screens.nextStarted(screen).getLongExtra("id", 0));
		screen.findViewById(R.id.button).performClick();
		assertEquals(1, Screens.nextStarted(screen).getLongExtra("userid", 0));
	}

	@Test
	public void aPlainUsersDetailHidesTheTeacherHeader() {
		Utils.UserInfo user = signIn();
		Utils.TeacherInfo info = new Utils.TeacherInfo();
		info.mID = user.mID;
		info.mName = user.mUserName;
		info.mFace = user.mAvatar;
		info.mTeacher = false;
		TeacherDetailActivity screen = detail(info);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.faceTop).getVisibility());
		assertEquals("TA的资料", text(screen.getWindow().getDecorView(), R.id.textView));
		waitFor("the figures", () -> text(screen.getWindow().getDecorView(), R.id.textView3).equals("提问：0"));
	}

	@Test
	public void aboutOpensTheUsageAgreement() {
		AboutActivity about = Screens.start(AboutActivity.class, new Intent());
		about.findViewById(R.id.useage_agreement).performClick();
		AboutwenbaActivity agreement = Screens.start(AboutwenbaActivity.class, Screens.nextStarted(about));
		assertTrue(text(agreement.getWindow().getDecorView(), R.id.textView).contains("使用协议"));
		agreement.findViewById(R.id.left).performClick();
		assertTrue(agreement.isFinishing());
	}

	@Test
	public void feedbackChecksItsFieldsAndIsKept() {
		FeedbackActivity feedback = Screens.start(FeedbackActivity.class, new Intent());
		EditText opinion = (EditText) feedback.findViewById(R.id.input_phone);
		EditText email = (EditText) feedback.findViewById(R.id.input_yijian);
		feedback.findViewById(R.id.bt_zhuce).performClick();
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		opinion.setText("希望有夜间模式");
		feedback.findViewById(R.id.bt_zhuce).performClick();
		assertEquals("请输入您的email", ShadowToast.getTextOfLatestToast());
		email.setText("not-an-email");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("请正确的email", ShadowToast.getTextOfLatestToast());

		server.stop();
		email.setText("me@example.com");
		feedback.findViewById(R.id.bt_zhuce).performClick();
		waitFor("the failure", () -> "提交失败，请重试...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing());

		server = startAgain();
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("the submission", feedback::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
	}

	private static stubs.StubServer startAgain() {
		try {
			return stubs.StubServer.start(0).useAsProxy();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void suggestAndRecommendOpenWithTheirLayouts() {
		SuggestActivity suggest = Screens.start(SuggestActivity.class, new Intent());
		assertEquals(View.VISIBLE, suggest.findViewById(R.id.wenzi).getVisibility());
		RecommendActivity recommend = Screens.start(RecommendActivity.class, new Intent());
		assertTrue(recommend.getWindow().getDecorView().isShown());
	}

	@Test
	public void appWallListsAppsAndOpensOne() {
		AppWallActivity wall = Screens.start(AppWallActivity.class, new Intent());
		ListView list = (ListView) wall.findViewById(R.id.appwalllist);
		waitFor("the apps", () -> list.getAdapter().getCount() == 3);
		View row = Screens.row(list, 0);
		assertEquals("单词本", text(row, R.id.textView_name));
		assertEquals("http://app.example/icons/1.png",
				((ImageView) row.findViewById(R.id.imageViewApp)).getTag(R.string.tag_image_download));
		Screens.clickRow(list, 1);
		Intent open = Screens.nextStarted(wall);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://app.example/apps/speaking", open.getDataString());
	}
}
