/*
 * Checks and performs following the Twitter account in socialId through KBTwitterSession. Each
 * method sets the processing flag and tells the listener it started, then the asynchronous
 * callbacks set the checked state, clear processing and pass the follower count to the listener.
 */
package com.dratenix.utils.components;

import android.content.Context;
import android.util.AttributeSet;

import biz.solvalor.utils.components.KBAbstractSocialButton;
import biz.solvalor.utils.twitter.KBTwitterSession;

import com.dratenix.utils.DratenixTools;

public class DratenixTwitterFollowButton extends KBAbstractSocialButton {

	public DratenixTwitterFollowButton(Context context) {
		super(context);
	}

	public DratenixTwitterFollowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DratenixTwitterFollowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void checkSocialAction() {
		if (socialId == null) return;
		// Returns without a listener call when there is no id or no Twitter connection.
		if (!DratenixTools.DratenixGlobal.isTwitterConnected(getContext())) return;
		
		setProcessing(true);
		listener.checkIsStarted();
		
		KBTwitterSession.checkFollowing(socialId, new KBTwitterSession.KBTwitterCheckFollowListener() {
			
			@Override
			public void twitterCheckIsFollowing(int followerCount) {
				// Checked state and processing are updated before the listener is called.
				setChecked(true);
				setProcessing(false);
				listener.checkIsCompleted(true, followerCount);
			}
			
			@Override
			public void twitterCheckIsNotFollowing(int followerCount) {
				setChecked(false);
				setProcessing(false);
				listener.checkIsCompleted(false, followerCount);
			}
		});
	}
	
	@Override
	public void doSocialAction() {		
		// A missing id or connection is reported to the listener with a count of 0, unlike in
		// checkSocialAction.
		if (socialId == null || !DratenixTools.DratenixGlobal.isTwitterConnected(getContext())) {
			listener.actionIsCompleted(false, 0, true);
			return;
		}

		setProcessing(true);
		listener.actionIsStarted();
		
		KBTwitterSession.doFollowing(socialId, new KBTwitterSession.KBTwitterFollowListener() {
			@Override
			public void twitterFollowFailed(int followerCount) {
				setChecked(false);
				setProcessing(false);
				// The follower count is passed on as the second argument in both outcomes.
				listener.actionIsCompleted(false, followerCount, false);
			}
			
			@Override
			public void twitterFollowSucceeded(int followerCount) {
				setChecked(true);
				setProcessing(false);
				listener.actionIsCompleted(true, followerCount, false);
			}
		});
	}
	
    // Override to make the onCreateDrawableState(int) method accessible
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        return super.onCreateDrawableState(extraSpace);
    }
}
