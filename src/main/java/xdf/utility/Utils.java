/*
 * Static home for process-wide state: the category tree, and the signed-in user set by UserLogin
 * and cleared by UserLogout. GetUserInfo returns that same object, so edits to its fields are seen
 * everywhere. Also holds the plain data classes that screens exchange, plus helpers: GET and POST
 * over HttpURLConnection with 15-second timeouts that turn every failure into "" or an empty
 * array, MD5 hex, bitmap rounding and sample-size choice, scratch paths under the external "xdfw"
 * folder, and an email check.
 */
package xdf.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state (the categories, the signed-in user), the data types the screens pass around, and
 * the HTTP, image and file helpers behind NetWork's tasks.
 */
public class Utils {
	/** Filled by NetWork.RequestCategoryTask1; the category filters keep one flag per entry. */
	public static ArrayList<Category> categories = new ArrayList<Category>();

	/**
	 * Lives for the life of the process; the object is handed out as is, so code that sets its
	 * fields changes the shared user.
	 */
	private static UserInfo sUserInfo;

	/** The signed-in user, or null when nobody is signed in. */
	public static UserInfo GetUserInfo() {
		return sUserInfo;
	}

	public static void UserLogin(UserInfo user) {
		sUserInfo = user;
	}

	public static void UserLogout() {
		sUserInfo = null;
	}

	/**
	 * One node of the category tree loaded into categories.
	 */
	public static class Category {
		public int mID;
		public String mName;
		/** Null when the category has none. */
		public ArrayList<Category> subCategories;
	}

	public static class Ask {
		public long mID;
		public long mAskPersonID;
		/** The adopted answer, 0 while none is adopted. */
		public long mAnswerID;
		/** Milliseconds since the epoch. */
		public long mTime;
		public int mAnswerCount;
		public String mTitle;
		public String mAskPerson;
		public String mFace;
		public String mQuestionAddition;
		public ArrayList<PicInfo> images = new ArrayList<PicInfo>();
		public ArrayList<Answer> answers;
	}

	public static class Answer {
		public long askID;
		public long mID;
		public long mTime;
		public long mAnswerPersonID;
		public String mTitle;
		public String mAnswerPerson;
		public String mFace;
		public String mAudio;
		public AnswerPersonType mAnswerPersonType;
		public ArrayList<PicInfo> images = new ArrayList<PicInfo>();
	}

	/** In the order of the server's user_type, which starts at 1. */
	public enum AnswerPersonType {
		/**
		 * Reordering these constants changes which ordinal each 1-based user_type maps to.
		 */
		APT_TEACHER, APT_USER, APT_AGENCY, APT_NONE
	}

	public enum AttentionType {
		AT_USER, AT_QUESTION, AT_CATEGORY
	}

	public static class AppInfo {
		public String name;
		public String pic;
		public String url;

		/**
		 * name is required, and getString throws if it is absent; pic and url are optional and
		 * become "" when missing.
		 */
		public void parse(JSONObject json) throws JSONException {
			name = json.getString("name");
			pic = json.optString("pic");
			url = json.optString("url");
		}
	}

	public static class Area {
		public String mName;
		public int mCode;
		public ArrayList<Area> subAreas = new ArrayList<Area>();
	}

	public static class PicInfo {
		public String url;
		public int width;
		public int height;
	}

