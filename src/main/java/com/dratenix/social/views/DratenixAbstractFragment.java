package com.dratenix.social.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import biz.solvalor.utils.KBTools;
import biz.solvalor.utils.twitter.KBTwitterSession;
import biz.solvalor.utils.twitter.KBTwitterSession.KBTwitterCallback;
import biz.solvalor.utils.twitter.KBTwitterSession.KBTwitterSessionListener;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.TwitterActivity;
import com.dratenix.social.models.Program;
import com.dratenix.utils.DratenixTools.DratenixGlobal;
import com.smartadserver.android.library.SASBannerView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.AQuery;

public abstract class DratenixAbstractFragment extends Fragment {

	/******** Constants *********/
	protected static final String FACEBOOK_PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	protected static final String FACEBOOK_PUBLISH_DATA = "facebookPublishData";
	protected static final String FACEBOOK_PUBLISH_GRAPH_PATH = "facebookPublishGraphPath";
	/**
	 * A publication needs every permission listed here among the session's granted permissions.
	 */
	protected static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("publish_stream");
	
	/********** Variables **********/
	protected AQuery aq;
	/**
	 * This flag is static and is set when a like gets a 403 and a reauthorization is requested. The
	 * answer to the request sent again clears it.
	 */
	static boolean wasPreviouslyForbiddenForFacebookPublication=false;
	protected static long maxGuideDateTimeStamp = 0;
	
	/****** Variables for Facebook HERE ******/
	protected static String facebookCustomerId = "";
	/**
	 * This is an empty string when no Facebook user is known. facebookSessionOpened uses that to
	 * decide whether to fetch the user.
	 */
	protected static String facebookId = ""; // Facebook Id of the current connected user 
	// This keeps the list of the friends of the current Facebook user. It is used to post for the users
	protected static JSONArray facebookFriends = new JSONArray();
	protected String facebookRequestGraphPath; // The graph to use for posting data
	protected Bundle facebookPostParams; // Informations we need to post on Facebook
	private static boolean isFetchingFacebookData = false; // Avoid to fetch data multiple times (it can happens)
	private UiLifecycleHelper uiFacebookHelper; // UIHelper required to create/manage the session
	// true if Facebook is in the process of asking publish permissions
    boolean facebookPendingPublishReauthorization = false;
	protected boolean facebookPostIsComment=false;
	public static interface TwitterLoginListener {
        void didTwitterLoginComplete(String urlAfterDiscussion);
	}
	

