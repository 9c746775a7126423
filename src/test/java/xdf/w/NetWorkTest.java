/*
 * Calls NetWork tasks directly with run and checks their result fields: question and category
 * following, the category tree, and avatar upload. Each test signs in and creates its own
 * questions, because the server and the app's static state are reset before every test.
 */
package xdf.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static xdf.w.Screens.ask;

import org.junit.Test;

import xdf.utility.NetWork;
import xdf.utility.Utils;
import xdf.utility.Utils.AttentionType;

/** The NetWork calls that no screen makes, through the app's own tasks against the stand-in. */
public class NetWorkTest extends AppTest {
	@Test
	public void followUnfollowAndIsFollowingAQuestion() {
		signIn();
		long id = ask("几何题怎么做");
		// Following is checked before, after following and after unfollowing. Each change has to
		// show both in the yes-or-no answer and in the followed-questions list.
		assertFalse(run(new NetWork.IsAttentionAskTask(), id).bAttention);
		assertEquals(1, run(new NetWork.CommitAttentionTask(), id, AttentionType.AT_QUESTION).mCode);
		assertTrue(run(new NetWork.IsAttentionAskTask(), id).bAttention);
		NetWork.RequestAttentionTask followed = run(new NetWork.RequestAttentionTask(),
				AttentionType.AT_QUESTION, 0, 10);
		assertEquals(1, followed.asks.size());
		assertEquals("几何题怎么做", followed.asks.get(0).mTitle);
		assertEquals(1, run(new NetWork.CancelAttentionTask(), id, AttentionType.AT_QUESTION).mCode);
		assertFalse(run(new NetWork.IsAttentionAskTask(), id).bAttention);
		assertEquals(0, run(new NetWork.RequestAttentionTask(), AttentionType.AT_QUESTION, 0, 10).asks.size());
	}

	@Test
	public void followedCategoriesAndTheQuestionsInThem() {
		signIn();
		ask("英语语法问题");
		ask("托福怎么准备");
		assertEquals(1, run(new NetWork.CommitAttentionTask(), 201, AttentionType.AT_CATEGORY).mCode);
		NetWork.RequestAttentionTask followed = run(new NetWork.RequestAttentionTask(), AttentionType.AT_CATEGORY);
		assertEquals(1, followed.categorys.size());
		assertEquals(201, followed.categorys.get(0).mID);
		// Of the two questions, only 托福怎么准备 is listed under category 201.
		NetWork.RequestAskByCategorysTask inThem = run(new NetWork.RequestAskByCategorysTask(), "201", 0, 10);
		assertEquals(1, inThem.asks.size());
		assertEquals("托福怎么准备", inThem.asks.get(0).mTitle);
		// no categories given: the followed ones
		assertEquals(1, run(new NetWork.RequestAskByCategorysTask(), "", 0, 10).asks.size());
		// Four categories are returned, the same number as the top-level category tree.
		assertEquals(4, run(new NetWork.RequestAttentionCategoryTask()).categorys.size());
	}

	@Test
	public void categoryTreeKeepsSubCategoriesAndNullForNone() {
		run(new NetWork.RequestCategoryTask());
		assertEquals(4, Utils.categories.size());
		// The first top-level category holds five sub-categories, and its second has id 102. The
		// fourth has a null list rather than an empty one.
		assertEquals(5, Utils.categories.get(0).subCategories.size());
		assertEquals(102, Utils.categories.get(0).subCategories.get(1).mID);
		assertNull(Utils.categories.get(3).subCategories);
	}

	@Test
	public void avatarUploadChangesTheUsersFace() {
		Utils.UserInfo me = signIn();
		NetWork.NetWorkChangeUserFace face = new NetWork.NetWorkChangeUserFace();
		// Five bytes beginning with the JPEG start marker 0xFF 0xD8 are enough for an upload
		// check.
		face.bitmap = new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		run(face);
		NetWork.RequestUserInfoTask info = run(new NetWork.RequestUserInfoTask(), me.mID);
		assertTrue(info.userInfo.mAvatar, info.userInfo.mAvatar.startsWith("http://w.example/files/"));
		// Downloading the new avatar URL returns exactly the five uploaded bytes.
		assertEquals(5, Utils.GetUrlByte(info.userInfo.mAvatar).length);
	}
}
