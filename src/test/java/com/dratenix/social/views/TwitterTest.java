/*
 * Robolectric tests of the Twitter features against the TwitterServer held in the inherited
 * twitter field: follow, a failed sign-in, composing and posting tweets, duplicate and
 * revoked-login cases, an empty message, and replies and retweets sent from the timeline. An
 * action that needs credentials starts the Twitter sign-in, which signInToTwitter completes.
 * Requests the app sends to its own backend are read back by name with lastRequest.
 * openTweetScreen and post open the comment screen, select Twitter and submit text. statuses and
 * follows are the server's records that the assertions inspect.
 */
package com.dratenix.social.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import biz.solvalor.utils.twitter.KBTwitterSession;

import com.dratenix.social.AppTestSupport;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.utils.components.DratenixTwitterFollowButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends AppTestSupport {

	@Test
	public void followButtonSignsInThenFollowsTheChannel() throws Exception {
		SocialActivity activity = startApp();
		DratenixTwitterFollowButton follow = activity.findViewById(R.id.twitterFollowButton);
		follow.performClick();
		signInToTwitter(activity);

		waitFor("the follow", () -> follow.isChecked());
		// The server must record that the signed-in user follows account 2001. The follow count
		// shown next to the button becomes "3".
		assertTrue(twitter.follows.get(TwitterServer.ME).contains(2001L));
		assertEquals("3", ((TextView) activity.findViewById(R.id.twitterFollowButtonValue)).getText().toString());
		assertTrue(KBTwitterSession.isRegisteredWithTwitter(activity));
		waitFor("the user update", () -> lastRequest("update_user") != null);
		assertEquals("1000", lastRequest("update_user").optString("twitterId"));
		// After following, the app reports the Twitter user id and the friend ids, sent as
		// strings, to its update_user call.
		assertEquals("[\"1001\",\"1002\"]", lastRequest("update_user").optJSONArray("twitterFriends_str").toString());
	}

	@Test
	public void failedSignInClosesTheSessionAndEndsTheFollowProgress() throws Exception {
		SocialActivity activity = startApp();
		DratenixTwitterFollowButton follow = activity.findViewById(R.id.twitterFollowButton);
		View progress = activity.findViewById(R.id.twitterFollowProgressBar);
		// With the server stopped, fetching the request token fails, and the progress bar must
		// still disappear.
		twitter.stop();
		follow.performClick();
		waitFor("the failed request token", () -> progress.getVisibility() == View.GONE);

		// A new server on the same port lets the second attempt reach the sign-in screen.
		twitter = new TwitterServer(TwitterServer.PORT);
		follow.performClick();
		waitFor("the Twitter sign-in screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri rejected = Uri.parse(activity.getString(R.string.twitter_url_callback) + "?oauth_verifier=wrong");
		// Answers the sign-in with the app's callback URI and a verifier the server rejects. The
		// progress must end, no session may be saved, and no follow may happen.
		shadowOf(activity).receiveResult(signIn, 200, new Intent().setData(rejected));
		waitFor("the rejected verifier", () -> progress.getVisibility() == View.GONE);
		assertFalse(KBTwitterSession.isRegisteredWithTwitter(activity));
		assertFalse(twitter.follows.get(TwitterServer.ME).contains(2001L));
	}

	private EditText openTweetScreen(SocialActivity activity) {
		activity.findViewById(R.id.share_btn).performClick();
		waitFor("the comment screen", () -> activity.findViewById(R.id.comment_text) != null);
		// Selects Twitter, which puts the screen in tweet mode with its hashtag prefill and
		// countdown.
		activity.findViewById(R.id.radio_twitter).performClick();
		return activity.findViewById(R.id.comment_text);
	}

	private String lastStatusText() {
		// Reads the newest status the server holds; this fails if the server holds none.
		return twitter.statuses.get(twitter.statuses.size() - 1).optString("text");
	}

	private void post(SocialActivity activity, String text) {
		EditText comment = openTweetScreen(activity);
		comment.setText(text);
		activity.findViewById(R.id.post_btn).performClick();
	}

	@Test
	public void tweetCountsDownThenSignsInPostsLogsAndCloses() throws Exception {
		SocialActivity activity = startApp();
		EditText comment = openTweetScreen(activity);
		assertEquals("#DratenixSocial", comment.getText().toString());
		// The counter shows characters left: 15 characters of prefill leave 129, and the 23 of
		// "Bonsoir #DratenixSocial" leave 121, so in both cases length plus remainder is 144.
		assertEquals("129", ((TextView) activity.findViewById(R.id.comment_text_size)).getText().toString());
		comment.setText("Bonsoir #DratenixSocial");
		assertEquals("121", ((TextView) activity.findViewById(R.id.comment_text_size)).getText().toString());

		activity.findViewById(R.id.post_btn).performClick();
		// Posting before any sign-in opens the sign-in first, then sends the tweet.
		signInToTwitter(activity);

		waitFor("the tweet", () -> lastStatusText().equals("Bonsoir #DratenixSocial"));
		waitFor("the logged call", () -> lastRequest("external_call") != null);
		// Each successful tweet is logged to the backend as an external_call with call "tweet" and
		// api "twitter". The comment screen then closes with the success toast.
		assertEquals("tweet", lastRequest("external_call").optString("call"));
		assertEquals("twitter", lastRequest("external_call").optString("api"));
		waitFor("the list again", () -> activity.findViewById(R.id.comment_text) == null);
		assertEquals(activity.getString(R.string.twitter_tweet_succeeded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void duplicateTweetToastsAndARevokedLoginSignsInAgainThenPosts() throws Exception {
		SocialActivity activity = startApp();
		post(activity, "Premier");
		signInToTwitter(activity);
		waitFor("the list again", () -> activity.findViewById(R.id.comment_text) == null);

		post(activity, "Premier");
		// Posting the same text again is rejected by the server, and the app shows its
		// duplicate-tweet toast.
		waitFor("the duplicate toast", () -> activity.getString(R.string.twitter_tweet_failed_twice).equals(ShadowToast.getTextOfLatestToast()));

		activity.onBackPressed();
		// Revoking the tokens makes the next post fail authorization, so it must sign in again and
		// then still post "Second".
		twitter.revokeAccessTokens();
		post(activity, "Second");
		signInToTwitter(activity);
		waitFor("the tweet after signing in again", () -> lastStatusText().equals("Second"));
	}

	@Test
	public void emptyMessagePostsNothing() {
		SocialActivity activity = startApp();
		int statuses = twitter.statuses.size();
		post(activity, "");
		waitFor("a quiet moment", () -> true);

		// An empty message must open no sign-in, send no status and log no call.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertEquals(statuses, twitter.statuses.size());
		assertNull(lastRequest("external_call"));
	}

	@Test
	public void timelineReplySignsInAndAnswersTheTweet() throws Exception {
		SocialActivity activity = startApp();
		TimelineTest.openTimeline(activity, 0);
		replyToAlice(activity);
		signInToTwitter(activity);

		waitFor("the reply", () -> lastStatusText().equals("@alice merci"));
		// The reply must point at tweet 5011 and be logged with call "reply".
		assertEquals(5011, twitter.statuses.get(twitter.statuses.size() - 1).optLong("in_reply_to_status_id"));
		waitFor("the logged call", () -> lastRequest("external_call") != null);
		assertEquals("reply", lastRequest("external_call").optString("call"));

		replyToAlice(activity);
		// The second reply has the same text and fails, which gives the general failure toast. The
		// post button stays visible so the user can send again.
		waitFor("the failed reply", () -> activity.getString(R.string.twitter_tweet_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.post_btn).getVisibility());
	}

	/** Taps the timeline's reply to alice's tweet and posts "@alice merci". */
	private void replyToAlice(SocialActivity activity) {
		// The command carries the tweet id, the action and the screen name, and the screen name
		// prefills the reply as "@alice".
		TimelineTest.tapCommand(TimelineTest.currentPage(activity), "@twitter:5011:reply:alice");
		waitFor("the reply screen", () -> activity.findViewById(R.id.comment_text) != null);
		EditText comment = activity.findViewById(R.id.comment_text);
		assertEquals("@alice", comment.getText().toString());
		comment.append(" merci");
		activity.findViewById(R.id.post_btn).performClick();
	}

	@Test
	public void timelineRetweetSignsInRetweetsAndLogsTheCall() throws Exception {
		SocialActivity activity = startApp();
		TimelineTest.openTimeline(activity, 0);
		TimelineTest.tapCommand(TimelineTest.currentPage(activity), "@twitter:5011:retweet");
		signInToTwitter(activity);

		// A retweet is stored as a status whose retweeted_status_id is 5011, then logged with call
		// "retweet" and confirmed by the success toast.
		waitFor("the retweet", () -> twitter.statuses.get(twitter.statuses.size() - 1).optLong("retweeted_status_id") == 5011);
		waitFor("the logged call", () -> lastRequest("external_call") != null);
		assertEquals("retweet", lastRequest("external_call").optString("call"));
		assertEquals(activity.getString(R.string.twitter_tweet_succeeded), ShadowToast.getTextOfLatestToast());
	}
}
