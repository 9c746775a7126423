/*
 * Wraps each server call of the app as an AsyncTask subclass of NewWorkTask. Its doInBackground
 * builds a JSON or form body, posts it through Utils and copies the reply into public result
 * fields. After that, onPostExecute hands the task itself to an OnFinishedListener on the UI
 * thread. Most tasks post JSON carrying a cmdid to XDFURL and read the shared rcode through
 * ParseJsonBody into mCode, where 1 means success. The account tasks post form data to USERURL,
 * USERINFOURL or USERFACEURL and split a '$'-separated reply instead. Some tasks expose request()
 * so another task can run them synchronously on its own background thread, and many read or
 * replace the logged-in user and category list held in Utils.
 */
package xdf.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import xdf.utility.Utils.Answer;
import xdf.utility.Utils.AnswerPersonType;
import xdf.utility.Utils.AppInfo;
import xdf.utility.Utils.Area;
import xdf.utility.Utils.Ask;
import xdf.utility.Utils.AttentionType;
import xdf.utility.Utils.Category;
import xdf.utility.Utils.PicInfo;
import xdf.utility.Utils.TeacherInfo;
import xdf.utility.Utils.UserInfo;
import xdf.w.R;

public class NetWork {
	/**
	 * Endpoint for every JSON task that carries a cmdid; the server operation is chosen by that
	 * number, not by the URL.
	 */
	private static String XDFURL = "http://w.example/api/index.html";

	/**
	 * Account endpoint used by NetWorkLogin and NetWorkRegist, whose replies are '$'-separated
	 * segments rather than a single JSON object.
	 */
	public static String USERURL = "http://passport.example/apis/usersv2.ashx";

	/**
	 * Sent as the app id and mixed into every MD5 sign and method key built below, so changing it
	 * changes all of those signatures.
	 */
	public static String U2AppId = "YOUR_APP_ID";

	/**
	 * Secret appended to the sign strings for login, refresh-token and register, and to the method
	 * key in NetWorkInitMethodKey.
	 */
	public static String U2AppKey = "YOUR_APP_KEY";

	/**
	 * Its UTF-8 bytes are the AES key that encrypts the credential JSON in NetWorkLogin and
	 * NetWorkRegist.
	 */
	public static String U2AppEn32Key = "";

	/**
	 * Profile endpoint for NetWorkGetUserInfo and NetWorkChangeUserInfo; it is also the CallApiUrl
	 * hashed into their method key.
	 */
	public static String USERINFOURL = "http://profile.example/apis/userV4.ashx";

	/**
	 * Avatar upload endpoint; NetWorkChangeUserFace posts here and passes the same URL to
	 * initMethodKey.
	 */
	public static String USERFACEURL = "http://profile.example/apis/avatar.ashx";

	/**
	 * Base for every task here: subclasses fill result fields in doInBackground and callers read
	 * them from the listener, using mCode to tell success from failure.
	 */
	public static abstract class NewWorkTask extends
			AsyncTask<Object, Object, Object> {
		/**
		 * Set before execute(); left null, the task still runs but nobody is told when it ends.
		 */
		OnFinishedListener mOnFinishedListener;
		/**
		 * Holds -1 until a reply is parsed, 0 when the reply is not valid JSON or lacks rcode, and
		 * otherwise the server's code; every caller here treats only 1 as success.
		 */
		public int mCode = -1;
		/**
		 * Filled only by the '$'-reply account tasks, with the second segment of a failed reply;
		 * the JSON tasks leave it empty.
		 */
		public String error = "";

		public interface OnFinishedListener {
			public void onFinished(NewWorkTask task);
		}

		/**
		 * Takes effect only if set before the task finishes, because onPostExecute reads the field
		 * once.
		 */
		public void setOnFinishedListener(OnFinishedListener l) {
			mOnFinishedListener = l;
		}

		/**
		 * Server time from the reply's "time" field in milliseconds; it stays 0 when the reply has
		 * no such field.
		 */
		public long mBodyTime;

		/**
		 * Shared reply parser: sets mCode from "rcode" and returns the parsed object, or null with
		 * mCode 0. Callers check mCode == 1 before touching the result, so they never dereference
		 * the null.
		 */
		protected JSONObject ParseJsonBody(String str) {
			JSONObject json = null;
			try {
				json = new JSONObject(str);
				// Seconds are scaled to milliseconds, e.g. 1500 becomes 1500000.
				if (json.has("time")) {
					mBodyTime = json.getLong("time") * 1000;
				}
				// Read after "time", so a reply holding "time" but no "rcode" still sets mBodyTime
				// before falling into the catch.
				mCode = json.getInt("rcode");
			} catch (JSONException e) {
				e.printStackTrace();
				// Marks a body that failed to parse as a failure distinct from the untouched -1.
				mCode = 0;
				json = null;
			}
			return json;
		}

		/**
		 * Runs on the UI thread once doInBackground returns; subclasses that override it call
		 * super first so the listener still fires.
		 */
		@Override
		protected void onPostExecute(Object result) {
			if (mOnFinishedListener != null)
				mOnFinishedListener.onFinished(this);
		}
	}