	/*
	 * CALLBACK METHOD returns the status of the Facebook session
	 */
	private Session.StatusCallback facebookSessionCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			/****** Launch Event here ******/
			onFacebookSessionStateChange(session, state, exception);
		}
	};
	
	/*
	 * Fires events when the Facebook session is opened or closed
	 */
	protected void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {

		if (state.isOpened()) {
			// Facebook session is open
			facebookSessionOpened();

			// Publish permissions have just been granted: send the pending request
			if (facebookPendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				facebookPendingPublishReauthorization = false;
				sendFacebookRequest(facebookPublicationCallback);
			}
		} 
		// Session is closed
		else if (state.isClosed()) {
			// Facebook session is closed
			facebookSessionClosed();
		}
	}

	/**
	 * Method called when a Facebook session is opened
	 * Try to get informations from Facebook like user informations and set facebookId with them
	 */
	protected void facebookSessionOpened() {
		// The user is fetched only when no id is known. Closing the session clears the id, so the
		// next opening fetches it again.
		if (facebookId.equals("")) {
			loginWithFacebook();
		}
	}

	/**
	 * Method called when Facebook session is closed
	 */
	protected void facebookSessionClosed() {
		logoutFromFacebook();
	}
	
	

	/**
	 * Method called to retrieve information of the current user
	 * Informations saved are Facebook Id and friends Ids
	 */
	private void loginWithFacebook() {

		// This flag is static and is reset when the /me request completes, so only one request runs
		// at a time across all fragments.
		if (isFetchingFacebookData == false) {
			isFetchingFacebookData = true;
			// Initialize Facebook Request for getting User informations
			Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					isFetchingFacebookData = false;
					if (user != null) {
						facebookId = user.getId();
						
						// Fetch friend informations
						if (facebookFriends.length() == 0) { // Fetch only if friends list is empty
							getFacebookFriendsList();
						}
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Send a request to Facebook to have the list of Friends of the current user
	 */
    final void getFacebookFriendsList() {
    	
        Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                            Toast.makeText(getActivity().getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT)
                                            .show();
                    } else {
                    	// Each user's "id" property is stored as a string. The list is sent to the
                    	// server only when the request had no error.
                    	for (int j = 0; j < users.size(); j++) {
                    		GraphObject graphObj = users.get(j);
                    		
                           	String tempId = (String) graphObj.getProperty("id"); 
                           	facebookFriends.put(tempId);
                    	}
                    	
                    	// Send friends list to the server via the user update WS
                    	sendUserUpdates();
                    }
            }

        });
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
    }
	
	/**
	 * Method called when Facebook session is closed
	 */
	private void logoutFromFacebook() {
		// These fields are static, so closing the session clears the user for every fragment.
		facebookId = "";
		facebookFriends = new JSONArray();
	}
	
	/**
	 * This listener forwards Twitter session events to the fragment. A login URL opens
	 * TwitterActivity with the URL under "url" and request code 200.
	 */
	public class DratenixTwitterSessionListener implements KBTwitterSessionListener {
		protected DratenixTwitterSessionListener() {
		}
		@Override
		public void needLoginAuthUrl(String url) {
			Bundle bundle = new Bundle();
            bundle.putSerializable("url", url);
            Intent intent = new Intent(DratenixAbstractFragment.this.getActivity(), TwitterActivity.class);
            intent.putExtras(bundle);
            DratenixAbstractFragment.this.startActivityForResult(intent,200);
		}
		@Override
		public void twitterSessionClosed() {
			DratenixAbstractFragment.this.twitterSessionIsClosed();
		}
		@Override
		public void twitterSessionOpened() {
			DratenixAbstractFragment.this.twitterSessionIsOpened();
		}
	}
	
	protected DratenixTwitterSessionListener twitterSessionListener = new DratenixTwitterSessionListener();


    /*
     * CALLBACK METHOD
     * 
     * Called by Facebook's API when a publication has completed
     */
    private Request.Callback facebookPublicationCallback;

	public abstract void refreshContent();

	public DratenixAbstractFragment() { }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save information for Facebook
		outState.putBoolean(FACEBOOK_PENDING_PUBLISH_KEY, facebookPendingPublishReauthorization);
		outState.putBundle(FACEBOOK_PUBLISH_DATA, facebookPostParams);
		outState.putString(FACEBOOK_PUBLISH_GRAPH_PATH, facebookRequestGraphPath);

		// Save data for Facebook
		uiFacebookHelper.onSaveInstanceState(outState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restore value of pending comment request for Facebook
			facebookPendingPublishReauthorization = savedInstanceState.getBoolean(FACEBOOK_PENDING_PUBLISH_KEY, false);
			// The fields are restored before the helper is created, so the pending publication is
			// known when the session later reports the updated token.
			facebookPostParams = savedInstanceState.getBundle(FACEBOOK_PUBLISH_DATA);
			facebookRequestGraphPath = savedInstanceState.getString(FACEBOOK_PUBLISH_GRAPH_PATH);
		}

		/***** Facebook *****/
		// UiLifecycleHelper
		uiFacebookHelper = new UiLifecycleHelper(getActivity(), facebookSessionCallback);
		uiFacebookHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Method called to restore data if demanded
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Restore session for Facebook
		uiFacebookHelper.onActivityResult(requestCode, resultCode, data);
		// Restore session for Twitter
		if(resultCode==200) {
			twitterActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Handles a back button press
	 * 
	 * @return integer
	 */
	public abstract int onBackPressed();
	
	@Override
	public void onPause() {
		super.onPause();
		/***** Facebook *****/
		uiFacebookHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		/***** Facebook *****/
		uiFacebookHelper.onDestroy();
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		/** Consume clicks on the top layout **/
		aq.id(R.id.top_layout).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) { }
		});

		/****** Facebook *****/
		// Check if session is open if you left the application
		Session session = Session.getActiveSession();
		// This replays the current state so facebookId and the friends list follow a session that
		// was opened or closed while the fragment was paused.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onFacebookSessionStateChange(session, session.getState(), null);
		}

		uiFacebookHelper.onResume();
	}
	
	/**********************************************************
	 * 
	 *        				 FACEBOOK RELATED METHOD HERE
	 * 
	 **********************************************************/
	
	/**
	 * Method called when we need to publish on Facebook
	 * 
	 * @param graphPath - URL string where to send data
	 * @param parameters - Bundle kind of JSON to specify the message itself
	 * @param callback - Method called when data send to Facebook is success/fail
	 */
	protected void publishToFacebook(String graphPath, Bundle parameters, Callback callback) {
		
		Session session = Session.getActiveSession();
		// The callback and parameters are kept in fields so the request can be sent later from
		// onFacebookSessionStateChange once publish permission is granted.
		this.facebookPublicationCallback = callback;
		this.facebookPostParams=parameters;
		if (session != null){
			// Set the graph path depending on the kind of publication
			if(facebookPostIsComment)
				facebookRequestGraphPath = graphPath+"/comments";
			else
				facebookRequestGraphPath = graphPath+"/feed";
			
			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(FACEBOOK_PERMISSIONS, permissions)) {
				facebookPendingPublishReauthorization = true; 
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, FACEBOOK_PERMISSIONS); 
				session.requestNewPublishPermissions(newPermissionsRequest);
				// Nothing is sent now. The request goes out from the session callback when the
				// token update arrives with facebookPendingPublishReauthorization set.
				return;
			}
			
			sendFacebookRequest(callback); // Send data to Facebook API
		} 
	}
	
	/**
	 * Send a request to Facebook with data stored into global variables
	 */
	private void sendFacebookRequest(Callback callback) {

		Request request = new Request(Session.getActiveSession(), facebookRequestGraphPath, 
				facebookPostParams, HttpMethod.POST, callback);
		
		aq.id(R.id.post_btn).gone();
		aq.id(R.id.loading).visible();
		RequestAsyncTask fcktask = new RequestAsyncTask(request);
		fcktask.execute(); 
	}
	
	/**
	 * Tests whether every element of subset is contained in superset
	 * @param subset
	 * @param superset
	 * @return boolean
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		// An empty subset returns true.
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	
	
	
	/**********************************************************
	 * 
	 *        				 ASYNC METHODS HERE
	 * 
	 **********************************************************/
	
	/**
	 * Wrapper method without config to query the backend
	 * 
	 * @param action The web service path
	 * @param withLoader true to show the loading view
	 */
	protected void doAsync(final String action, boolean withLoader) throws JSONException {
		doAsync(action,withLoader,new HashMap<String, Object>());
	}
	
	/**
	 * Wrapper method with config to query the backend
	 * 
	 * @param action The web service path
	 * @param withLoader true to show the loading view
	 * @param config Extra parameters sent in the request body
	 */
	protected void doAsync(final String action, boolean withLoader, final Map<String,Object> config) throws JSONException
	{
		// The path is appended to base_url as is. For example, "base/" plus "update" gives
		// "base/update".
		final String actionUrl = getActivity().getResources().getString(R.string.base_url)+action;
    	AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
         	 @Override
             public void callback(String url, JSONObject object, AjaxStatus status) {
 				if (object != null) {
 	                try {
	                   	 	// Only the "data" member reaches the subclass. If it is missing, or the
	                   	 	// subclass cannot parse it, the error is printed and handled as an error.
	                   	 	parseAsyncSuccess(status.getCode(), object.getJSONObject("data"), action);
	 				} catch (JSONException e) {
	 					System.out.println(e.toString());
	 					parseAsyncError(status.getCode(), action);
					}
 				} else {
 					// A null object goes to parseAsyncError as well.
 					parseAsyncError(status.getCode(), action);
 					status.invalidate();
 				}
             }
         };
         
         cb.header("Content-Type", "application/json");
         JSONObject postData = new JSONObject();
    	 String[] baseKeys=getActivity().getResources().getStringArray(R.array.ws_base_params);
    	 String[] baseValues=getActivity().getResources().getStringArray(R.array.ws_base_values);
    	 // Keys and values are paired by index, so ws_base_values must hold at least as many
    	 // entries as ws_base_params.
    	 for(int i = 0;i<baseKeys.length;++i) {
    		 postData.put(baseKeys[i], baseValues[i]);
    	 }
         // Config entries are put after the base parameters, so a config key overrides a base key
         // with the same name. userId_str is put last and overrides both.
         if (config != null) {
             for (Entry<String, Object> entry : config.entrySet()) {
 				postData.put(entry.getKey(),entry.getValue());
 			 }
         }
         // Without a stored uid the request carries no userId_str. getUid is the call that asks
         // the backend to add a user.
         String uid = KBTools.readProperty(getActivity(), "uid");
         if(uid!=null) {
        	 postData.put("userId_str", uid);
         }
    	 StringEntity entity = new StringEntity(postData.toString(), HTTP.UTF_8);
         entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
         entity.setContentType(new BasicHeader("User-Agent", KBTools.buildUserAgent(getActivity())));
         Map<String, Object> body = new HashMap<String, Object>();
         body.put(AQuery.POST_ENTITY, entity);
         cb.header("User-Agent", KBTools.buildUserAgent(getActivity()));
         // With withLoader set, R.id.loading is shown while the request runs.
         if(withLoader)
        	 aq.progress(R.id.loading).ajax(actionUrl, body, JSONObject.class, cb);
         else
        	 aq.ajax(actionUrl, body, JSONObject.class, cb);
	}
	
	/**
	 * Wrapper method with config to query the backend
	 * 
	 * @param action The web service path
	 * @param withLoader true to show the loading view
	 * @param config Extra parameters as key/value pairs
	 */
	protected void doAsync(final String action, boolean withLoader, final String... config)  throws JSONException
	{
		Map<String,Object> configMap = new HashMap<String, Object>();
    	// Arguments are read as key/value pairs, and an unpaired last key is ignored. For example,
    	// ("api","twitter","call","retweet") gives {api=twitter, call=retweet}.
    	for(int i = 0;i<config.length-1;i+=2) {
	   		 configMap.put(config[i], config[i+1]);
	   	}
    	doAsync(action, withLoader, configMap);
	}
	
	/**
	 * Handle JSON responses on success
	 * 
	 * @param responseCode - The HTTP callback response code
	 * @param response - The "data" object of the response
	 * @param action - The web service path that was called
	 * @throws JSONException 
	 */
	protected abstract void parseAsyncSuccess(int responseCode,JSONObject response,String action) throws JSONException;
	
	/**
	 * Handle JSON responses on error
	 * 
	 * @param responseCode - The HTTP callback response code
	 * @param action - The web service path that was called
	 */
	protected abstract void parseAsyncError(int responseCode,String action);
	
	
	/**********************************************************
	 * 
	 *        				 USER MANAGEMENT
	 * 
	 **********************************************************/
	protected void getUid() {
		
		// Exceptions are swallowed here, so the subclass only learns about a failed request
		// through parseAsyncError.
		try {
			doAsync(getActivity().getString(R.string.uid),true,"adduser","true");
        } catch (Exception e) {
        }
	}
	
	protected void logApiCall(String api, String call) {
		try {
			doAsync(getActivity().getString(R.string.external_call),true,"api",api,"call",call);
        } catch (Exception e) {
        }
		
	}

	protected void getChannelInfos() {

		try {
			doAsync(getActivity().getString(R.string.channel_infos),true);
        } catch (Exception e) {
        }
	}
	
	
	/**********************************************************
	 * 
	 *        				 TWITTER FUNCS
	 * 
	 **********************************************************/

	protected void twitterSessionIsOpened() {
		// Send user updates : friends, tokens
		sendUserUpdates();
	}

	protected void twitterSessionIsClosed() {
		
	}

	/**
	 * The action to resume after a login is shared by all fragments and is reset to
	 * WAITING_ACTION_NONE in clearData.
	 */
	protected static int waitingAction = -1;
	protected static final int WAITING_ACTION_NONE = -1;
	protected static final int WAITING_ACTION_TWITTER_FOLLOW = 1;
	protected static final int WAITING_ACTION_TWITTER_TWEET = 2;
	protected static final int WAITING_ACTION_FACEBOOK_LIKE = 3;
	protected static final int WAITING_ACTION_FACEBOOK_POST = 4;
	protected static final int WAITING_ACTION_TWITTER_RETWEET = 5;
	protected static final int WAITING_ACTION_FACEBOOK_LIKE_POST = 6;
	
	protected static long currentTweet = 0;
	protected static String currentPost = null;
	static boolean isLikingAPost = false; 

	/**
	 * Method called to make a retweet
	 * If the user is not registered with Twitter, the login is launched first
	 * @param StatusId
	 */
	public void postRetweet(Long StatusId) {
	    	

		if (KBTwitterSession.isRegisteredWithTwitter(getActivity())) {
			// currentTweet is set before publishing and is cleared on success or on a final
			// failure, so a non-zero value means a retweet is still outstanding.
			currentTweet = StatusId;
			KBTwitterCallback callback = new KBTwitterCallback() {
				
				@Override
				public void tweetSucceeded(int status) {
					// Clear current tweet
					currentTweet = 0;
					Toast.makeText(getActivity(), getString(R.string.twitter_tweet_succeeded), Toast.LENGTH_SHORT).show();
					// Log
					logApiCall("twitter","retweet");
				}
				
				@Override
				public void tweetFailed(int status) {
					if(status == KBTwitterSession.TWITTER_ACTION_PUBLISH_KO_TWICE) {
						// Clear current tweet
						currentTweet = 0;
						// Tweet has already been done
						Toast.makeText(getActivity(), getString(R.string.twitter_tweet_failed_twice), Toast.LENGTH_SHORT).show();
					} else if(status == KBTwitterSession.TWITTER_ACTION_PUBLISH_KO_AUTH) {
						// Log in to Twitter again and keep the retweet waiting
						waitingAction = WAITING_ACTION_TWITTER_RETWEET;
						KBTwitterSession.removeTwitterInfos();
						KBTwitterSession.login(getActivity(), twitterSessionListener);
					} else {
						// Clear current tweet
						currentTweet = 0;
						Toast.makeText(getActivity(), getString(R.string.twitter_tweet_failed), Toast.LENGTH_SHORT).show();
					}
				}
			};
			// The callback reports the outcome. Only a success logs the retweet with the backend.
			KBTwitterSession.publishRetweet(StatusId,callback);
		} else {
			waitingAction = WAITING_ACTION_TWITTER_RETWEET;
			currentTweet = StatusId;
			KBTwitterSession.login(getActivity(), twitterSessionListener);
		}
	}
    
    /**
     * Return from Web view
     * @param requestCode
     * @param resultCode
     * @param data
     */
    private void twitterActivityResult(int requestCode, int resultCode, Intent data) {
    	// Get Twitter data
	     Uri uri = data.getData();
	     // Only URLs starting with the Twitter callback URL are handled, and login continues only
	     // when oauth_verifier is present.
	     if (uri != null && uri.toString().startsWith(getString(R.string.twitter_url_callback))) {
	         String oauth_verifier = uri.getQueryParameter("oauth_verifier");
	         if (oauth_verifier != null) {
	 			// Save the data into Preferences
	            KBTwitterSession.saveTwitterInfosAndLogin(oauth_verifier);
	         }
	     }
	}

    /**
     * Method called to logout from Twitter
     */
    protected void logoutFromTwitter() {
    	KBTwitterSession.removeTwitterInfos(); 	
    }

    /**
     * The host activity must be a SocialActivity, otherwise these casts throw ClassCastException.
     */
    public void switchToGrid(View v) {
		((SocialActivity) getActivity()).switchToGrid();
	}
	
	public void switchToTimeline(Program program) {

		((SocialActivity) getActivity()).switchToTimeline(program);
	}
	
	/**
	 * This resets the static state shared by all fragments: the Facebook user and friends, the
	 * fetch flag, and any waiting like or retweet.
	 */
	public static void clearData() {
		/****** Variables for Facebook HERE ******/
		facebookCustomerId = "";
		facebookId = ""; // Facebook Id of the current connected user 
		// This keeps the list of the friends of the current Facebook user. It is used to post for the users
		facebookFriends = new JSONArray();
		// Resetting this lets the next opened session fetch the user again.
		isFetchingFacebookData = false; // Avoid to fetch data multiple times (it can happens)
		maxGuideDateTimeStamp = 0;
		isLikingAPost = false; 
		waitingAction = WAITING_ACTION_NONE;
		currentTweet = 0;
	}
	

	protected void openFacebookCommentView(String resultURL)
	{
		((SocialActivity) getActivity()).switchToCommentViewForFacebook(resultURL);
	}
	public void openPostWithComments(String postId, int timelineId, String programId)
	{
		((SocialActivity) getActivity()).switchToFacebookPostInWebview(postId, timelineId, programId);
	}
	
	protected void openTwitterCommentView(String comments,Long statusId)
	{
		((SocialActivity) getActivity()).switchToCommentViewForTwitter(comments,statusId);
	}
	
	/***** sync with the server *****/

	// Send informations to the server
	protected void sendUserUpdates() {
		
		// Prepare parameters
		Map<String, Object> params = new HashMap<String, Object>();
		// The JSONArray goes into the request body as a nested array. After logout it is empty and
		// facebookId is an empty string.
		params.put("facebookFriends_str", facebookFriends);
		params.put("twitterFriends_str", KBTwitterSession.getTwitterFriends());
		
		// Set users id
		params.put("facebookId", facebookId);
		params.put("twitterId", KBTwitterSession.getTwitterId());
		
		// Send data to the server. 
		try {
			// User updates are sent without the loading view, and failures are ignored.
			doAsync(getActivity().getString(R.string.update_user),false,params);
		} catch (Exception e) {
		}
	}
	
	
	/**********************************************************
	 * 
	 *        				 SMART AD SERVER
	 * 
	 **********************************************************/
	
	/**
	 * Init the banner
	 */
	protected void initBannerView() {

		final String[] pageIdArray = this.getActivity().getResources().getStringArray(R.array.smart_ad_server);
		
		// The banner view must be a SASBannerView, otherwise the cast throws.
		DratenixGlobal.displayAd(this.getActivity(), (SASBannerView) aq.id(R.id.banner).getView(), aq.id(R.id.banner_container).getView(), pageIdArray);
	}

	/**
	 * 
	 * Likes the given Facebook post, switching to the Facebook login first if the session is not open
	 * @param post
	 */
	public void likeAPostOnFacebook(String post) {
		// This stays true until the Facebook callback completes or clearData runs.
		isLikingAPost = true;
		// Check if Facebook session is opened
		Session s = Session.getActiveSession();
		// These three states count as not logged in. The post is remembered in currentPost with
		// the waiting action, and s is nulled so no request is sent now.
		if (Session.getActiveSession().getState() == SessionState.CREATED ||
				Session.getActiveSession().getState() == SessionState.CLOSED_LOGIN_FAILED ||
				Session.getActiveSession().getState() == SessionState.CLOSED) {
			// Set waiting action so after login we launch facebook post
			waitingAction = WAITING_ACTION_FACEBOOK_LIKE_POST;
			currentPost = post;
			// Switch to facebook connect
			((SocialActivity) getActivity()).switchToFacebookConnect();
			s = null;
		}
		
		// Launch publication on Facebook
		if (s != null) {
			// A like is a POST with an empty bundle. For example, post "123_456" gives graph path
			// "123_456/likes".
			this.facebookPostParams = new Bundle();
			this.facebookRequestGraphPath = post + "/likes";
			this.facebookPublicationCallback = new Callback() {

				@Override
				public void onCompleted(Response response) {
					// A refusal right after a permission request asks no more and clears the flag.
					boolean forbiddenBefore = wasPreviouslyForbiddenForFacebookPublication;
					String msg ="";
					FacebookRequestError error = response.getError();
					if (error != null) {
						isLikingAPost = false;
						// Error 403 => publish permissions are missing, ask for them once
						if(error.getRequestStatusCode()==403 && !wasPreviouslyForbiddenForFacebookPublication) { 
							// Retry publication
							facebookPendingPublishReauthorization = true; 
							wasPreviouslyForbiddenForFacebookPublication=true;
							Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(DratenixAbstractFragment.this, FACEBOOK_PERMISSIONS); 
							Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
						}
						// Show message to the user
						msg = ((error.getRequestStatusCode() == 403) ? getString(R.string.facebook_post_authorized_failed) : getString(R.string.facebook_post_failed)); 
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.facebook_post_succeeded), Toast.LENGTH_SHORT).show();
						isLikingAPost = false;
						// The parameters and graph path are cleared only on success. After an
						// error they stay, so the like can be resent once permission is granted.
						facebookPostParams = null;
						facebookRequestGraphPath = null;
					}
					if(forbiddenBefore)
						wasPreviouslyForbiddenForFacebookPublication=false;
				}
			};
			
			
			// Check for publish permissions
			List<String> permissions = s.getPermissions();
			// Without publish_stream the like is not sent here. It is resent from the session
			// callback after the permission is added.
			if (!isSubsetOf(FACEBOOK_PERMISSIONS, permissions)) {
				// Retry publication
				facebookPendingPublishReauthorization = true; 
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(DratenixAbstractFragment.this, FACEBOOK_PERMISSIONS); 
				s.requestNewPublishPermissions(newPermissionsRequest);
			}
			else
				// Send request to Facebook
				sendFacebookRequest(this.facebookPublicationCallback);
		}
	}
}
