/*
 * Robolectric tests that drive the real account screens end to end: registering, signing in and
 * out, the Me tab's three paged lists, the settings screen, followed categories, push switches and
 * the personal profile. They talk to the server set up by AppTest and use its launch, signIn, run,
 * waitFor, offline and idleFor helpers together with the Screens helpers. Sign-in state lives in
 * static Utils fields, so each test calls UserLogin or signIn to decide who is acting at each
 * step, and the static app key is restored after being swapped.
 */
package xdf.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xdf.w.Screens.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xdf.utility.NetWork;
import xdf.utility.SegmentButton;
import xdf.utility.Utils;

/**
 * Native graphics mode renders views and decodes bitmaps with real Android graphics, which the
 * avatar checks depend on.
 */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AccountScreensTest extends AppTest {
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The Me screen sits under the TAB_MORE tag, and the tab host's current activity is that
	 * screen.
	 */
	private static PersonActivity meTab(XdfwActivity app) {
		app.getTabHost().setCurrentTabByTag(XdfwActivity.TAB_MORE);
		return (PersonActivity) app.getCurrentActivity();
	}

	@Test
	public void registerChecksItsFieldsInOrder() {
		PersonActivity me = meTab(launch());
		me.findViewById(R.id.buttonLogin).performClick();
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		login.findViewById(R.id.right).performClick();
		RegistActivity regist = Screens.start(RegistActivity.class, Screens.nextStarted(me));
		// Each row gives email, password, confirmation, nickname and the toast expected. Rows fill
		// every field, so the earliest failing check wins, which pins the order of the checks; the
		// confirmation message ends with a space that must match.
		String[][] steps = { { "", "", "", "", "邮箱不可为空" }, { "a@b", "", "", "", "请输入合法邮箱" },
				{ "a@b.cn", "", "", "", "请输入密码" }, { "a@b.cn", "pw", "px", "", "确认密码必须与密码一致！ " },
				{ "a@b.cn", "pw", "pw", "", "请输入昵称" } };
		for (String[] step : steps) {
			type(regist, R.id.mailEdit, step[0]);
			type(regist, R.id.r_pwdEdit, step[1]);
			type(regist, R.id.r_cpwdEdit, step[2]);
			type(regist, R.id.r_nicknameEdit, step[3]);
			regist.findViewById(R.id.rgbtn).performClick();
			assertEquals(step[4], ShadowToast.getTextOfLatestToast());
		}
		// The nickname field's filter drops the space and the "!".
		type(regist, R.id.r_nicknameEdit, "小明 abc_1!");
		assertEquals("小明abc_1", text(regist.getWindow().getDecorView(), R.id.r_nicknameEdit));

		// U2AppKey is static, so swapping it makes the server reject the signature; finally
		// restores it so that later steps and tests sign correctly.
		String key = NetWork.U2AppKey;
		NetWork.U2AppKey = "not the app's key";
		try {
			regist.findViewById(R.id.rgbtn).performClick();
			// String.valueOf guards against a null toast text before any toast has been shown.
			waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("注册失败"));
			assertEquals("注册失败,签名错误", ShadowToast.getTextOfLatestToast());
			assertFalse(regist.isFinishing());
		} finally {
			NetWork.U2AppKey = key;
		}
		// Once offline, the refusal has no reason after the comma.
		offline();
		regist.findViewById(R.id.rgbtn).performClick();
		waitFor("no answer", () -> "注册失败,".equals(ShadowToast.getTextOfLatestToast()));
		// Requests go through the server again, so the third attempt registers and closes the
		// screen.
		server.useAsProxy();
		regist.findViewById(R.id.rgbtn).performClick();
		waitFor("the registration", regist::isFinishing);
		assertEquals("注册成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInKeepsTheAccountAndTheNextStartSignsInAgain() {
		PersonActivity me = meTab(launch());
		assertEquals(View.VISIBLE, me.findViewById(R.id.loginLayout).getVisibility());
		((SegmentButton) me.findViewById(R.id.btn_group)).getChildAt(1).performClick(); // nothing to load yet
		me.findViewById(R.id.buttonLogin).performClick();
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		// An empty form is checked field by field: the user name first, then the password.
		login.findViewById(R.id.logbtn).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.useredit)).setText("nick@example.com");
		login.findViewById(R.id.logbtn).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.pwdedit)).setText("secret");
		login.findViewById(R.id.logbtn).performClick();
		// The account is not registered yet, so the server's reason is appended without a
		// separator.
		waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败"));
		assertEquals("登录失败帐号不存在", ShadowToast.getTextOfLatestToast());

		// Registers through the task directly, so the same credentials now succeed.
		run(new NetWork.NetWorkRegist(), "nick", "nick@example.com", "secret");
		login.findViewById(R.id.logbtn).performClick();
		waitFor("the sign-in", () -> !login.isShowing());
		assertEquals(View.GONE, me.findViewById(R.id.loginLayout).getVisibility());
		// A successful sign-in stores the user name, m_uID and refreshToken in the "xdfw"
		// preferences.
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("xdfw", android.content.Context.MODE_PRIVATE);
		assertEquals("nick@example.com", pref.getString("username", ""));
		assertEquals(Utils.GetUserInfo().m_uID, pref.getString("m_uID", ""));
		assertNotNull(Utils.GetUserInfo().refreshToken);
		assertEquals(Utils.GetUserInfo().refreshToken, pref.getString("refreshToken", ""));
		long id = Utils.GetUserInfo().mID;

		// Sign-out clears only the in-memory user; the stored preferences let the next launch sign
		// in again in the background as the same id.
		Utils.UserLogout();
		launch();
		waitFor("the background sign-in", () -> Utils.GetUserInfo() != null);
		assertEquals(id, Utils.GetUserInfo().mID);
	}

	@Test
	public void meTabShowsTheUserAndPagesTheThreeSegments() {
		Utils.UserInfo asker = signIn();
		// 11 questions plus the self-answered one make the 12 counted below; the other user's
		// question is not counted.
		for (int i = 1; i <= 11; i++)
			Screens.ask("我的数学题" + i);
		Screens.actAsTeacher(2, "李老师");
		// Holds the id of the self-answered question, which the answers list must open.
		long asked = 0;
		// Asked and answered while the other user is signed in, so it adds neither a question nor
		// an answer to the asker's counts.
		Screens.answer(Screens.ask("别人的英语题"), "答案");
		Utils.UserLogin(asker);
		Screens.answer(asked = Screens.ask("自问自答"), "我自己答");
		PersonActivity me = meTab(launch());
		ListView list = (ListView) me.findViewById(R.id.userlist);
		// The first page gives 11 adapter rows, and scrolling to the footer raises the count to
		// 13.
		waitFor("my questions", () -> list.getAdapter().getCount() == 11);
		assertEquals(asker.mUserName, text(me.getWindow().getDecorView(), R.id.name));
		assertEquals("提问：12", text(me.getWindow().getDecorView(), R.id.textView3));
		assertEquals("回答：1", text(me.getWindow().getDecorView(), R.id.textView2));
		Screens.scrollToFooter(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 13);

		SegmentButton segments = (SegmentButton) me.findViewById(R.id.btn_group);
		segments.getChildAt(1).performClick();
		// The answers segment holds 2 rows, and its first row opens the question it answers
		// through the "id" extra.
		waitFor("my answers", () -> list.getAdapter().getCount() == 2);
		Screens.clickRow(list, 0);
		assertEquals(asked, Screens.nextStarted(me).getLongExtra("id", 0));

		// Another user signs in and asks the asker directly through the "userid" extra, which
		// fills the asker's third segment.
		Utils.UserLogout();
		signIn();
		AskActivity toTeacher = Screens.start(AskActivity.class,
				new Intent().setClassName("xdf.w", AskActivity.class.getName()).putExtra("userid", asker.mID));
		((EditText) toTeacher.findViewById(R.id.titleEdit)).setText("请教一个问题");
		toTeacher.findViewById(R.id.right).performClick();
		waitFor("the question", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only the static user is switched back; the Me screen stays open and reloads when its
		// segment is clicked.
		Utils.UserLogin(asker);
		segments.getChildAt(2).performClick();
		waitFor("asked to me", () -> list.getAdapter().getCount() == 2);

		// The right button opens settings, and Back on this tab is consumed to show a confirmation
		// dialog instead of leaving.
		me.findViewById(R.id.right).performClick();
		assertEquals(MoreActivity.class.getName(), Screens.nextStarted(me).getComponent().getClassName());
		assertTrue(me.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// another user's profile, left and resumed while its first page is on the way
		ActivityController<PersonActivity> theirs = Robolectric.buildActivity(PersonActivity.class, new Intent()
				.setClassName("xdf.w", PersonActivity.class.getName()).putExtra("userID", asker.mID)).setup();
		// Waits until the first page request exists, so the pause falls while it is still in
		// flight.
		waitFor("the page request", () -> theirs.get().task != null);
		Dialog loading = ShadowDialog.getLatestDialog();
		// Pausing must not leave the first loading dialog showing; resuming reloads, and the
		// profile shows the same 11 rows as the owner's first page.
		theirs.pause().resume();
		waitFor("the reload", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(loading.isShowing());
		assertEquals(11, ((ListView) theirs.get().findViewById(R.id.userlist)).getAdapter().getCount());
	}

	@Test
	public void settingsShowTheUserChangeTheMoodAndLinkOn() {
		MoreActivity more = Screens.start(MoreActivity.class, new Intent());
		// Signed out, the followed-categories and push buttons start no screen.
		assertEquals("您未登录", text(more.getWindow().getDecorView(), R.id.name));
		assertEquals("请登录", text(more.getWindow().getDecorView(), R.id.buttonLogin));
		more.findViewById(R.id.button1).performClick();
		more.findViewById(R.id.button2).performClick();
		assertNull(Screens.nextStarted(more));

		// Registered through the task, then signed in from the settings dialog, which relabels the
		// button to sign out.
		run(new NetWork.NetWorkRegist(), "nick", "nick@example.com", "secret");
		more.findViewById(R.id.buttonLogin).performClick();
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.useredit)).setText("nick@example.com");
		((EditText) login.findViewById(R.id.pwdedit)).setText("secret");
		login.findViewById(R.id.logbtn).performClick();
		waitFor("the sign-in", () -> "退出此账号".equals(text(more.getWindow().getDecorView(), R.id.buttonLogin)));
		assertEquals(Utils.GetUserInfo().mUserName, text(more.getWindow().getDecorView(), R.id.name));
		assertEquals("提问：0", text(more.getWindow().getDecorView(), R.id.textView3));

		// A mood of only spaces is refused before any request is sent.
		type(more, R.id.editText, "  ");
		more.findViewById(R.id.buttonChange).performClick();
		assertEquals("请填写心情", ShadowToast.getTextOfLatestToast());
		// Waits for the screen's own profile load to finish, so it cannot race the mood change
		// that follows.
		waitFor("the profile", () -> more.getUserInfo.getStatus() == android.os.AsyncTask.Status.FINISHED);
		type(more, R.id.editText, "很开心");
		more.findViewById(R.id.buttonChange).performClick();
		waitFor("the change", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh profile request confirms that the server stored the mood.
		NetWork.NetWorkGetUserInfo profile = run(new NetWork.NetWorkGetUserInfo());
		assertEquals("很开心", profile.Emotion);

		// Paired arrays: each button must start the screen at the same index.
		int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button6, R.id.button7 };
		Class<?>[] screens = { AttentionActivity.class, PushActivity.class, AboutActivity.class,
				FeedbackActivity.class, AppWallActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			more.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), Screens.nextStarted(more).getComponent().getClassName());
		}
		// Sharing starts a chooser whose wrapped ACTION_SEND intent carries text naming the app.
		more.findViewById(R.id.button4).performClick();
		Intent share = Screens.nextStarted(more).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("问吧"));

		// When signed in, the same button signs out and clears the user, the name and the mood
		// field.
		more.findViewById(R.id.buttonLogin).performClick();
		assertNull(Utils.GetUserInfo());
		assertEquals("您未登录", text(more.getWindow().getDecorView(), R.id.name));
		assertEquals("", text(more.getWindow().getDecorView(), R.id.editText));
	}

	private static GridView grid(Activity screen, int id) {
		return (GridView) screen.findViewById(id);
	}

	/**
	 * Clicks by position with a null view, using the position as the row id.
	 */
	private static void tap(GridView grid, int position) {
		grid.performItemClick(null, position, position);
	}

	@Test
	public void followedCategoriesAreChosenFromGroupsAtMostFive() {
		signIn();
		AttentionActivity attention = Screens.start(AttentionActivity.class, new Intent());
		// Five categories in the first group, and nothing followed yet.
		waitFor("the groups", () -> grid(attention, R.id.attent).getAdapter().getCount() == 5);
		assertEquals(0, grid(attention, R.id.attented).getAdapter().getCount());
		// Tapping the same entry twice still leaves one followed category.
		tap(grid(attention, R.id.attent), 0);
		tap(grid(attention, R.id.attent), 0);
		assertEquals(1, grid(attention, R.id.attented).getAdapter().getCount());
		// The attention button moves to the next group, which has 4 entries; following all of them
		// reaches 5.
		attention.findViewById(R.id.attention).performClick();
		assertEquals(4, grid(attention, R.id.attent).getAdapter().getCount());
		for (int i = 0; i < 4; i++)
			tap(grid(attention, R.id.attent), i);
		assertEquals(5, grid(attention, R.id.attented).getAdapter().getCount());
		// With 5 followed, tapping one more only shows the limit toast.
		attention.findViewById(R.id.attention).performClick();
		tap(grid(attention, R.id.attent), 0);
		assertEquals("最多只能设置5个关注领域", ShadowToast.getTextOfLatestToast());
		// Tapping a followed entry removes it, leaving 4.
		tap(grid(attention, R.id.attented), 1);
		assertEquals(4, grid(attention, R.id.attented).getAdapter().getCount());
		attention.findViewById(R.id.right).performClick();
		waitFor("the submission", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server's list confirms the submission, with the ids the server assigns to the chosen
		// categories in order.
		NetWork.NetWorkGetExpert followed = run(new NetWork.NetWorkGetExpert());
		assertEquals(4, followed.datas.size());
		assertEquals(101, followed.datas.get(0).mID);
		assertEquals(202, followed.datas.get(1).mID);

		// With both loads failing, switching groups leaves an empty grid.
		offline();
		AttentionActivity failed = Screens.start(AttentionActivity.class, new Intent());
		waitFor("the failed loads", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已关注分类加载失败"));
		failed.findViewById(R.id.attention).performClick(); // no group to switch to
		assertEquals(0, grid(failed, R.id.attent).getAdapter().getCount());
	}

	@Test
	public void pushSettingsLoadAndSubmitTheThreeSwitches() {
		signIn();
		PushActivity push = Screens.start(PushActivity.class, new Intent());
		CheckBox answered = (CheckBox) push.findViewById(R.id.checkBox1);
		// All three boxes come back checked, so a checked first box shows the settings have
		// loaded.
		waitFor("the settings", answered::isChecked);
		answered.setChecked(false);
		push.findViewById(R.id.right).performClick();
		waitFor("the submission", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// Reopening reads the saved settings: only the first switch is off.
		PushActivity again = Screens.start(PushActivity.class, new Intent());
		CheckBox asked = (CheckBox) again.findViewById(R.id.checkBox2);
		waitFor("the settings", asked::isChecked);
		assertFalse(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox3)).isChecked());
	}

	/**
	 * Opens the list dialog for one place button and clicks a row by position.
	 */
	private static void pick(PersonalActivity personal, int button, int row) {
		personal.findViewById(button).performClick();
		DialogFunction dialog = (DialogFunction) ShadowDialog.getLatestDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.arealist);
		rows.performItemClick(null, row, row);
		// Runs the tasks posted to the main looper so that the button shows the choice.
		idleFor(0);
	}

	@Test
	public void personalProfileShowsTheUserAndPicksPlaceDateAndAvatar() {
		signIn();
		// Profile fields are set on the server, then read back into the signed-in user before the
		// screen opens; mCode 1 means the change was accepted.
		NetWork.NetWorkChangeUserInfo change = new NetWork.NetWorkChangeUserInfo();
		change.Name = "张三";
		change.Sex = 1;
		change.Birthday = "1990-05-01T00:00:00";
		assertEquals(1, run(change).mCode);
		run(new NetWork.NetWorkGetUserInfo());
		PersonalActivity personal = Screens.start(PersonalActivity.class, new Intent());
		waitFor("the areas", () -> personal.taskAreaXml.areas != null);
		assertEquals("张三", text(personal.getWindow().getDecorView(), R.id.realnameTxt));
		// Only the date part of "1990-05-01T00:00:00" is shown, and Sex 1 checks the male button.
		assertEquals("1990-05-01", text(personal.getWindow().getDecorView(), R.id.brithTextView));
		assertTrue(((RadioButton) personal.findViewById(R.id.maleButton)).isChecked());

		// District needs a city and city needs a province, so each refuses with a toast until the
		// level above is chosen.
		personal.findViewById(R.id.areaButton).performClick();
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
		personal.findViewById(R.id.cityButton).performClick();
		assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());
		// Rows 2, 1 and 2 of the server's area lists give the province, city and district checked
		// below.
		pick(personal, R.id.provinceButton, 2);
		assertEquals("广东省", text(personal.getWindow().getDecorView(), R.id.provinceButton));
		pick(personal, R.id.cityButton, 1);
		assertEquals("深圳市", text(personal.getWindow().getDecorView(), R.id.cityButton));
		pick(personal, R.id.areaButton, 2);
		assertEquals("南山区", text(personal.getWindow().getDecorView(), R.id.areaButton));

		personal.findViewById(R.id.brithTextView).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1990, date.getDatePicker().getYear());
		// DatePicker months start at 0, so month 1, day 3 is shown as 2001-02-03.
		date.getDatePicker().updateDate(2001, 1, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals("2001-02-03", text(personal.getWindow().getDecorView(), R.id.brithTextView));

		ImageView avatar = (ImageView) personal.findViewById(R.id.avatarView);
		// The avatar view's download tag holds the URL its image is loaded from.
		assertEquals(Utils.GetUserInfo().mAvatar, avatar.getTag(R.string.tag_image_download));
		avatar.performClick();
		// The second dialog item asks the gallery for an image through ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(personal).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The content resolver serves a 30×20 JPEG for this URI, and the result sets it as the
		// avatar.
		Uri chosen = Uri.parse("content://media/external/images/7");
		shadowOf(personal.getContentResolver()).registerInputStream(chosen,
				new ByteArrayInputStream(Screens.jpeg(30, 20)));
		shadowOf(personal).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals(30, ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void withoutBirthdayOrAvatarUrlTheDateIsTodayAndTheFaceIsFetched() {
		// Signed out, the avatar starts no download.
		PersonalActivity signedOut = Screens.start(PersonalActivity.class, new Intent());
		assertNull(signedOut.findViewById(R.id.avatarView).getTag(R.string.tag_image_download));
		Utils.UserInfo me = signIn();
		// Editing the shared user object directly makes the next screen see an empty avatar URL
		// and fetch the face URL from the server instead.
		me.mAvatar = "";
		PersonalActivity personal = Screens.start(PersonalActivity.class, new Intent());
		ImageView avatar = (ImageView) personal.findViewById(R.id.avatarView);
		waitFor("the face", () -> avatar.getTag(R.string.tag_image_download) != null);
		assertEquals("http://w.example/avatar/" + me.mID + ".png", avatar.getTag(R.string.tag_image_download));
		// With no birthday the field is empty, and the date picker opens on the current year.
		assertEquals("", text(personal.getWindow().getDecorView(), R.id.brithTextView));
		personal.findViewById(R.id.brithTextView).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), date.getDatePicker().getYear());

		me.mBirthday = "1990/05/01"; // not year-month-day: today's date too
		Screens.start(PersonalActivity.class, new Intent()).findViewById(R.id.brithTextView).performClick();
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), date.getDatePicker().getYear());
	}
}