	/**
	 * Reloads the shared Utils.categories tree: each top-level category gets a list of
	 * sub-categories built from "subcategorys".
	 */
	public static class RequestCategoryTask extends NewWorkTask {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 12);
				Log.v("RequestCategoryTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestCategoryTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				// The shared list is cleared only on success, so a failed request keeps the
				// previous categories. A JSON error after clearing leaves the list partly rebuilt.
				if (mCode == 1) {
					Utils.categories.clear();
					JSONArray array = jsonRes.getJSONArray("categorys");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json2 = array.getJSONObject(i);
						Category category = new Category();
						category.mID = json2.getInt("");
						category.mName = json2.getString("");
						category.subCategories = new ArrayList<Category>();
						JSONArray array2 = json2.getJSONArray("subcategorys");
						for (int j = 0; j < array2.length(); j++) {
							JSONObject json3 = array2.getJSONObject(j);
							Category category2 = new Category();
							category2.mID = json3.getInt("");
							category2.mName = json3.getString("");
							category.subCategories.add(category2);
						}
						// A category with no children gets a null list instead of an empty one, so
						// readers must null-check subCategories.
						if (category.subCategories.size() == 0)
							category.subCategories = null;
						Utils.categories.add(category);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Loads a flat category list into the shared Utils.categories, with no sub-categories,
	 * retrying while that list is still empty.
	 */
	public static class RequestCategoryTask1 extends NewWorkTask {
		@Override
		protected Object doInBackground(Object... params) {
			// At most three posts: each pass skips the request once an earlier pass has put
			// entries into the list. A successful reply with an empty "contents" array still
			// counts as empty and triggers the next pass.
			for (int i = 0; i < 3; i++) {
				if (Utils.categories == null || Utils.categories.size() <= 0) {
					try {
						JSONObject jsonReq = new JSONObject();
						jsonReq.put("cmdid", 34);
						Log.v("RequestCategoryTask", jsonReq.toString());
						String res = Utils.PostUrlStreamForHead(XDFURL,
								jsonReq.toString());
						Log.v("RequestCategoryTask", res);
						JSONObject jsonRes = ParseJsonBody(res);
						if (mCode == 1) {
							Utils.categories.clear();
							JSONArray array = jsonRes
									.getJSONArray("contents");
							for (int j = 0; j < array.length(); j++) {
								JSONObject json2 = array.getJSONObject(j);
								Category category = new Category();
								category.mID = json2.getInt("");
								category.mName = json2.getString("");
								Utils.categories.add(category);
							}
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}
			return null;
		}

	}

	/**
	 * Keyword search; results are appended to asks, so a reused task would mix pages.
	 */
	public static class RequestSearchTask extends NewWorkTask {
		public ArrayList<Ask> asks = new ArrayList<Ask>();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 7);
				// params are keyword, offset and limit, in that order, and are put into the
				// request unchanged.
				jsonReq.put("keyword", params[0]);
				jsonReq.put("offset", params[1]);
				jsonReq.put("limit", params[2]);
				Log.v("RequestSearchTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestSearchTask", res);
				JSONObject jsonRes = ParseJsonBody(res);

				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						// The per-item try means one malformed entry is skipped while the rest of
						// the page is still kept.
						try {
							JSONObject json = array.getJSONObject(i);
							Ask ask = new Ask();
							ask.mID = json.getLong("");
							ask.mTitle = json.getString("title");
							ask.mAskPerson = json
									.getString("question_user_name");
							ask.mAskPersonID = json.getLong("user_id");
							ask.mAnswerCount = json.getInt("answer_cnt");
							// "ctime" is in seconds; multiplying by 1000 gives the millisecond
							// value the Ask objects hold, as in every list task below.
							ask.mTime = json.getLong("ctime") * 1000;
							asks.add(ask);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Lists questions for the categories placed in the categories field before execute(); params
	 * are offset and limit.
	 */
	public static class RequestAskTask extends NewWorkTask {
		public ArrayList<Ask> asks = new ArrayList<Ask>();
		public ArrayList<Category> categories = new ArrayList<Category>();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 8);
				// Builds a leading-comma string and then drops the first character: ids 3 and 7
				// give ",3,7" and then "3,7". An empty list stays "" and is sent as is.
				String ids = "";
				for (int i = 0; i < categories.size(); i++) {
					Category cate = categories.get(i);
					ids += "," + cate.mID;
				}
				if (ids.length() > 0)
					ids = ids.substring(1);
				jsonReq.put("", ids);
				jsonReq.put("offset", params[0]);
				jsonReq.put("limit", params[1]);
				Log.v("RequestAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Ask ask = new Ask();
						ask.mID = json.getLong("question_id");
						ask.mTitle = json.getString("title");
						ask.mAskPerson = json.getString("question_user_name");
						ask.mAskPersonID = json.getLong("user_id");
						ask.mAnswerCount = json.getInt("answer_cnt");
						ask.mTime = json.getLong("ctime") * 1000;
						asks.add(ask);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Follows a user, question or category for the logged-in user; the outcome is only mCode.
	 */
	public static class CommitAttentionTask extends NewWorkTask {
		/**
		 * Keeps params[0] so the listener can tell which object the finished task was about.
		 */
		public Object mid = 0;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 13);
				// Reads the current user's id, so a user must be logged in; a null user would
				// throw here, outside the JSON catch.
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				mid = params[0];
				jsonReq.put("object_id", mid);
				AttentionType type = (AttentionType) params[1];
				// AttentionType is sent as object_type: AT_USER 1, AT_QUESTION 2, AT_CATEGORY 3.
				// Any other constant sends no object_type.
				switch (type) {
				case AT_USER:
					jsonReq.put("object_type", 1);
					break;
				case AT_QUESTION:
					jsonReq.put("object_type", 2);
					break;
				case AT_CATEGORY:
					jsonReq.put("object_type", 3);
					break;
				}
				Log.v("CommitAttentionTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("CommitAttentionTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Same request shape and type mapping as CommitAttentionTask, under a different cmdid.
	 */
	public static class CancelAttentionTask extends NewWorkTask {
		public Object mid = 0;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 15);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				mid = params[0];
				jsonReq.put("object_id", mid);
				AttentionType type = (AttentionType) params[1];
				switch (type) {
				case AT_USER:
					jsonReq.put("object_type", 1);
					break;
				case AT_QUESTION:
					jsonReq.put("object_type", 2);
					break;
				case AT_CATEGORY:
					jsonReq.put("object_type", 3);
					break;
				}
				Log.v("CancelAttentionTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("CancelAttentionTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Lists what the logged-in user follows; params[0] is the AttentionType and, for questions
	 * only, params[1] and params[2] are offset and limit.
	 */
	public static class RequestAttentionTask extends NewWorkTask {
		public ArrayList<Ask> asks = new ArrayList<Ask>();
		public ArrayList<Category> categorys = new ArrayList<Category>();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 14);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				AttentionType type = (AttentionType) params[0];
				switch (type) {
				case AT_USER:
					jsonReq.put("object_type", 1);
					break;
				case AT_QUESTION:
					jsonReq.put("object_type", 2);
					// Only the question listing is paged; user and category requests send no
					// offset or limit.
					jsonReq.put("offset", params[1]);
					jsonReq.put("limit", params[2]);
					break;
				case AT_CATEGORY:
					jsonReq.put("object_type", 3);
					break;
				}
				Log.v("RequestAttentionTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestAttentionTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					// Only question and category replies are parsed; for AT_USER a success sets
					// mCode and both result lists stay empty.
					if (type == AttentionType.AT_QUESTION) {
						JSONArray array = jsonRes.getJSONArray("contents");
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							Ask ask = new Ask();
							ask.mID = json.getLong("question_id");
							ask.mTitle = json.getString("title");
							ask.mAskPerson = json
									.getString("question_user_name");
							ask.mAskPersonID = json.getLong("user_id");
							ask.mAnswerCount = json.getInt("answer_cnt");
							ask.mTime = json.getLong("ctime") * 1000;
							asks.add(ask);
						}
					} else if (type == AttentionType.AT_CATEGORY) {
						JSONArray array = jsonRes.getJSONArray("contents");
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							Category category = new Category();
							category.mID = json.getInt("");
							category.mName = json.getString("");
							categorys.add(category);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Loads one question with its images and answers into ask; params[0] is the question id and
	 * must be a Long for the cast below.
	 */
	public static class RequestAskDetailTask extends NewWorkTask {
		public Ask ask = new Ask();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 9);
				jsonReq.put("question_id", params[0]);
				Log.v("RequestAskDetailTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestAskDetailTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					// The id comes from the request, not the reply, and a non-Long argument throws
					// ClassCastException here.
					ask.mID = (Long) params[0];
					ask.mTitle = jsonRes.getString("title");
					ask.mTime = jsonRes.getLong("ctime") * 1000;
					ask.mFace = jsonRes.getString("avatar");
					ask.mAskPerson = jsonRes.getString("user_name");
					ask.mAskPersonID = jsonRes.getLong("user_id");
					ask.mAnswerCount = jsonRes.getInt("answer_cnt");
					ask.mAnswerID = jsonRes.getLong("best_answer_id");
					ask.mQuestionAddition = jsonRes.getString("addition")
							.replace("", " ");
					// 图片信息成对出现：先是地址，后是"宽,高"
					JSONArray picArray = jsonRes.getJSONArray("images");
					// The images array alternates entries: even ones hold "url", the following odd
					// ones hold "size". The loop steps by two, so a trailing url with no size
					// entry is still kept.
					for (int i = 0; i < picArray.length(); i += 2) {
						PicInfo info = new PicInfo();
						JSONObject jsonPic = picArray.getJSONObject(i);
						info.url = jsonPic.getString("url");
						if (picArray.length() > i + 1) {
							jsonPic = picArray.getJSONObject(i + 1);
							String size = jsonPic.getString("size");
							String[] ss = size.split(",");
							// "640,480" gives width 640 and height 480; a size with fewer than two
							// parts leaves both at their defaults, and parts after the second are
							// ignored.
							if (ss.length >= 2) {
								info.width = Integer.parseInt(ss[0]);
								info.height = Integer.parseInt(ss[1]);
							}
						}
						ask.images.add(info);
					}
					ask.answers = new ArrayList<Answer>();
					JSONArray array = jsonRes.getJSONArray("answers");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Answer answer = new Answer();
						answer.askID = ask.mID;
						answer.mID = json.getLong("answer_id");
						answer.mTitle = json.getString("content");
						answer.mTime = json.getLong("atime") * 1000;
						answer.mAnswerPerson = json.getString("person");
						answer.mFace = json.getString("avatar");
						answer.mAudio = json.getString("audio");
						answer.mAnswerPersonID = json.getLong("personid");
						// user_type is 1-based: 1 picks the first AnswerPersonType constant, 2 the
						// second. A value of 0 or above the constant count fails the array lookup.
						answer.mAnswerPersonType = AnswerPersonType.values()[json
								.getInt("user_type") - 1];
						// Reuses picArray for this answer's own images, parsed with the same
						// url/size pairing as the question's images.
						picArray = json.getJSONArray("images");
						for (int j = 0; j < picArray.length(); j += 2) {
							PicInfo info = new PicInfo();
							JSONObject jsonPic = picArray.getJSONObject(j);
							info.url = jsonPic.getString("url");
							if (picArray.length() > j + 1) {
								jsonPic = picArray.getJSONObject(j + 1);
								String size = jsonPic.getString("size");
								String[] ss = size.split(",");
								if (ss.length >= 2) {
									info.width = Integer.parseInt(ss[0]);
									info.height = Integer.parseInt(ss[1]);
								}
							}
							answer.images.add(info);
						}
						ask.answers.add(answer);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Posts a new question in three synchronous steps on the background thread: classify the text,
	 * upload an optional picture, then submit. Fill content, and optionally bytes or picUrl and
	 * teacherID, before execute().
	 */
	public static class CommitAskTask extends NewWorkTask {
		public String content;
		public long qustionID;
		public byte[] bytes;
		public String picUrl;
		/**
		 * Only a value above 0 is sent as answer_uid; the default -1 leaves it out.
		 */
		public long teacherID = -1;

		@Override
		protected Object doInBackground(Object... params) {

			// Runs the keyword lookup inline so its category ids are ready before the question is
			// built; if it fails both ids stay 0 and are sent as 0.
			NetWorkGetCompleteKeyword key = new NetWorkGetCompleteKeyword();
			key.content = content;
			key.request();

			// An uploaded picture overrides any picUrl set by the caller; a failed upload leaves
			// picUrl null, so the question is posted without a picture.
			if (bytes != null) {
				UpLoadFile u = new UpLoadFile();
				u.bytes = bytes;
				u.type = 0;
				u.request();
				picUrl = u.url;
			}
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 11);
				jsonReq.put("title", content);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				jsonReq.put("user_name", Utils.GetUserInfo().mUserName);
				jsonReq.put("category_l1", key.categoryID1);
				jsonReq.put("category_l2", key.categoryID2);
				// The picture is embedded as an HTML img tag in question_addition.
				if (picUrl != null)
					jsonReq.put("question_addition", "<img src='" + picUrl
							+ "' />");
				if (teacherID > 0)
					jsonReq.put("answer_uid", teacherID);
				Log.v("CommitAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("CommitAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				// qustionID is set only on success and otherwise keeps its previous value.
				if (mCode == 1) {
					qustionID = jsonRes.getLong("question_id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Posts an answer to question_id with optional text and an optional recording given as a file
	 * path in audio.
	 */
	public static class CommitAnswerTask extends NewWorkTask {
		public long question_id;
		public String content;
		public String audio;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 10);
				jsonReq.put("question_id", question_id);
				if (content != null)
					jsonReq.put("content", content);
				// The recording is encoded to a new file (the path with ".wav" removed), read
				// fully into memory and uploaded as type 1. Only the returned URL goes into the
				// answer.
				if (audio != null) {
					try {
						// 先把录音编码成mp3，再上传
						Encoder encoder = new Encoder(
								new File(audio),
								new File(audio.replace(".wav", "")));
						encoder.initialize();
						encoder.setPreset(2);
						encoder.encode();
						encoder.cleanup();
						BufferedInputStream bis = new BufferedInputStream(
								new FileInputStream(audio.replace(".wav", "")));
						int i = 0;
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
								1024);
						// Copies the encoded file 1024 bytes at a time into the growing buffer;
						// read returns -1 at end of file.
						byte[] b = new byte[1024];// 用数据装
						try {
							while ((i = bis.read(b)) != -1) {
								byteArrayOutputStream.write(b, 0, i);
							}
						} catch (IOException e) {
							e.printStackTrace();
							throw e;
						} finally {
							bis.close();
						}
						UpLoadFile t = new UpLoadFile();
						t.bytes = byteArrayOutputStream.toByteArray();
						t.type = 1;
						t.request();
						// 上传失败时不提交没有录音的回答
						if (t.url == null)
							return null;
						jsonReq.put("audio", t.url);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A missing or unreadable audio file also ends the task with mCode -1 and
						// nothing posted.
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
				// The answerer is the logged-in user, added after the optional audio step.
				jsonReq.put("answer_uid", Utils.GetUserInfo().mID);
				jsonReq.put("answer_uname", Utils.GetUserInfo().mUserName);
				Log.v("CommitAnswerTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("CommitAnswerTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Marks an answer as adopted; params are the question id and the answer id.
	 */
	public static class AdoptAnswerTask extends NewWorkTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 17);
				jsonReq.put("question_id", params[0]);
				jsonReq.put("answer_id", params[1]);
				Log.v("AdoptAnswerTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("AdoptAnswerTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 获取用户头像
	public static class GetUserPicTask extends NewWorkTask {
		/**
		 * Set in the background from params[1] and used again on the UI thread in onPostExecute.
		 */
		private ImageView imageView;
		private String url;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 18);
				jsonReq.put("user_id", params[0]);
				// params are the user id and the ImageView that should show that user's avatar.
				imageView = (ImageView) params[1];
				// 记录本次请求的用户，结果返回时再核对
				imageView.setTag(R.string.tag_request_header, params[0]);
				Log.v("GetUserPicTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("GetUserPicTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				// The tag check drops the result if the view was tagged for another user while the
				// request ran, so a reused view is not given the wrong face.
				if (mCode == 1
						&& imageView.getTag(R.string.tag_request_header) == params[0]) {
					url = jsonRes.getString("avatar");
					if (!url.startsWith("http://"))
						url = "" + url;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// super runs first, so the listener fires before the image load starts.
			super.onPostExecute(result);
			// url stays null on any failure, so no load is started.
			if (url != null)
				ImageDownloadTask.LoadImage(url, imageView);
		}
	}

	/**
	 * Reads the bundled area.xml asset into a province/city/area tree without any network;
	 * params[0] is the Context that supplies the assets.
	 */
	public static class ParseAreaXml extends NewWorkTask {
		public ArrayList<Area> areas;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Context context = (Context) params[0];
				InputStream xmlFile = context.getAssets().open("area.xml");
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(xmlFile, "UTF-8");
				// 用栈记录当前所在的层级，栈底是虚拟根节点
				ArrayList<Area> areas = new ArrayList<Utils.Area>();
				// Bottom of the stack is a dummy root whose subAreas collect the top-level
				// provinces.
				areas.add(new Area());
				int n = pullParser.getEventType();

				while (n != XmlPullParser.END_DOCUMENT) {
					switch (n) {
					// Each province, city or area start tag creates a node, attaches it to the
					// node on top of the stack and pushes it. Name and price tags fill the node on
					// top. Trace: province push, name set, city push, name set, city pop, province
					// pop.
					case XmlPullParser.START_TAG:
						if ("province".equals(pullParser.getName())
								|| "city".equals(pullParser.getName())
								|| "area".equals(pullParser.getName())) {
							Area area1 = new Area();
							Area area = areas.get(areas.size() - 1);
							area.subAreas.add(area1);
							areas.add(area1);
						} else if ("name".equals(pullParser.getName())) {
							Area area = areas.get(areas.size() - 1);
							area.mName = pullParser.nextText();
						} else if ("price".equals(pullParser.getName())) {
							Area area = areas.get(areas.size() - 1);
							// The price tag's text is stored in the area's mCode; a non-numeric
							// value throws NumberFormatException, which neither catch handles.
							area.mCode = Integer.parseInt(pullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						if ("province".equals(pullParser.getName())
								|| "city".equals(pullParser.getName())
								|| "area".equals(pullParser.getName())) {
							// Popping on the matching end tag keeps the stack depth equal to the
							// nesting depth, so the next name tag fills the right node.
							areas.remove(areas.size() - 1);
						}
						break;
					}
					n = pullParser.next();
				}
				xmlFile.close();
				// The result skips the dummy root and exposes only its children.
				this.areas = areas.get(0).subAreas;
				Log.v("ParseAreaXml", "area count = " + this.areas.size());
				// Success is signalled by hand because no server reply passes through
				// ParseJsonBody here.
				mCode = 1;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Fetches a user's profile; request() can also run synchronously from another background task,
	 * as NetWorkLogin does.
	 */
	public static class RequestUserInfoTask extends NewWorkTask {
		public Utils.UserInfo userInfo;

		/**
		 * params[0] is the user id and must be a Long for the cast below.
		 */
		public void request(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 21);
				jsonReq.put("user_id", params[0]);
				Log.v("RequestUserInfoTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestUserInfoTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					// Fills a caller-supplied UserInfo in place when one is set, so NetWorkLogin
					// updates the logged-in user object itself.
					if (userInfo == null)
						userInfo = new UserInfo();
					userInfo.mID = (Long) params[0];
					JSONObject info = jsonRes.getJSONObject("userinfo");
					userInfo.mUserName = info.getString("nickname");
					userInfo.mIntroduction = info.getString("introduction");
					// "type" is 1-based like user_type: 1 maps to the first AnswerPersonType
					// constant.
					userInfo.mPersonType = AnswerPersonType.values()[info.getInt("type") - 1];
					userInfo.mEmail = info.getString("email");
					userInfo.mAnswer = info.getInt("answer_cnt");
					userInfo.mAsk = info.getInt("question_cnt");
					userInfo.mRate = info.getString("fans_cnt");
					userInfo.mAvatar = info.getString("avatar");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			request(params);
			return null;
		}
	}

	/**
	 * Lists one user's questions; params are user id, offset and limit.
	 */
	public static class RequestUserAskTask extends NewWorkTask {
		public ArrayList<Ask> asks = new ArrayList<Ask>();

		@Override
		protected Object doInBackground(Object... params) {

			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 4);
				jsonReq.put("user_id", params[0]);
				// This and RequestUserAnswerTask share a cmdid and differ only in this type value,
				// 2 here and 1 there.
				jsonReq.put("type", 2);
				jsonReq.put("offset", params[1]);
				jsonReq.put("limit", params[2]);
				Log.v("RequestUserAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestUserAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Ask ask = new Ask();
						ask.mID = json.getLong("question_id");
						ask.mTitle = json.getString("title");
						ask.mAskPerson = json.getString("question_user_name");
						ask.mAskPersonID = json.getLong("user_id");
						ask.mAnswerCount = json.getInt("answer_cnt");
						ask.mTime = json.getLong("ctime") * 1000;
						asks.add(ask);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Multipart upload of bytes for the logged-in user; request() is called synchronously by
	 * CommitAskTask and CommitAnswerTask, and url holds the result.
	 */
	public static class UpLoadFile extends NewWorkTask {

		/**
		 * 0 uploads a JPEG under cmdid 24; any other value uploads an MP3 under cmdid 25.
		 */
		int type = 0;
		public byte[] bytes;
		public String url;

		public void request() {
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Map<String, Object> cmdid = new HashMap<String, Object>();
			// Each part is a map: "name" is the text after "form-data; " in the part header, and
			// "content" is a string or a byte array for the file.
			cmdid.put("name", "name=\"cmdid\"");
			if (type == 0)
				cmdid.put("content", "24");
			else
				cmdid.put("content", "25");
			list.add(cmdid);
			Map<String, Object> uid = new HashMap<String, Object>();
			uid.put("name", "name=\"user_id\"");
			uid.put("content", Utils.GetUserInfo().mID + "");
			list.add(uid);

			// Without bytes only the cmdid and user_id parts are sent.
			if (bytes != null) {
				Map<String, Object> file = new HashMap<String, Object>();
				if (type == 0)
					file.put("name",
							"name=\"avatarUrl\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpeg");
				else
					file.put("name",
							"name=\"audio\"; filename=\"testupload.mp3\"\r\nContent-Type: audio/mp3");
				file.put("content", bytes);
				file.put("type", "");
				list.add(file);
			}

			// 网络请求
			String res = Utils.PostUrlStream(list, XDFURL);
			Log.i("requestFinished", res);
			JSONObject jsonRes = ParseJsonBody(res);
			// url stays null unless the reply has rcode 1 and a "url" field, which is how callers
			// detect a failed upload.
			if (mCode == 1) {
				try {
					url = jsonRes.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			request();
			return null;
		}

	}

	/**
	 * Lists questions tied to a user's answers; params are user id, offset and limit, sent with
	 * type 1.
	 */
	public static class RequestUserAnswerTask extends NewWorkTask {
		public ArrayList<Ask> asks = new ArrayList<Ask>();

		@Override
		protected Object doInBackground(Object... params) {

			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 4);
				jsonReq.put("user_id", params[0]);
				jsonReq.put("type", 1);
				jsonReq.put("offset", params[1]);
				jsonReq.put("limit", params[2]);
				Log.v("RequestAnswerTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestAnswerTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Ask ask = new Ask();
						ask.mID = json.getLong("question_id");
						ask.mTitle = json.getString("title");
						ask.mAskPerson = json.getString("question_user_name");
						ask.mAskPersonID = json.getLong("user_id");
						ask.mAnswerCount = json.getInt("answer_cnt");
						ask.mTime = json.getLong("ctime") * 1000;
						asks.add(ask);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Lists categories into categorys; the request sends only the cmdid.
	 */
	public static class RequestAttentionCategoryTask extends NewWorkTask {
		public ArrayList<Category> categorys = new ArrayList<Category>();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 16);
				Log.v("RequestAttentionCategoryTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestAttentionCategoryTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Category category = new Category();
						category.mID = json.getInt("");
						category.mName = json.getString("");
						Log.i("", json.getString(""));
						categorys.add(category);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Lists questions for a comma-separated category id string in params[0], with params[1] and
	 * params[2] as offset and limit.
	 */
	public static class RequestAskByCategorysTask extends NewWorkTask {
		/**
		 * volatile because the listener below writes it on the UI thread while doInBackground
		 * polls it on a worker thread.
		 */
		volatile String str = "";

		public ArrayList<Ask> asks = new ArrayList<Ask>();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 20);
				str = (String) params[0];
				// An empty string starts a lookup of the user's followed categories and then waits
				// for its listener to fill str.
				if (str.length() == 0) {
					// 未指定分类时先取关注的分类，没有则置为" "
					RequestAttentionTask task = new RequestAttentionTask();
					task.setOnFinishedListener(new OnFinishedListener() {
						@Override
						public void onFinished(NewWorkTask finishedTask) {
							// Joins the followed ids with commas: 3 and 7 give "3,7".
							if (task.categorys != null)
								for (int i = 0; i < task.categorys.size(); i++) {
									str += task.categorys.get(i).mID;
									if (i != task.categorys.size() - 1)
										str += ",";
								}
							// A single space means the lookup found no categories; it ends the
							// wait loop without looking like a real id list.
							if (str.length() == 0)
								str = " ";
						}
					});
					// 在线程池里执行，串行执行器会排在本任务之后，永远等不到
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AttentionType.AT_CATEGORY);
				}
				// Polls every 100 ms until the listener has written str. This depends on the
				// helper's onPostExecute, so the wait lasts as long as the UI thread is busy.
				while (str.length() == 0) {
					SystemClock.sleep(100);
				}
				// With no followed categories the task returns without posting and mCode stays -1.
				if (str == " ")
					return null;
				jsonReq.put("category", str);
				jsonReq.put("offset", params[1]);
				jsonReq.put("limit", params[2]);
				Log.v("RequestAskByCategorysTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("RequestAskByCategorysTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Ask ask = new Ask();
						ask.mID = json.getLong("question_id");
						ask.mTitle = json.getString("title");
						ask.mAskPerson = json.getString("question_user_name");
						ask.mAskPersonID = json.getLong("user_id");
						ask.mAnswerCount = json.getInt("answer_cnt");
						ask.mTime = json.getLong("ctime") * 1000;
						asks.add(ask);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Appends extra text to a question; params are the question id and the text.
	 */
	public static class SuppleAskTask extends NewWorkTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 19);
				jsonReq.put("question_id", params[0]);
				jsonReq.put("question_addition", params[1]);
				Log.v("SuppleAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("SuppleAskTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Sends feedback; params are the content and an email, both passed through unchanged.
	 */
	public static class FeedbackTask extends NewWorkTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 23);
				jsonReq.put("content", params[0]);
				jsonReq.put("email", params[1]);
				Log.v("FeedbackTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("FeedbackTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Sends recorded audio in bytes to a public speech-recognition service and keeps the top
	 * recognised sentence in text.
	 */
	public static class NetWorkAudio2Text extends NewWorkTask {

		public byte[] bytes;
		public String text;

		@Override
		protected Object doInBackground(Object... params) {
			String mUrl = "http://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang=zh-CN&maxresults=1";
			// The reply is not in the rcode format, so it is parsed here instead of through
			// ParseJsonBody.
			String res = Utils.PostUrlStreamForWav(mUrl, bytes);
			Log.i("requestFinished", res);
			JSONObject jsonRes = null;
			try {
				jsonRes = new JSONObject(res);
				if (jsonRes.has("hypotheses")) {
					JSONArray array = jsonRes.getJSONArray("hypotheses");
					// mCode becomes 1 only when at least one hypothesis exists; a reply without
					// one leaves it at -1.
					if (array.length() > 0) {
						mCode = 1;
						text = array.getJSONObject(0).getString("utterance");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mCode = 0;
				jsonRes = null;
			}
			// Returns the parsed object, or null on a parse error; onPostExecute ignores the
			// value, so callers read text and mCode instead.
			return jsonRes;
		}
	}

	// 获取关键词
	public static class NetWorkGetCompleteKeyword extends NewWorkTask {
		public String content;

		/**
		 * Both ids stay 0 when the lookup fails; CommitAskTask sends them as they are.
		 */
		public int categoryID1 = 0;
		public int categoryID2 = 0;
		public String categoryName1;
		public String categoryName2;

		/**
		 * Synchronous form of doInBackground with the same request and parsing, for use from
		 * another task's background thread.
		 */
		public void request() {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 31);
				jsonReq.put("title", content);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					jsonRes = jsonRes.getJSONObject("contents");
					categoryID1 = jsonRes.getInt("category1_id");
					categoryID2 = jsonRes.getInt("category2_id");
					categoryName1 = jsonRes.getString("category1_name");
					categoryName2 = jsonRes.getString("category2_name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public NetWorkGetCompleteKeyword() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 31);
				jsonReq.put("title", content);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					jsonRes = jsonRes.getJSONObject("contents");
					categoryID1 = jsonRes.getInt("category1_id");
					categoryID2 = jsonRes.getInt("category2_id");
					categoryName1 = jsonRes.getString("category1_name");
					categoryName2 = jsonRes.getString("category2_name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Pages questions for the logged-in user using the start and count fields rather than params.
	 */
	public static class NetWorkGetAskForMe extends NewWorkTask {
		public ArrayList<Ask> datas = new ArrayList<Ask>();
		public int start;
		public int count;

		public NetWorkGetAskForMe() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 27);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				jsonReq.put("offset", start);
				jsonReq.put("limit", count);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json2 = array.getJSONObject(i);
						Ask ask = new Ask();
						ask.mID = json2.getLong("question_id");
						ask.mTitle = json2.getString("title");
						ask.mAskPerson = json2
								.getString("question_user_name");
						ask.mAskPersonID = json2.getLong("user_id");
						ask.mAnswerCount = json2.getInt("answer_cnt");
						ask.mTime = json2.getLong("ctime") * 1000;
						datas.add(ask);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 获取专家
	public static class NetWorkGetTeachers extends NewWorkTask {
		public ArrayList<TeacherInfo> datas = new ArrayList<Utils.TeacherInfo>();
		public int start;
		public int count;
		/**
		 * Sent as given, so it must already be in the server's expected form; the default is an
		 * empty string.
		 */
		public String categorys = "";

		public NetWorkGetTeachers() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 26);
				jsonReq.put("", categorys);
				jsonReq.put("offset", start);
				jsonReq.put("limit", count);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json2 = array.getJSONObject(i);
						TeacherInfo teacherInfo = new TeacherInfo();
						teacherInfo.mID = json2.getInt("user_id");
						teacherInfo.mName = json2.getString("user_name");
						teacherInfo.mFace = json2.getString("avatar");
						teacherInfo.mIntro = json2.getString("introduction");
						teacherInfo.mOrgnization = json2
								.getString("orgnization");
						datas.add(teacherInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 获取数量
	public static class NetWorkGetCount extends NewWorkTask {
		/**
		 * Only written on success; otherwise it stays 0.
		 */
		public int count;

		public NetWorkGetCount() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 33);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					count = jsonRes.getInt("count");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 获取专家分类
	public static class NetWorkGetExpert extends NewWorkTask {
		/**
		 * Categories linked to the logged-in user, read from a flat "contents" array.
		 */
		public ArrayList<Category> datas = new ArrayList<Utils.Category>();

		public NetWorkGetExpert() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 29);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json2 = array.getJSONObject(i);
						Category category = new Category();
						category.mID = json2.getInt("");
						category.mName = json2.getString("");
						datas.add(category);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 获取全部专家分类，按组返回
	public static class NetWorkGetExpertCategory extends NewWorkTask {
		/**
		 * "contents" is an array of arrays, and each inner array becomes one group: [[a,b],[c]]
		 * gives two lists, of two and one categories.
		 */
		public ArrayList<ArrayList<Category>> datas = new ArrayList<ArrayList<Category>>();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 36);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					JSONArray array = jsonRes.getJSONArray("contents");
					for (int i = 0; i < array.length(); i++) {
						ArrayList<Category> list = new ArrayList<Category>();
						for (int j = 0; j < array.getJSONArray(i).length(); j++) {
							JSONObject json2 = array.getJSONArray(i)
									.getJSONObject(j);
							Category category = new Category();
							category.mID = json2.getInt("");
							category.mName = json2.getString("");
							list.add(category);
						}
						datas.add(list);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 设置老师
	public static class NetWorkSetExpert extends NewWorkTask {
		/**
		 * Replaces the logged-in user's categories with the ids in datas, which must hold at least
		 * one entry before execute().
		 */
		public ArrayList<Category> datas = new ArrayList<Category>();

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 30);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				// Joins ids with commas starting from the first entry: 3, 7, 9 give "3,7,9". An
				// empty list throws IndexOutOfBoundsException, which the JSON catch does not
				// handle.
				String str = datas.get(0).mID + "";
				for (int i = 1; i < datas.size(); i++) {
					str += "," + datas.get(i).mID;
				}

				jsonReq.put("category_ids", str);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 登陆，并获取推送设置
	public static class NetWorkWLogin extends NewWorkTask {

		/**
		 * Each flag is true when its reply field is non-zero, and all three keep their old values
		 * unless mCode is 1.
		 */
		public boolean bAsked;
		public boolean bAnswered;
		public boolean bAdopted;

		public NetWorkWLogin() {

		}

		/**
		 * Called synchronously by NetWorkLogin right after login, so it relies on the user that
		 * Utils.UserLogin has just stored.
		 */
		public void request() {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 35);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				jsonReq.put("user_name", Utils.GetUserInfo().mUserName);
				jsonReq.put("email", Utils.GetUserInfo().mEmail);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					bAnswered = jsonRes.getInt("is_answered") != 0;
					bAsked = jsonRes.getInt("is_questioned") != 0;
					bAdopted = jsonRes.getInt("is_adopt") != 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			request();
			return null;
		}
	}

	// 设置推送
	public static class NetWorkSetPush extends NewWorkTask {

		public boolean bAsked;
		public boolean bAnswered;
		public boolean bAdopted;

		public NetWorkSetPush() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 38);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				// Booleans are sent as 1 or 0, matching the non-zero test NetWorkWLogin applies
				// when reading them back.
				jsonReq.put("is_adopt", bAdopted ? 1 : 0);
				jsonReq.put("is_questioned", bAsked ? 1 : 0);
				jsonReq.put("is_answered", bAnswered ? 1 : 0);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 是否关注了问题
	public static class IsAttentionAskTask extends NewWorkTask {

		/**
		 * Stays false unless the reply has rcode 1 and a non-zero flag.
		 */
		public boolean bAttention = false;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 22);
				jsonReq.put("question_id", params[0]);
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				JSONObject jsonRes = ParseJsonBody(res);
				if (mCode == 1) {
					bAttention = jsonRes.getInt("flag") != 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// 换头像
	public static class NetWorkChangeUserFace extends
			NetWorkInitMethodKey {
		/**
		 * JPEG bytes for the new avatar; when null, the form is posted with no file part.
		 */
		public byte[] bitmap;

		@Override
		protected Object doInBackground(Object... params) {
			// Does nothing without a logged-in user, leaving mCode at -1.
			if (Utils.GetUserInfo() != null) {
				// Must run before the parts are built because it fills vJson, which the form and
				// the sign both use.
				initMethodKey(USERFACEURL, "UploadV4");

				ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> method = new HashMap<String, Object>();
				method.put("name", "name=\"method\"");
				method.put("content", "UploadV4");
				list.add(method);
				Map<String, Object> vjson = new HashMap<String, Object>();
				vjson.put("name", "name=\"vjson\"");
				vjson.put("content", vJson);
				list.add(vjson);
				Map<String, Object> sign = new HashMap<String, Object>();
				sign.put("name", "name=\"sign\"");
				// Sign is the upper-case MD5 hex of the lower-cased string "UploadV4" + app id +
				// vJson.
				sign.put("content",
						Utils.MD5(("UploadV4" + U2AppId + vJson).toLowerCase())
								.toUpperCase());
				list.add(sign);
				Map<String, Object> appid = new HashMap<String, Object>();
				appid.put("name", "name=\"appid\"");
				appid.put("content", U2AppId);
				list.add(appid);

				if (bitmap != null) {
					Map<String, Object> file = new HashMap<String, Object>();
					file.put("name",
							"name=\"file1\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpeg");
					file.put("content", bitmap);
					file.put("type", "");
					list.add(file);
				}

				// 网络请求
				String res = Utils.PostUrlStream(list, USERFACEURL);
				// The reply is only logged; mCode is never set here, so the listener cannot tell
				// success from failure by it.
				Log.i("requestFinished", res);
			}
			return null;
		}
	}

	/**
	 * Loads app entries from a separate endpoint; it never calls initMethodKey, so the inherited
	 * vJson stays null.
	 */
	public static class NetWorkGetAppWall extends NetWorkInitMethodKey {

		public ArrayList<AppInfo> datas = new ArrayList<AppInfo>();

		@Override
		protected Object doInBackground(Object... params) {
			String url = "http://app.example/portal/index.php?app=api&mod=appwall&act=getappwall";
			JSONObject json = new JSONObject();
			try {
				json.put("cmdid", 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.i("", json.toString());
			String res = Utils.PostUrlStreamForHead(url, json.toString());
			Log.i("requestFinished", res);
			JSONObject json2 = null;
			try {
				// Parsed by hand rather than through ParseJsonBody, so mBodyTime is not updated.
				// On failure the server's "msg" is logged.
				json2 = new JSONObject(res);
				mCode = json2.getInt("rcode");
				if (mCode == 1) {
					JSONArray array = json2.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject j = array.getJSONObject(i);
							AppInfo info = new AppInfo();
							info.parse(j);
							// Entries whose url is null or blank are dropped, and entries that
							// fail to parse are skipped without stopping the loop.
							if (info.url != null && info.url.trim().length() > 0)
								datas.add(info);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.i("error", json2.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	// 获取登陆用户信息用户信息
	public static class NetWorkGetUserInfo extends
			NetWorkInitMethodKey {
		public String UserId; // 用户ID
		public String NickName;// 昵称
		public String Name;// 姓名
		public int Sex; // 性别
		public String Birthday;// 出生日期
		public String Province;// 省份ID
		public String ProvinceName;// 省份名
		public String City;// 城市ID
		public String CityName;// 城市名
		public String Area;// 区县ID
		public String AreaName;// 区县名
		public String AvatarUrl;// 头像地址
		public String BlogUrl;// 博客地址
		public String Emotion;// 签名

		@Override
		protected Object doInBackground(Object... params) {
			// Without a logged-in user nothing is sent and mCode stays -1.
			if (Utils.GetUserInfo() != null) {

				String data = "";// 初始化URL字符
				data += "method=" + URLEncoder.encode("GetUserProfileV4");
				// vJson must be built before it is URL-encoded into the form on the next line.
				initMethodKey(USERINFOURL, "GetUserProfileV4");
				data += "&vjson=" + URLEncoder.encode(vJson);
				data += "&sign="
						+ URLEncoder.encode(Utils
								.MD5(("GetUserProfileV4" + U2AppId + vJson)
										.toLowerCase()).toUpperCase());
				data += "&AppId=" + URLEncoder.encode(U2AppId);
				Log.i("", data);
				String res = Utils.PostUrlStreamForHead(USERINFOURL, data);
				// Turns every JSON null into an empty string so the getString calls below return
				// "" instead of "null".
				res = res.replace("null", "\"\"");
				Log.i("requestFinished", res);
				// The reply is "code$payload": "1${...}" gives ss[0] "1" and ss[1] the profile
				// JSON. A non-numeric code leaves mCode at -1.
				String[] ss = res.split("\\$");
				if (ss.length != 0) {
					try {
						mCode = Integer.parseInt(ss[0]);
					} catch (Exception e) {
					}

					// 1：成功
					if (mCode != 1) {
						if (ss.length > 1) {
							error = ss[1];
						}
					}
					if (mCode == 1) {
						try {
							JSONObject json = new JSONObject(ss[1]);
							UserId = json.getString("UserId");
							NickName = json.getString("NickName");
							Name = json.getString("Name");
							Sex = json.getInt("");
							Birthday = json.getString("Birthday");
							Province = json.getString("Province");
							ProvinceName = json.getString("ProvinceName");
							City = json.getString("City");
							CityName = json.getString("CityName");
							Area = json.getString("Area");
							AreaName = json.getString("AreaName");
							AvatarUrl = json.getString("AvatarUrl");
							BlogUrl = json.getString("BlogUrl");
							Emotion = json.getString("Emotion");
							// Copies the real name, sex and birthday onto the shared logged-in
							// user; the other fields stay only on this task.
							UserInfo user = Utils.GetUserInfo();
							user.mRealName = Name;
							user.mSex = Sex;
							user.mBirthday = Birthday;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}
	}

	// 换用户信息
	public static class NetWorkChangeUserInfo extends
			NetWorkInitMethodKey {
		/**
		 * Caller fills these before execute(); the JSON object put() drops any field left null.
		 */
		public String Name; // 姓名
		public int Sex; // 性别
		public String Birthday;// 出生日期
		public String Province;// 省份ID
		public String City;// 城市ID
		public String Area;// 区县ID
		public String BlogUrl;// 博客地址
		public String Emotion;// 签名

		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.GetUserInfo() != null) {

				// Serialised once so the same string goes into both the sign and the userJson
				// field.
				JSONObject json2 = new JSONObject();
				try {
					json2.put("Name", Name);
					json2.put("", Sex);
					json2.put("Birthday", Birthday);
					json2.put("Province", Province);
					json2.put("City", City);
					json2.put("Area", Area);
					json2.put("BlogUrl", BlogUrl);
					json2.put("Emotion", Emotion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String str2 = json2.toString();

				String data = "";// 初始化URL字符
				data += "method=" + URLEncoder.encode("SetUserProfileV4");
				initMethodKey(USERINFOURL, "SetUserProfileV4");
				data += "&vjson=" + URLEncoder.encode(vJson);
				// Unlike the read call, the signed string also includes the profile JSON:
				// "SetUserProfileV4" + app id + vJson + profile.
				data += "&sign="
						+ URLEncoder.encode(Utils
								.MD5(("SetUserProfileV4" + U2AppId + vJson + str2)
										.toLowerCase()).toUpperCase());
				data += "&userJson=" + URLEncoder.encode(str2);
				data += "&AppId=" + URLEncoder.encode(U2AppId);

				Log.i("", data);
				String res = Utils.PostUrlStreamForHead(USERINFOURL, data);
				res = res.replace("null", "\"\"");
				Log.i("requestFinished", res);
				String[] ss = res.split("\\$");
				if (ss.length != 0) {
					try {
						mCode = Integer.parseInt(ss[0]);
					} catch (Exception e) {
					}

					// 1：成功
					if (mCode != 1) {
						if (ss.length > 1) {
							error = ss[1];
						}
					}
				}
			}
			return null;
		}
	}

	// 上传设备ID
	public static class NetWorkSetDeviceID extends NewWorkTask {

		/**
		 * Device id sent for the logged-in user; NetWorkLogin fills it from the push SDK.
		 */
		public String UUID;

		/**
		 * Synchronous form, called by NetWorkLogin from its own background thread.
		 */
		public void request() {
			try {
				JSONObject jsonReq = new JSONObject();
				jsonReq.put("cmdid", 37);
				jsonReq.put("user_id", Utils.GetUserInfo().mID);
				jsonReq.put("uuid", UUID);
				jsonReq.put("uuname", "");
				Log.v("IsAttentionAskTask", jsonReq.toString());
				String res = Utils.PostUrlStreamForHead(XDFURL,
						jsonReq.toString());
				Log.v("IsAttentionAskTask", res);
				ParseJsonBody(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			request();
			return null;
		}
	}

	// 登录接口
	public static class NetWorkLogin extends NewWorkTask {
		/**
		 * Selects CheckLogin when 0, with params as login credentials, or LoginByRefreshToken when
		 * 1, with params as user id string and refresh token string.
		 */
		public int type = 0; // 0:登陆 1:刷新token
		public boolean bGetFreshToken = true;
		/**
		 * Needed only to read the push device id after a successful login; it must be set before
		 * execute().
		 */
		public Context context;

		@Override
		protected Object doInBackground(Object... params) {
			// The whole login runs only when no user is stored yet; otherwise the task ends with
			// mCode -1.
			if (Utils.GetUserInfo() == null) {
				String data = "";// 初始化URL字符
				if (type == 0) {
					String str = "";
					try {
						// Credentials are written into a JSON string, AES-encrypted with
						// U2AppEn32Key and Base64-encoded. Any failure leaves str empty and it is
						// sent anyway.
						byte[] by1 = ("{\"Email\":\"" + params[0] + ""
								+ params[1] + "").getBytes("UTF-8");
						byte[] by2 = AES.encode(by1,
								U2AppEn32Key.getBytes("UTF-8"));
						str = SSOBase64.encode(by2);
						str = str.replaceAll("", "");
						str = str.replaceAll("", "");
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					data += "method=" + URLEncoder.encode("CheckLogin");
					data += "&json=" + URLEncoder.encode(str);
					// Login signs are lower-case MD5 hex of method + app id + payload +
					// "role_avatar" + app key, and unlike the profile signs they are not
					// upper-cased.
					data += "&sign="
							+ URLEncoder.encode(Utils.MD5(("CheckLogin" + U2AppId
									+ str + "role_avatar" + U2AppKey)
									.toLowerCase()));
					data += "&option=" + URLEncoder.encode("role_avatar");
				} else {
					data += "method=" + URLEncoder.encode("LoginByRefreshToken");
					data += "&userId=" + URLEncoder.encode((String) params[0]);
					data += "&refreshToken="
							+ URLEncoder.encode((String) params[1]);
					data += "&sign="
							+ URLEncoder
									.encode(Utils
											.MD5(("LoginByRefreshToken"
													+ U2AppId + params[0]
													+ params[1]
													+ "role_avatar" + U2AppKey)
													.toLowerCase()));
					data += "&option=" + URLEncoder.encode("role_avatar");
				}
				data += "&appid=" + URLEncoder.encode(U2AppId);
				String res = Utils.PostUrlStreamForHead(USERURL, data);
				// Reply segments are code, user JSON, cookie value, then more data; the avatar
				// JSON is ss[4] for password login and ss[3] for token login.
				String[] ss = res.split("\\$");
				if (ss.length != 0) {
					try {
						mCode = Integer.parseInt(ss[0]);
					} catch (Exception e) {
					}
					// 1：成功
					if (mCode != 1) {
						if (ss.length > 1) {
							error = ss[1];
						}
					}
					if (mCode == 1) {
						try {
							JSONObject json = new JSONObject(ss[1]);
							UserInfo user = new UserInfo();
							user.mUserName = json.getString("NickName");
							user.mEmail = json.getString("Email");
							user.m_uID = json.getString("UserId");
							// The numeric id is the text after the first five characters of
							// UserId, e.g. "abcde42" gives 42.
							user.mID = Integer.parseInt(user.m_uID.substring(5));
							user.token = json.getString("Token");
							user.tokenKey = json.getString("TokenKey");
							// tokenSign is the cookie value up to its first underscore: "x_y"
							// gives "x".
							String [] cookie = ss[2].split("_");
							user.cookieValue = ss[2];
							user.tokenSign = cookie[0];
							// The user must be stored before the calls below, because each of them
							// reads Utils.GetUserInfo().
							Utils.UserLogin(user);

							// These three helpers run one after another on this thread; their own
							// mCode values are ignored and only this task's login result counts.
							NetWorkWLogin t = new NetWorkWLogin();
							t.request();

							// Passing the stored user makes request() fill that object in place
							// instead of creating a new one.
							RequestUserInfoTask task = new RequestUserInfoTask();
							task.userInfo = Utils.GetUserInfo();
							// 请求个人信息
							task.request(task.userInfo.mID);

							// 设备ID
							NetWorkSetDeviceID t1 = new NetWorkSetDeviceID();
							t1.UUID = JPushInterface.getUdid(context);
							t1.request();

							JSONObject json1 = null;
							// The avatar is taken from a different segment depending on the login
							// type.
							if (type == 0) {
								json1 = new JSONObject(ss[4]);
							} else {
								json1 = new JSONObject(ss[3]);
							}
							user.mAvatar = json1.getString("Avatar");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}

				// After a password login, and only if requested, a refresh token is fetched. Its
				// result overwrites mCode and error, so the listener sees this second call's
				// outcome.
				if (Utils.GetUserInfo() != null && type == 0 && bGetFreshToken) {
					// 请求刷新令牌
					data = "";// 初始化URL字符
					data += "method=" + URLEncoder.encode("GetRefreshToken");
					data += "&userId="
							+ URLEncoder.encode(Utils.GetUserInfo().m_uID);
					data += "&tokenSign="
							+ URLEncoder.encode(Utils.GetUserInfo().tokenSign);
					data += "&sign="
							+ URLEncoder.encode(Utils
									.MD5(("GetRefreshToken" + U2AppId
											+ Utils.GetUserInfo().m_uID
											+ Utils.GetUserInfo().tokenSign + U2AppKey)
											.toLowerCase()));
					data += "&appid=" + URLEncoder.encode(U2AppId);
					res = Utils.PostUrlStreamForHead(USERURL, data);
					ss = res.split("\\$");
					if (ss.length != 0) {
						try {
							mCode = Integer.parseInt(ss[0]);
						} catch (Exception e) {
						}
						// 1：成功
						if (mCode != 1) {
							if (ss.length > 1) {
								error = ss[1];
							}
						}
						if (mCode == 1) {
							if (ss.length > 1) {
								// Stored on the shared user object; a failed fetch leaves the
								// login itself in place.
								Utils.GetUserInfo().refreshToken = ss[1];
							}
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Base for the profile and avatar calls that need a per-call method key; subclasses call
	 * initMethodKey before reading vJson.
	 */
	public static abstract class NetWorkInitMethodKey extends NewWorkTask {

		public String vJson;

		/**
		 * Builds vJson from the stored user's token data and the target URL and method, so it must
		 * be called again for each different call.
		 */
		public void initMethodKey(String CallApiUrl, String CallMethod) {
			// With no logged-in user, vJson keeps its previous value, null for a new task.
			if (Utils.GetUserInfo() != null) {
				String str = "";
				str += U2AppId;
				str += CallApiUrl;
				str += CallMethod;
				str += Utils.GetUserInfo().m_uID;
				str += Utils.GetUserInfo().token;
				str += Utils.GetUserInfo().tokenKey;
				str += Utils.GetUserInfo().cookieValue;
				str += U2AppKey;

				JSONObject json = new JSONObject();
				try {
					json.put("UserId", Utils.GetUserInfo().m_uID);
					json.put("CallApiUrl", CallApiUrl);
					json.put("CallMethod", CallMethod);
					json.put("FromAppId", U2AppId);
					// MethodKey is the MD5 hex of the lower-cased concatenation of app id, URL,
					// method, user id, token, token key, cookie value and app key, in that order.
					json.put("MethodKey", Utils.MD5(str.toLowerCase()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				vJson = json.toString();
			}
		}

	}

	/**
	 * Registers an account; params fill the encrypted JSON in order, with the first two under
	 * NickName and Email.
	 */
	public static class NetWorkRegist extends NewWorkTask {

		@Override
		protected Object doInBackground(Object... params) {
			String data = "";// 初始化URL字符

			String str = "";
			try {
				byte[] by1 = ("{\"NickName\":\"" + params[0] + "\",\"Email\":\""
						+ params[1] + "" + params[2] + "").getBytes("UTF-8");
				byte[] by2 = AES.encode(by1, U2AppEn32Key.getBytes("UTF-8"));
				str = SSOBase64.encode(by2);
				str = str.replaceAll("", "");
				str = str.replaceAll("", "");
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			data += "method=" + URLEncoder.encode("Register");
			data += "&json=" + URLEncoder.encode(str);
			// The sign covers "Register" + app id + encrypted payload + app key, lower-cased
			// before hashing.
			data += "&sign="
					+ URLEncoder.encode(Utils.MD5(("Register" + U2AppId + str + U2AppKey)
							.toLowerCase()));
			data += "&appid=" + URLEncoder.encode(U2AppId);
			String res = Utils.PostUrlStreamForHead(USERURL, data);
			Log.i("requestFinished", res);
			String[] ss = res.split("\\$");
			try {
				// split always yields at least one segment, so ss[0] exists; a non-numeric code
				// leaves mCode at -1 and a failed reply's message lands in error.
				mCode = Integer.parseInt(ss[0]);
			} catch (Exception e) {
			}
			// 1：成功
			if (mCode != 1) {
				if (ss.length > 1) {
					error = ss[1];
				}
			}
			return null;
		}
	}

}
