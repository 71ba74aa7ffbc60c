package com.dratenix.social.views;

import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;

public class CommentFragment$DratenixFacebookCallback implements Request.Callback
{	
   final CommentFragment fragment;

   public CommentFragment$DratenixFacebookCallback(CommentFragment fragment) {
    this.fragment = fragment;
   }
   
   @Override
   public void onCompleted(Response response){
   	// A refusal right after a permission request asks no more and clears the flag.
   	boolean forbiddenBefore = DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication;
   	FacebookRequestError error = response.getError();
   	if(error != null){
   		// A 403 marks a reauthorization as pending and asks the active session for publish
   		// permissions.
   		if(error.getRequestStatusCode() == 403 && !DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication){
   			fragment.facebookPendingPublishReauthorization = true;
 	   	     	DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication = true;
 	   	     	
 	   	     	Session.NewPermissionsRequest permissions = new Session.NewPermissionsRequest(fragment, DratenixAbstractFragment.FACEBOOK_PERMISSIONS);
 	   	     	Session.getActiveSession().requestNewPublishPermissions(permissions);
   		}
             		
   		// The message depends on the failure: a 403 shows the authorization failure, Graph error
   		// code 341 shows the spam failure, and anything else shows the generic failure.
   		Toast.makeText(fragment.getActivity(),
        					(error.getRequestStatusCode() == 403)? fragment.getString(R.string.facebook_post_authorized_failed) : (error.getErrorCode() == 341)?fragment.getString(R.string.facebook_post_spam_failed) : fragment.getString(R.string.facebook_post_failed),
                         Toast.LENGTH_SHORT)
                         .show();
   	}else{
   
	        Toast.makeText(fragment.getActivity(),
	                fragment.getString(R.string.facebook_post_succeeded),
	                        Toast.LENGTH_SHORT).show();
	        
	        // Logged as a comment when replying to a post, and as a post otherwise.
	        if(fragment.isReplying){
	        	fragment.logApiCall("facebook", "comment");
	        }else{
	        	fragment.logApiCall("facebook", "post");
	        }
	        ((SocialActivity) fragment.getActivity()).closeCommentFragment();
	        fragment.aq.id(R.id.comment_text).text((CharSequence)fragment.defaultFacebookMessage);
	     
	        // The request data is only rebuilt by the next postFacebook.
	        fragment.facebookPostParams = null;
	        fragment.facebookRequestGraphPath = null;
   	}
       
   if(forbiddenBefore){
       	DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication = false;
	}
	    // Runs on both paths so the post button always comes back.
	    fragment.aq.id(R.id.post_btn).visible();
       fragment.aq.id(R.id.loading).gone();
   }
}
