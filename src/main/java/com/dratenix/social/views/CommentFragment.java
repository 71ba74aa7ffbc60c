/*
 * Provides the compose screen for posting text to Facebook or Twitter. Each constructor chooses a
 * mode, a target (a Facebook Graph id or a tweet status id) and default texts. onCreateView
 * applies the mode to the layout, and onResume wires the text field, radio group and keyboard.
 * postMessage reads the text and either publishes it at once or records a waiting action and
 * starts login, which the session-opened overrides later complete. Two static callback classes
 * report each result with a toast, log the call, restore the post button and close the screen
 * through SocialActivity.
 */
package com.dratenix.social.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import biz.solvalor.utils.twitter.KBTwitterSession;
import biz.solvalor.utils.twitter.KBTwitterSession.KBTwitterCallback;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Program;
import com.dratenix.utils.DratenixTools.DratenixGlobal;

import org.json.JSONObject;

import com.androidquery.AQuery;

/**
 * Fragment that lets the user decide when to
 * comment about a news
 * 
 */
public class CommentFragment extends DratenixAbstractFragment {

    /**
     * The two BOTH modes leave the radio group visible so the user can change network. FACEBOOK
     * and TWITTER are the forced modes, which hide the group.
     */
    public static final int MODE_BOTH_FACEBOOK = 1;
    public static final int MODE_BOTH_TWITTER = 2;
    public static final int MODE_FACEBOOK = 3;
    public static final int MODE_TWITTER = 4;
    /**
     * Marks that no character count applies; switchToFacebookMode sets this value.
     */
    private static final int INFINITE_CHARS = -1;
    /**
     * Base for the Twitter counter and the length of the input filter. The filter is installed in
     * every mode, so Facebook text is capped at this length too.
     */
    private static final int NB_144_CHARS = 144;

    int remainingChar = INFINITE_CHARS;
    int currentMode = MODE_BOTH_FACEBOOK;
    
    private String currentMessage ="";
    /**
     * The Graph id passed to publishToFacebook; it is an account id, the customer id or the id of
     * the post being commented.
     */
    private String currentPostId = "0";
    /**
     * Passed unchanged to publishTweet; it stays -1 unless the tweet-reply constructor sets it.
     */
    private Long currentStatusId = -1L;
    protected String defaultFacebookMessage = "";
    protected String defaultTwitterMessage = "";
    
    /**
     * Chooses the label the Facebook callback logs: "comment" when true, "post" when false.
     */
    boolean isReplying = false;

    public CommentFragment() {
    }

    public CommentFragment(Program program) {

        // Appends a space and the text of the program's hashtags to the Twitter default.
        defaultTwitterMessage = program != null ? defaultTwitterMessage + " " + program.getHastags().toString() : defaultTwitterMessage;
        // Without a program the default mode and post target stay.
        if(program == null)
        	return;
        
        // When both account ids are non-zero the user may choose and Facebook is selected first. A
        // zero Facebook id forces Twitter; any other case forces Facebook.
        if(program.getFacebookAccount() != 0 && program.getTwitterAccount() != 0){
        	currentMode = MODE_BOTH_FACEBOOK;
        	
        }else if(program.getFacebookAccount() == 0){
        	currentMode = MODE_TWITTER;
        }else {
        	currentMode = MODE_FACEBOOK;
        }
        
        // The Facebook account number becomes the post target as text, so 12345 becomes "12345".
        currentPostId =  program.getFacebookAccount()+ "";
        isReplying = false;

    }

    /**
     * Reply to a Facebook post. postId is the id of the post being commented, and the mode is
     * locked to Facebook.
     */
    public CommentFragment(String postId) {
        currentMode = MODE_FACEBOOK;
        currentPostId = postId;
        facebookPostIsComment = true;
        isReplying = true;
    }
    
    /**
     * Reply to a tweet: the given text becomes the default Twitter message, and id is the status
     * that publishTweet replies to.
     */
    public CommentFragment(String text, long id){
    	currentMode = MODE_TWITTER;
    	currentStatusId = id;
    	defaultTwitterMessage = ""+text;
    	isReplying = true;
    }

