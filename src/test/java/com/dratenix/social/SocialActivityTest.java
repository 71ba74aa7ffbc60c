package com.dratenix.social;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import biz.solvalor.utils.KBTools;

import com.dratenix.utils.components.DratenixFacebookLikeButton;
import com.dratenix.utils.components.DratenixTwitterFollowButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest extends AppTestSupport {

	@Test
	public void firstStartCreatesUserAndShowsTheProgramList() {
		SocialActivity activity = startApp();

		assertEquals("1", KBTools.readProperty(activity, "uid"));
		assertEquals(Arrays.asList("uid", "channel_infos", "programs"), backend.actions().subList(0, 3));
		assertEquals(4, ((ListView) activity.findViewById(R.id.programsList)).getAdapter().getCount());
		assertEquals("2001", ((DratenixTwitterFollowButton) activity.findViewById(R.id.twitterFollowButton)).getSocialId());
		assertEquals("3001", ((DratenixFacebookLikeButton) activity.findViewById(R.id.likeButton)).getSocialId());
		assertEquals("#DratenixSocial", SocialActivity.defaultTwitterMessage);
	}
}
