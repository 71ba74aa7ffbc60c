package com.dratenix.social.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import biz.solvalor.utils.twitter.KBTwitterSession;

import com.dratenix.social.AppTestSupport;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.utils.components.DratenixTwitterFollowButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends AppTestSupport {

	private JSONObject lastRequest(String action) {
		for (int i = backend.requests.size() - 1; i >= 0; i--) {
			if (backend.requests.get(i).optString("action").equals(action)) {
				return backend.requests.get(i);
			}
		}
		return null;
	}

	@Test
	public void followButtonSignsInThenFollowsTheChannel() throws Exception {
		SocialActivity activity = startApp();
		DratenixTwitterFollowButton follow = activity.findViewById(R.id.twitterFollowButton);
		follow.performClick();
		signInToTwitter(activity);

		waitFor("the follow", () -> follow.isChecked());
		assertTrue(twitter.follows.get(TwitterServer.ME).contains(2001L));
		assertEquals("3", ((TextView) activity.findViewById(R.id.twitterFollowButtonValue)).getText().toString());
		assertTrue(KBTwitterSession.isRegisteredWithTwitter(activity));
		waitFor("the user update", () -> lastRequest("update_user") != null);
		assertEquals("1000", lastRequest("update_user").optString("twitterId"));
		assertEquals("[\"1001\",\"1002\"]", lastRequest("update_user").optJSONArray("twitterFriends_str").toString());
	}
}
