/*
 * Drives SocialActivity against the backend server that AppTestSupport starts before each test:
 * the first start, a backend that cannot be reached, back navigation through the screen stack, and
 * the static messages reset when the app is destroyed.
 */
package com.dratenix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.widget.ListView;

import biz.solvalor.utils.KBTools;

import com.dratenix.utils.components.DratenixFacebookLikeButton;
import com.dratenix.utils.components.DratenixTwitterFollowButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest extends AppTestSupport {

	@Test
	public void firstStartCreatesUserAndShowsTheProgramList() {
		SocialActivity activity = startApp();

		assertEquals("1", KBTools.readProperty(activity, "uid"));
		// Only the first three backend actions and their order are checked: user creation, channel
		// infos, then programs.
		assertEquals(Arrays.asList("uid", "channel_infos", "programs"), backend.actions().subList(0, 3));
		assertEquals(4, ((ListView) activity.findViewById(R.id.programsList)).getAdapter().getCount());
		// The follow and like buttons take the channel's Twitter and Facebook ids, which come from
		// the channel_infos answer.
		assertEquals("2001", ((DratenixTwitterFollowButton) activity.findViewById(R.id.twitterFollowButton)).getSocialId());
		assertEquals("3001", ((DratenixFacebookLikeButton) activity.findViewById(R.id.likeButton)).getSocialId());
		assertEquals("#DratenixSocial", SocialActivity.defaultTwitterMessage);
	}

	@Test
	public void unreachableBackendShowsTheFailureToast() {
		// Stopping the backend before the activity starts makes the first request, user creation,
		// fail.
		backend.stop();
		SocialActivity activity = Robolectric.buildActivity(SocialActivity.class).setup().get();
		waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);

		// Only the end of the toast is checked; the text before the separator is not fixed.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" | Erreur en créant l'utilisateur"));
		assertNull(KBTools.readProperty(activity, "uid"));
	}

	@Test
	public void backPopsOneScreenThenFinishesWithResultOk() {
		SocialActivity activity = startApp();
		activity.findViewById(R.id.share_btn).performClick();
		waitFor("the comment screen", () -> activity.findViewById(R.id.comment_text) != null);

		// The first back only pops the comment screen and leaves the activity running; the second
		// back finishes it with RESULT_OK.
		activity.onBackPressed();
		waitFor("the list again", () -> activity.findViewById(R.id.comment_text) == null);
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void destroyingTheAppAfterTwoBacksClearsTheSharedState() {
		SocialActivity activity = startApp();
		ListView list = activity.findViewById(R.id.programsList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the timeline", () -> activity.findViewById(R.id.pager) != null);
		activity.findViewById(R.id.share_btn).performClick();
		waitFor("the comment screen", () -> activity.findViewById(R.id.comment_text) != null);
		activity.onBackPressed();
		activity.onBackPressed();
		waitFor("the list again", () -> activity.findViewById(R.id.pager) == null);

		// The default messages are static, so they outlive the screens; only destroying the app
		// empties them.
		destroyApp();
		assertEquals("", SocialActivity.defaultTwitterMessage);
		assertEquals("", SocialActivity.defaultFacebookMessage);
	}
}