    public CommentFragment(String facebookMessage, String twitterMessage) {
        defaultFacebookMessage = facebookMessage;
        defaultTwitterMessage = twitterMessage;
        // Posts go to the base class's facebookCustomerId. The mode stays at the field default,
        // BOTH_FACEBOOK.
        currentPostId = facebookCustomerId;
        isReplying = false;
    }

    private void closeKeyboard() {

        // Runs on the UI thread and calls getActivity inside run, so the fragment must still be
        // attached when the runnable executes.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(aq.id(R.id.comment_text).getView().getWindowToken(), 0);
            }
        });
    }

    /**
     * Called from onResume. It adds the counter watcher, installs the length cap, connects the
     * radio group and requests the soft keyboard.
     */
    private void focusOnEditText() {
        final EditText comment = (EditText) aq.id(R.id.comment_text).getView();
        comment.requestFocus();
        comment.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (currentMode == MODE_BOTH_TWITTER || currentMode == MODE_TWITTER) {
                    // Only the Twitter modes update the counter; 10 typed characters show 134.
                    remainingChar = (NB_144_CHARS - s.length());
                    aq.id(R.id.comment_text_size).text(remainingChar + "");
                }
            }
        });

        comment.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(NB_144_CHARS)
        });

        ((RadioGroup) aq.id(R.id.radio_group).getView()).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switches made from the radio group pass false, so the group stays visible and
                // both networks remain available.
                if (checkedId == R.id.radio_facebook) {
                    switchToFacebookMode(false);
                } else if (checkedId == R.id.radio_twitter) {
                    switchToTwitterMode(false);
                }
            }
        });

        // Posted to the view's message queue, so the keyboard request runs after the focus request
        // and the current layout pass.
        comment.post(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(comment, 0);
            }

        });

    }

    private void loginOrPostToFacebook() {
        if(!DratenixGlobal.isFacebookConnected(getActivity()))
        	{
	           	// This marks a pending Facebook post. facebookSessionOpened checks it and posts once
	           	// login completes.
	           	waitingAction = WAITING_ACTION_FACEBOOK_POST;
	            ((SocialActivity) getActivity()).switchToFacebookConnect();
        	 }else{
	            // The keyboard is hidden before the post is sent.
	            closeKeyboard();
	            postFacebook();
        	}
    }

    private void loginOrPostToTwitter() {
        if(!DratenixGlobal.isTwitterConnected(getActivity()))
        	{
	            // This marks a pending tweet, which twitterSessionIsOpened sends after login.
	            waitingAction = WAITING_ACTION_TWITTER_TWEET;
	            KBTwitterSession.login(getActivity(), twitterSessionListener);
        	}else{
        		closeKeyboard();
	            postTwitter();
        	}
    }

    /**
	 * Publish facebook post 
	 */
	private void postFacebook() {
	 		 
	 		// The parameters are kept in a field rather than a local; the Facebook callback sets
	 		// them back to null after a successful post.
	 		facebookPostParams = new Bundle();		 		
	 		facebookPostParams.putString("message", currentMessage);
	 		
	        publishToFacebook(currentPostId+"", facebookPostParams, new DratenixFacebookCallback(this));
	 }

    /**
     * With forced true the screen is locked to Facebook and the radio group is hidden. The first
     * copy of the Twitter default is removed from the field, so with a default of " #tag" the text
     * "Nice show #tag" becomes "Nice show".
     */
    final void switchToFacebookMode(boolean forced) {
        currentMode = MODE_BOTH_FACEBOOK;

        if(forced){
        	currentMode = MODE_FACEBOOK;
        	aq.id(R.id.radio_group).gone();
        }
        remainingChar = INFINITE_CHARS;
        EditText editText = (EditText) aq.id(R.id.comment_text).getView();
        if (editText.getText().toString().contains(defaultTwitterMessage)) {
            String text = editText.getText().toString();
            editText.setText(editText.getText()
                    .delete(text.indexOf(defaultTwitterMessage), text.indexOf(defaultTwitterMessage) + defaultTwitterMessage.length()).toString());
        }
        // Places the cursor at the end, because setText would otherwise leave it at the start.
        editText.setSelection(editText.length());
        aq.id(R.id.comment_text_size).gone();


    }

    /**
     * Appends the Twitter default only if the text does not already contain it, so switching back
     * and forth never doubles it. For example, "Hi" plus " #tag" gives 7 characters and a counter
     * of 137. The length filter cuts any appended text that goes past the cap.
     */
    final void switchToTwitterMode(boolean forced) {
        currentMode = MODE_BOTH_TWITTER;
        
        if(forced){
        	currentMode = MODE_TWITTER;
        	aq.id(R.id.radio_group).gone();
        }
        remainingChar = NB_144_CHARS;
        EditText editText = (EditText) aq.id(R.id.comment_text).getView();
        if (!editText.getText().toString().contains(defaultTwitterMessage)) {
            editText.append(defaultTwitterMessage+"");
            remainingChar = (NB_144_CHARS - editText.getText().length());
            aq.id(R.id.comment_text_size).text(remainingChar + "");
        }
        editText.setSelection(editText.length());
        aq.id(R.id.comment_text_size).visible();

    }

    /**
     * AQuery finds this method by name through clicked(this, "postMessage"), so it must stay
     * public with a single View parameter. Empty text sends nothing, while text made only of
     * spaces is still sent.
     */
    public void postMessage(View v) {

        currentMessage = aq.id(R.id.comment_text).getText().toString();
        
        if(currentMode == MODE_BOTH_FACEBOOK || currentMode == MODE_FACEBOOK){

        	if(!currentMessage.equals(""))
        		loginOrPostToFacebook();
        	
        }else if (currentMode == MODE_BOTH_TWITTER || currentMode == MODE_TWITTER) {
        	if(!currentMessage.equals(""))
        		loginOrPostToTwitter();
        }    	
 }

    @Override
    protected void twitterSessionIsOpened() {
        super.twitterSessionIsOpened();
        // The waiting action is cleared before posting, so a later session event cannot post the
        // same text a second time.
        if (waitingAction == WAITING_ACTION_TWITTER_TWEET) {
            waitingAction = WAITING_ACTION_NONE;
            postTwitter();
        }
    }

	@Override
	protected void facebookSessionOpened() {
		super.facebookSessionOpened();
		if (waitingAction == WAITING_ACTION_FACEBOOK_POST) {
            waitingAction = WAITING_ACTION_NONE;
            ((SocialActivity) getActivity()).closeFacebookConnect();
            postFacebook();
		 }
	}
	    
	    private void postTwitter() {
	        // Hides the button and shows the spinner; both tweet callbacks restore them.
	        aq.id(R.id.post_btn).gone();
	        aq.id(R.id.loading).visible();
	 		
	 		KBTwitterSession.publishTweet(currentMessage, currentStatusId, new DratenixTweetCallback(this));	 		
	    }

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
		View rootView = inflater.inflate(R.layout.comment_fragment, container, false);
		// AQuery must exist before any mode switch runs, because the switch methods reach every
		// view through aq.
		aq = new AQuery(getActivity(),rootView);
		
		aq.id(R.id.post_btn).clicked(this, "postMessage");
        
        // In the forced modes the text is set after the switch and replaces what the switch
        // produced, so the field starts out holding exactly the default message.
        if(currentMode == MODE_FACEBOOK){

        	 switchToFacebookMode(true);
        	 aq.id(R.id.comment_text).text(defaultFacebookMessage);
        }
        else if (currentMode == MODE_TWITTER) {
            switchToTwitterMode(true);
            aq.id(R.id.comment_text).text(defaultTwitterMessage);
        }else{
	        aq.id(R.id.comment_text).text(defaultFacebookMessage);
	        // In the BOTH modes the field starts with the Facebook default, and refreshContent
	        // strips the Twitter default if it is present.
	        refreshContent();
        }
        
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		focusOnEditText();
	}

	@Override
	public void refreshContent() {
		// Sets the mode back to BOTH_FACEBOOK and hides the counter.
		switchToFacebookMode(false);
		
	}

	@Override
	protected void parseAsyncSuccess(int responseCode, JSONObject jsonResult,
			String action) {
		
	}

	@Override
	protected void parseAsyncError(int responseCode, String action) {
		
	}

	@Override
	public int onBackPressed() {
		// The back press is left for the activity to handle.
		return DratenixAbstractActivity.BACK_NOT_CONSUMED;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	
	      super.onSaveInstanceState(savedInstanceState);
	    } 

	

	/**
	 * Handles the Graph response for postFacebook through the fragment reference it holds.
	 */
	public static class DratenixFacebookCallback implements Request.Callback
	{	
	   final CommentFragment fragment;

	   public DratenixFacebookCallback(CommentFragment fragment) {
	    this.fragment = fragment;
	   }

	   @Override
	   public void onCompleted(Response response){
	   	// A refusal right after a permission request asks no more and clears the flag.
	   	boolean forbiddenBefore = DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication;
	   	// Example of two refusals in a row. The first 403 finds the flag false, so it sets the
	   	// flag and requests publish permissions. Because forbiddenBefore is false, the flag stays
	   	// set afterwards. A second 403 then requests nothing and, because forbiddenBefore is true,
	   	// clears the flag.
	   	FacebookRequestError error = response.getError();
	   	if(error != null){
	   		if(error.getRequestStatusCode() == 403 && !DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication){
	   			fragment.facebookPendingPublishReauthorization = true;
	 	   	     	DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication = true;

	 	   	     	Session.NewPermissionsRequest permissions = new Session.NewPermissionsRequest(fragment, DratenixAbstractFragment.FACEBOOK_PERMISSIONS);
	 	   	     	Session.getActiveSession().requestNewPublishPermissions(permissions);
	   		}

	   		// Message choice: HTTP 403 shows the authorization message, otherwise Facebook error
	   		// code 341 shows the spam message, and anything else shows the generic failure.
	   		Toast.makeText(fragment.getActivity(),
	        					(error.getRequestStatusCode() == 403)? fragment.getString(R.string.facebook_post_authorized_failed) : (error.getErrorCode() == 341)?fragment.getString(R.string.facebook_post_spam_failed) : fragment.getString(R.string.facebook_post_failed),
	                         Toast.LENGTH_SHORT)
	                         .show();
	   	}else{

		        Toast.makeText(fragment.getActivity(),
		                fragment.getString(R.string.facebook_post_succeeded),
		                        Toast.LENGTH_SHORT).show();

		        if(fragment.isReplying){
		        	fragment.logApiCall("facebook", "comment");
		        }else{
		        	fragment.logApiCall("facebook", "post");
		        }
		        ((SocialActivity) fragment.getActivity()).closeCommentFragment();
		        fragment.aq.id(R.id.comment_text).text(fragment.defaultFacebookMessage);

		        fragment.facebookPostParams = null;
		        fragment.facebookRequestGraphPath = null;
	   	}

	   // The flag is cleared after any response, success or error, if it was set when this call
	   // began.
	   if(forbiddenBefore){
	       	DratenixAbstractFragment.wasPreviouslyForbiddenForFacebookPublication = false;
		}
		    // The button comes back and the spinner goes away on every path.
		    fragment.aq.id(R.id.post_btn).visible();
	       fragment.aq.id(R.id.loading).gone();
	   }
	}

	/**
	 * Handles the result of publishTweet: it shows toasts, starts a new login after an
	 * authorization failure and logs each success.
	 */
	static class DratenixTweetCallback implements KBTwitterCallback{
	final CommentFragment fragment;

		DratenixTweetCallback(CommentFragment fragment) {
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

	   		// waitingAction is static on DratenixAbstractFragment, so every fragment shares it.
	   		// The stored Twitter credentials are removed and login starts again; when the session
	   		// opens, twitterSessionIsOpened resends currentMessage. No toast is shown in this
	   		// case.
	   		DratenixAbstractFragment.waitingAction = WAITING_ACTION_TWITTER_TWEET;
	   		KBTwitterSession.removeTwitterInfos();
	   		KBTwitterSession.login(fragment.getActivity(), fragment.twitterSessionListener);
	   	}else{
	   		 Toast.makeText(fragment.getActivity(),
	   				fragment.getString(R.string.twitter_tweet_failed),
	                    Toast.LENGTH_SHORT)
	                    .show();
	   	}

	   	// The button comes back on every failure path, including the new-login path.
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
	        // Resets the field before logging and closing the screen.
	        fragment.aq.id(R.id.comment_text).text(fragment.defaultTwitterMessage);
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
}