	public static class TeacherInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public long mID;
		public String mName;
		public String mFace;
		public String mIntro;
		public String mOrgnization;
		/** False for a plain user, whose detail screen hides the teacher header. */
		public boolean mTeacher = true;
	}

	public static class UserInfo {
		public long mID;
		public String mUserName;
		public String mIntroduction;
		public String mEmail;
		public String mRate;
		public String mAvatar;
		public String m_uID;
		public String token;
		public String tokenKey;
		public String cookieValue;
		public String tokenSign;
		public String refreshToken;
		public String mRealName = "";
		public String mBirthday = "";
		public int mAnswer;
		public int mAsk;
		public int mSex;
		public AnswerPersonType mPersonType;
	}

	/**
	 * Applies to both connecting and reading, so a silent server fails a request after about 15
	 * seconds in either phase.
	 */
	private static final int TIMEOUT = 15000;

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * Every IOException is logged and turned into "", including the one getInputStream throws for
	 * HTTP error statuses, so callers cannot tell a failure from an empty body. The reply is
	 * always decoded as UTF-8.
	 */
	private static String post(String url, String contentType, byte[] body) {
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// Closing the output ends the request body before getInputStream sends it and waits
			// for the reply.
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return new String(readStream(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			Log.e("Utils", "POST " + url + " failed: " + e);
			return "";
		}
	}

	/** POSTs body (JSON for the API, form text otherwise) and returns the answer, "" on failure. */
	public static String PostUrlStreamForHead(String url, String body) {
		// The content type is chosen from the first character: "{...}" goes as JSON, and "a=1&b=2"
		// goes as a form; a JSON body starting with whitespace would be labelled as a form.
		String type = body.startsWith("{") ? "application/json; charset=utf-8"
				: "application/x-www-form-urlencoded; charset=utf-8";
		try {
			return post(url, type, body.getBytes("UTF-8"));
		} catch (IOException e) {
			// Only getBytes can throw here, and UTF-8 is always available in Java.
			return "";
		}
	}

	/**
	 * POSTs multipart/form-data. Each part's "name" is what follows "Content-Disposition:
	 * form-data; ", and its "content" a String or a byte[].
	 */
	public static String PostUrlStream(ArrayList<Map<String, Object>> parts, String url) {
		// Time-based boundary; no part's content may contain this text, or the parts would be
		// split in the wrong place.
		String boundary = "----xdfw" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (Map<String, Object> part : parts) {
				// The name entry is pasted in raw, so it must carry its own quoting: name="uid"
				// gives the line Content-Disposition: form-data; name="uid".
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; "
						+ part.get("name") + "\r\n\r\n").getBytes("UTF-8"));
				Object content = part.get("content");
				// A byte[] is written unchanged; anything else goes through String.valueOf, so
				// null content is sent as the text "null".
				body.write(content instanceof byte[] ? (byte[]) content
						: String.valueOf(content).getBytes("UTF-8"));
				body.write("\r\n".getBytes("UTF-8"));
			}
			// The closing delimiter ends with "--" after the boundary.
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			return "";
		}
		return post(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** POSTs a WAV recording for speech recognition. */
	public static String PostUrlStreamForWav(String url, byte[] wav) {
		// Declares the same 8000 Hz rate that ExtAudioRecorder records at; the bytes, header
		// included, are sent unchanged.
		return post(url, "audio/wav; rate=" + ExtAudioRecorder.SAMPLE_RATE, wav);
	}

	/** The body of a GET, or null when it fails. */
	public static InputStream GetUrlStream(String url) {
		byte[] bytes = GetUrlByte(url);
		// An empty body also yields null, so a successful empty reply looks like a failure.
		return bytes.length == 0 ? null : new ByteArrayInputStream(bytes);
	}

	/** The body of a GET; empty when it fails. */
	public static byte[] GetUrlByte(String url) {
		try {
			HttpURLConnection conn = open(url);
			return readStream(conn.getInputStream());
		} catch (Exception e) {
			Log.e("Utils", "GET " + url + " failed: " + e);
			return new byte[0];
		}
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// & 0xff keeps negative bytes to two hex digits, so a byte of -1 becomes "ff" and the
			// result is always 32 characters long.
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// Java always provides both MD5 and UTF-8, so this only wraps checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap and leaves the input untouched; the alpha channel lets the
	 * cut-off corners stay transparent even when the source has none.
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the source pixels only where the rounded rectangle was drawn, so the
		// corners outside it stay clear.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The largest power of two that keeps both sides at least reqSize. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		// Expects options filled in by a bounds-only decode. For 1000×800 with reqSize 200:
		// 500×400 passes, giving 2; 250×200 passes, giving 4; 125×100 fails, so the result is 4.
		// Unset sizes of 0 give 1.
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqSize
				&& options.outHeight / (inSampleSize * 2) >= reqSize) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
		// plus 0.5 is 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static File tempDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "xdfw");
		// The result of mkdirs is ignored; the folder's path is returned whether or not it exists.
		dir.mkdirs();
		return dir;
	}

	/** One path per extension, so what is recorded is what is uploaded. */
	public static String GetTempRecordPath(String ext) {
		// The same name every time, so ".wav" always gives xdfw/record.wav and each recording
		// replaces the last one.
		return new File(tempDir(), "record" + ext).getPath();
	}

	public static String GetTempPicPath(String name) {
		return new File(tempDir(), name).getPath();
	}

	/**
	 * 0 means a network error and -1 a request that did not complete; any other code is shown
	 * after the word for error code.
	 */
	public static String getErrorString(int code) {
		switch (code) {
		case 0:
			return "网络错误";
		case -1:
			return "请求未完成";
		default:
			return "错误码 " + code;
		}
	}

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * Reads to the end of the stream and then closes it, so callers must not reuse it.
	 */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes == null)
			return null;
		// decodeByteArray also returns null for bytes that are not an image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}
}
