/*
 * Runs the Facebook flows against the Graph class, whose static collections the tests read and
 * change: edges holds posts by target id, likes holds who likes an id, and granted holds the
 * permissions. AppTestSupport resets Graph before each test. The helpers tap a control that needs
 * a login, press the connect screen's button and wait for that screen to close; timeline commands
 * go through TimelineTest's helpers. The tests cover the channel's like button, sharing, a
 * timeline like followed by a comment, a publish permission taken away, and closing the session.
 */
package com.dratenix.social.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratenix.social.AppTestSupport;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.utils.components.DratenixFacebookLikeButton;
import com.facebook.Graph;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends AppTestSupport {

	/** Taps the connect screen's login button, which the app has opened, and waits for it to close. */
	private void connect(SocialActivity activity) {
		// The app opens the connect screen on its own after the tap, so the test waits for its
		// button before pressing it.
		waitFor("the connect screen", () -> activity.findViewById(R.id.facebookAuthButton) != null);
		activity.findViewById(R.id.facebookAuthButton).performClick();
		waitFor("the connect screen to close", () -> activity.findViewById(R.id.facebookAuthButton) == null);
	}

	private void commentThePost(SocialActivity activity, String text) {
		TimelineTest.tapCommand(TimelineTest.currentPage(activity), "@facebook:3011_1:comment");
		waitFor("the comment screen", () -> activity.findViewById(R.id.comment_text) != null);
		((EditText) activity.findViewById(R.id.comment_text)).setText(text);
		activity.findViewById(R.id.post_btn).performClick();
	}

	/** Taps the view, which needs a Facebook login, and logs in on the connect screen. */
	private void tapAndConnect(SocialActivity activity, View view) {
		view.performClick();
		connect(activity);
	}

	/** Taps the timeline's like of the show's post, which waits for the login the app asks first. */
	private void likeThePostFromTheTimeline(SocialActivity activity) {
		TimelineTest.openTimeline(activity, 0);
		TimelineTest.tapCommand(TimelineTest.currentPage(activity), "@facebook:3011_1:like");
		connect(activity);
	}

	private List<JSONObject> posts(String id) {
		// Posting runs asynchronously, so this waits until Graph has recorded a post under the id
		// before returning the list.
		waitFor("a post on " + id, () -> Graph.edges.get(id) != null);
		return Graph.edges.get(id);
	}

	@Test
	public void likeButtonConnectsSendsTheUserThenOpensThePageAndResumeChecksTheLikes() {
		SocialActivity activity = startApp();
		DratenixFacebookLikeButton like = activity.findViewById(R.id.likeButton);
		tapAndConnect(activity, like);

		// Waits for the latest update_user request that carries a non-empty facebookId, the one
		// sent after the login.
		waitFor("the user update", () -> lastRequest("update_user") != null && !lastRequest("update_user").optString("facebookId").isEmpty());
		assertEquals(Graph.ME, lastRequest("update_user").optString("facebookId"));
		// The friends' ids are sent as a JSON array of strings.
		assertEquals("[\"100002\",\"100003\"]", lastRequest("update_user").optJSONArray("facebookFriends_str").toString());
		waitFor("the page", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("fb://page/3001", shadowOf(activity).getNextStartedActivity().getDataString());

		// The user likes thirty other pages as well, so 3001 is one among many entries the like
		// check has to look through.
		for (int page = 0; page < 30; page++) {
			Graph.likes.put("page" + page, new LinkedHashSet<String>(Arrays.asList(Graph.ME)));
		}
		Graph.likes.put("3001", new LinkedHashSet<String>(Arrays.asList(Graph.ME, "100002")));
		// Pausing and resuming the screen makes the app check the likes again; the count shown, 2,
		// is the number of users in page 3001's set.
		app.pause().resume();
		waitFor("the like check", () -> like.isChecked());
		assertEquals("2", ((TextView) activity.findViewById(R.id.facebookLikeButtonValue)).getText().toString());
	}

	@Test
	public void shareAsksLoginThenPublishPermissionOnceThenPostsToThePageFeed() {
		SocialActivity activity = startApp();
		activity.findViewById(R.id.share_btn).performClick();
		waitFor("the comment screen", () -> activity.findViewById(R.id.comment_text) != null);
		((EditText) activity.findViewById(R.id.comment_text)).setText("Bonsoir");
		activity.findViewById(R.id.post_btn).performClick();
		// The login is asked only after the post is tapped, and the post then goes to the page's
		// feed.
		connect(activity);

		assertEquals("Bonsoir", posts("3001").get(0).optString("message"));
		assertEquals("feed", posts("3001").get(0).optString("kind"));
		waitFor("the logged call", () -> lastRequest("external_call") != null);
		assertEquals("post", lastRequest("external_call").optString("call"));
		waitFor("the list again", () -> activity.findViewById(R.id.comment_text) == null);
		// Exactly one post on page 3001 once the list is back, so the post is not sent a second
		// time after the login and permission steps.
		assertEquals(1, posts("3001").size());
	}

	@Test
	public void timelineLikeWaitsForTheLoginThenCommentGoesToThePost() {
		SocialActivity activity = startApp();
		likeThePostFromTheTimeline(activity);
		// The like lands on the post 3011_1 only after the login that the like asked for has
		// finished.
		waitFor("the like", () -> Graph.likes.containsKey("3011_1") && Graph.likes.get("3011_1").contains(Graph.ME));

		commentThePost(activity, "Merci");
		assertEquals("comments", posts("3011_1").get(0).optString("kind"));
		waitFor("the logged call", () -> lastRequest("external_call") != null && lastRequest("external_call").optString("call").equals("comment"));
	}

	@Test
	public void revokedPublishPermissionTakesThe403BranchThenAsksAgainAndPosts() {
		SocialActivity activity = startApp();
		likeThePostFromTheTimeline(activity);
		waitFor("the like", () -> Graph.likes.containsKey("3011_1"));

		Graph.granted.remove("publish_stream");
		commentThePost(activity, "Encore");

		waitFor("the refusal", () -> ShadowToast.showedToast(activity.getString(R.string.facebook_post_authorized_failed)));
		assertEquals("Encore", posts("3011_1").get(0).optString("message"));
		assertTrue(Graph.granted.contains("publish_stream"));
	}

	@Test
	public void closingTheSessionClearsTheUser() {
		SocialActivity activity = startApp();
		DratenixFacebookLikeButton like = activity.findViewById(R.id.likeButton);
		tapAndConnect(activity, like);
		waitFor("the user", () -> !DratenixAbstractFragment.facebookId.isEmpty());
		like.setChecked(true);

		// While logged in, the connect screen's button closes the session and clears the static
		// Facebook id and friends.
		activity.switchToFacebookConnect();
		waitFor("the connect screen", () -> activity.findViewById(R.id.facebookAuthButton) != null);
		activity.findViewById(R.id.facebookAuthButton).performClick();
		waitFor("the user cleared", () -> DratenixAbstractFragment.facebookId.isEmpty());
		assertEquals(0, DratenixAbstractFragment.facebookFriends.length());
		assertFalse(like.isChecked());

		// A second tap on the same button logs in again and restores the Graph user's id.
		activity.findViewById(R.id.facebookAuthButton).performClick();
		waitFor("the user again", () -> DratenixAbstractFragment.facebookId.equals(Graph.ME));
	}
}
