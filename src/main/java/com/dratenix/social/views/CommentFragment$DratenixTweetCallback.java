package com.dratenix.social.views;

import android.widget.Toast;

import biz.solvalor.utils.twitter.KBTwitterSession;
import biz.solvalor.utils.twitter.KBTwitterSession.KBTwitterCallback;

import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;

/**
 * Handles the publishTweet result. Every path restores the post button and hides the spinner.
 */
class CommentFragment$DratenixTweetCallback implements KBTwitterCallback{
final CommentFragment fragment;
   
	CommentFragment$DratenixTweetCallback(CommentFragment fragment) {
    	this.fragment = fragment; 
	}
	
   @Override
   public void tweetFailed(int action) {
   	
   	if(action == KBTwitterSession.TWITTER_ACTION_PUBLISH_KO_TWICE){
   		
   		Toast.makeText(fragment.getActivity(),
   				fragment.getString(R.string.twitter_tweet_failed_twice),
                    Toast.LENGTH_SHORT)
                    .show();
   		
   	}else if(action == KBTwitterSession.TWITTER_ACTION_PUBLISH_KO_AUTH){
   		
   		DratenixAbstractFragment.waitingAction = 2;
   		KBTwitterSession.removeTwitterInfos();
   		KBTwitterSession.login(fragment.getActivity(), fragment.twitterSessionListener);
   	}else{
   		 Toast.makeText(fragment.getActivity(),
   				fragment.getString(R.string.twitter_tweet_failed),
                    Toast.LENGTH_SHORT)
                    .show();
   	}
   	
   	fragment.aq.id(R.id.post_btn).visible();
        fragment.aq.id(R.id.loading).gone();
   }

    @Override
    public void tweetSucceeded(int action) {
    
        Toast.makeText(fragment.getActivity(),
        				fragment.getString(R.string.twitter_tweet_succeeded),
                        Toast.LENGTH_SHORT).show();
        
        fragment.aq.id(R.id.post_btn).visible();
        fragment.aq.id(R.id.loading).gone();
        fragment.aq.id(R.id.comment_text).text((CharSequence)fragment.defaultTwitterMessage);
        // Action codes other than PUBLISH_OK, REPLY_OK and RETWEET_OK log an empty action label.
        String social_action = "";
        
        if(action == KBTwitterSession.TWITTER_ACTION_PUBLISH_OK){
        	social_action = "tweet";
        }else if(action == KBTwitterSession.TWITTER_ACTION_REPLY_OK){
        	social_action = "reply";
        
        }else if(action == KBTwitterSession.TWITTER_ACTION_RETWEET_OK){
        	social_action = "retweet";
        }
        fragment.logApiCall("twitter", social_action);
        
        ((SocialActivity) fragment.getActivity()).closeCommentFragment();
    }
}
