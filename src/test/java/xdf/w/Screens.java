package xdf.w;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import xdf.utility.NetWork;
import xdf.utility.Utils;

/** Helpers of the screen tests: data made through the app's own tasks, rows, recordings. */
final class Screens {
	static long ask(String title) {
		NetWork.CommitAskTask task = new NetWork.CommitAskTask();
		task.content = title;
		assertEquals(1, AppTest.run(task).mCode);
		return task.qustionID;
	}

	static void answer(long questionId, String text) {
		NetWork.CommitAnswerTask task = new NetWork.CommitAnswerTask();
		task.question_id = questionId;
		task.content = text;
		AppTest.run(task);
	}

	/** Acts as one of the seeded teachers (the sign-in service knows only new accounts). */
	static void actAsTeacher(long id, String name) {
		Utils.UserInfo teacher = new Utils.UserInfo();
		teacher.mID = id;
		teacher.mUserName = name;
		Utils.UserLogin(teacher);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent question(long id) {
		return new Intent().setClassName("xdf.w", QuestionActivity.class.getName()).putExtra("id", id);
	}

	/** The row at position as the list's adapter binds it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
	}

	static void clickRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(row(list, position), position, adapter.getItemId(position));
	}

	/** Scrolls to the loading footer and lets the list settle, as a user who reaches the end. */
	static void scrollToFooter(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		AppTest.idleFor(100);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list,
				android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The microphone hears a tone for about a second (loud enough to recognise), or silence when
	 * amplitude is 0; then nothing more.
	 */
	static void microphone(int amplitude) {
		final int[] left = { 16000 };
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return 0;
				}
				int n = Math.min(size, left[0]) & ~1;
				Arrays.fill(data, offset, offset + n, (byte) 0);
				for (int i = 0; i < n; i += 2) {
					short s = (short) (amplitude * Math.sin(i / 2 * 0.3));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				left[0] -= n;
				return n;
			}
		});
	}

	/** A real JPEG picture of that size. */
	static byte[] jpeg(int width, int height) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
