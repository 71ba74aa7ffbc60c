/*
 * Logs in to Twitter with OAuth through signpost and acts on the account through twitter4j,
 * running each network step in an AsyncTask. login creates the static instance and must run before
 * the other actions, which read instance without a null check. With stored tokens it builds: init,
 * then read, then twitterSessionOpened. Otherwise it fetches an authorization URL for
 * needLoginAuthUrl; the verifier later given to saveTwitterInfosAndLogin is exchanged for tokens,
 * which are saved and then built. The action methods leave their arguments in instance fields. A
 * task's doInBackground returns a result code that onPostExecute sends to the matching listener,
 * so overlapping calls overwrite each other's fields.
 */
package biz.solvalor.utils.twitter;

import android.content.Context;
import android.os.AsyncTask;

import biz.solvalor.utils.KBTools;

import com.dratenix.social.R;

import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.json.JSONArray;

import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

public class KBTwitterSession
{
  /**
   * Property keys under which KBTools stores the access token and secret; isRegisteredWithTwitter
   * checks both.
   */
  public static final String PREFS_TWITTER_TOKEN = "twitterToken";
  public static final String PREFS_TWITTER_TOKEN_SECRET = "twitterTokenSecret";
  /**
   * Result codes returned by doInBackground and switched on in onPostExecute; tweet results are
   * also passed to KBTwitterCallback. The code -1 means an unrecognised action and dispatches
   * nothing.
   */
  public static final int TWITTER_ACTION_ACCESS_TOKEN_KO = 20;
  public static final int TWITTER_ACTION_ACCESS_TOKEN_OK = 13;
  public static final int TWITTER_ACTION_AUTH_URL_KO = 12;
  public static final int TWITTER_ACTION_AUTH_URL_OK = 11;
  public static final int TWITTER_ACTION_CHECK_KO = 6;
  public static final int TWITTER_ACTION_CHECK_OK = 5;
  public static final int TWITTER_ACTION_FOLLOW_KO = 8;
  public static final int TWITTER_ACTION_FOLLOW_OK = 7;
  public static final int TWITTER_ACTION_INIT_KO = 2;
  public static final int TWITTER_ACTION_INIT_OK = 1;
  public static final int TWITTER_ACTION_PUBLISH_KO = 4;
  public static final int TWITTER_ACTION_PUBLISH_KO_AUTH = 17;
  public static final int TWITTER_ACTION_PUBLISH_KO_TWICE = 16;
  public static final int TWITTER_ACTION_PUBLISH_OK = 3;
  public static final int TWITTER_ACTION_READ_KO = 10;
  public static final int TWITTER_ACTION_READ_OK = 9;
  public static final int TWITTER_ACTION_REPLY_KO = 19;
  public static final int TWITTER_ACTION_REPLY_OK = 18;
  public static final int TWITTER_ACTION_RETWEET_KO = 15;
  public static final int TWITTER_ACTION_RETWEET_OK = 14;
  /**
   * Action names passed as the single task parameter and matched with equals in doInBackground.
   */
  private static final String TWITTER_ACCESS_TOKEN_ACTION = "accessToken";
  private static final String TWITTER_AUTH_URL_ACTION = "authUrl";
  private static final String TWITTER_CHECK_ACTION = "check";
  private static final String TWITTER_FOLLOW_ACTION = "follow";
  private static final String TWITTER_INIT_ACTION = "init";
  private static final String TWITTER_PUBLISH_ACTION = "publish";
  private static final String TWITTER_READ_ACTION = "read";
  private static final String TWITTER_RETWEET_ACTION = "retweet";
  /**
   * Replaced by each login; the static action methods dereference it directly.
   */
  static KBTwitterSession instance;
  String authUrl;
  KBTwitterCallback callback;
  private Context context;
  KBTwitterCheckFollowListener checkListener;
  KBTwitterFollowListener followListener;
  String friendId;
  /**
   * Null until set; null or -1 means a plain tweet rather than a reply.
   */
  Long idOfStatus;
  /**
   * Filled by readAccountNbFollowers and passed to the follow listeners, whatever the outcome.
   */
  int nbFriendFollowers;
  private String oauthVerifier;
  /**
   * Empty until readTwitterInfos stores the account id as a decimal string.
   */
  private String twitterId = "";
  /**
   * Friend ids as strings, appended page by page by readTwitterInfos.
   */
  private JSONArray twitterFriends = new JSONArray();
  KBTwitterSessionListener sessionListener;
  String tweet;
  Twitter twitter;
  /**
   * Created by getTwitterLoginUrl and reused by getAccessToken, so the request-token step must run
   * first on the same instance.
   */
  private CommonsHttpOAuthConsumer twitterConsumer;
  private DefaultOAuthProvider twitterProvider;
  
  private KBTwitterSession(Context context)
  {
    this.context = context;
  }
  
  public static void checkFollowing(String friendId, KBTwitterCheckFollowListener checkListener)
  {
    // The listener and id are left on instance for the background task and onPostExecute to read.
    instance.checkListener = checkListener;
    instance.friendId = friendId;
    new TwitterFollowTask().execute(TWITTER_CHECK_ACTION);
  }
  
  public static void doFollowing(String friendId, KBTwitterFollowListener followListener)
  {
    instance.followListener = followListener;
    instance.friendId = friendId;
    new TwitterFollowTask().execute(TWITTER_FOLLOW_ACTION);
  }
  
  // On failure the stored token is left unchanged and false is returned.
  final boolean getAccessToken()
  {
    try
    {
      // Exchanges the verifier for an access token; on success the consumer holds the token and
      // secret that are saved next.
      this.twitterProvider.retrieveAccessToken(this.twitterConsumer, this.oauthVerifier);
      KBTools.writeProperty(this.context, PREFS_TWITTER_TOKEN, this.twitterConsumer.getToken());
      KBTools.writeProperty(this.context, PREFS_TWITTER_TOKEN_SECRET, this.twitterConsumer.getTokenSecret());
      return true;
    }
    catch (OAuthMessageSignerException e) {}
    catch (OAuthNotAuthorizedException e) {}
    catch (OAuthExpectationFailedException e) {}
    catch (OAuthCommunicationException e) {}
    return false;
  }
  
  public static JSONArray getTwitterFriends()
  {
    // Returns an empty array before any login.
    if (instance != null) {
      return instance.twitterFriends;
    }
    return new JSONArray();
  }
  
  public static String getTwitterId()
  {
    if (instance != null) {
      return instance.twitterId;
    }
    return "";
  }
  
  // On failure authUrl stays null.
  final void getTwitterLoginUrl()
  {
    // Reset first, so a failed retrieval leaves null, which doInBackground reports as AUTH_URL_KO.
    this.authUrl = null;
    this.twitterConsumer = new CommonsHttpOAuthConsumer(this.context.getString(R.string.twitter_consumer_key), this.context.getString(R.string.twitter_consumer_secret));
    this.twitterProvider = new DefaultOAuthProvider(this.context.getString(R.string.twitter_url_request_token), this.context.getString(R.string.twitter_url_access_token), this.context.getString(R.string.twitter_url_authorize));
    try
    {
      // The callback URL passed here is the prefix KBTwitterWebViewClient watches for.
      this.authUrl = this.twitterProvider.retrieveRequestToken(this.twitterConsumer, this.context.getString(R.string.twitter_url_callback));
    }
    catch (OAuthMessageSignerException e) {}
    catch (OAuthNotAuthorizedException e) {}
    catch (OAuthExpectationFailedException e) {}
    catch (OAuthCommunicationException e) {}
  }
  
  final void initTwitter()
  {
    String consumerKey = this.context.getString(R.string.twitter_consumer_key);
    String consumerSecret = this.context.getString(R.string.twitter_consumer_secret);
    // These are null when no token was stored; login only calls build when both are present.
    String token = KBTools.readProperty(this.context, PREFS_TWITTER_TOKEN);
    String tokenSecret = KBTools.readProperty(this.context, PREFS_TWITTER_TOKEN_SECRET);
    ConfigurationBuilder cb = new ConfigurationBuilder();
    // Enables twitter4j debug output and SSL.
    cb.setDebugEnabled(true).setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret).setOAuthAccessToken(token).setOAuthAccessTokenSecret(tokenSecret).setUseSSL(true);
    TwitterFactory tf = new TwitterFactory(cb.build());
    this.twitter = tf.getInstance();
  }
  
  public static boolean isRegisteredWithTwitter(Context context)
  {
    String twitterToken = KBTools.readProperty(context, PREFS_TWITTER_TOKEN);
    String twitterTokenSecret = KBTools.readProperty(context, PREFS_TWITTER_TOKEN_SECRET);
    // Both values must be stored; if either is missing, login goes through the authorization URL
    // step.
    if ((twitterToken != null) && (twitterTokenSecret != null)) {
      return true;
    }
    return false;
  }
  
  public static void login(Context context, KBTwitterSessionListener listener)
  {
    // Each login discards the previous instance, its listeners and its friend list.
    instance = new KBTwitterSession(context);
    instance.sessionListener = listener;
    if (isRegisteredWithTwitter(context)) {
      instance.build();
    } else {
      // The URL reaches the caller through needLoginAuthUrl in onPostExecute.
      new TwitterSessionTask().execute(TWITTER_AUTH_URL_ACTION);
    }
  }
  
  public static void publishRetweet(Long id, KBTwitterCallback callback)
  {
    // Unlike publishTweet, a -1 or null id is stored as given and sent to retweetStatus.
    instance.idOfStatus = id;
    instance.callback = callback;
    new TwitterSessionTask().execute(TWITTER_RETWEET_ACTION);
  }
  
  public static void publishTweet(String tweet, Long id, KBTwitterCallback callback)
  {
    // A -1 id keeps whatever idOfStatus already holds; the publish task clears it to -1 once a
    // reply is prepared, so afterwards -1 gives a plain tweet.
    if (id != -1L) {
      instance.idOfStatus = id;
    }
    instance.tweet = tweet;
    instance.callback = callback;
    new TwitterSessionTask().execute(TWITTER_PUBLISH_ACTION);
  }
  
  final void readAccountNbFollowers()
    throws TwitterException
  {
    // friendId is parsed as a long, and a bad value throws NumberFormatException to the caller. A
    // NullPointerException is dropped, leaving nbFriendFollowers at its earlier value; a
    // TwitterException propagates.
    try
    {
      User user = this.twitter.showUser(Long.parseLong(this.friendId));
      this.nbFriendFollowers = user.getFollowersCount();
    }
    catch (NullPointerException e) {}
  }
  
  final void readTwitterInfos()
    throws TwitterException
  {
    // Stored as a decimal string, for example 12345 becomes "12345".
    this.twitterId = ("" + this.twitter.getId());
    // Cursor -1 asks for the first page. Each pass appends one page of ids and follows
    // getNextCursor until hasNext is false; two pages mean two requests.
    IDs friends = this.twitter.getFriendsIDs(-1L);
    while (true)
    {
      long[] ids = friends.getIDs();
      for (int i = 0; i < ids.length; i++) {
        this.twitterFriends.put("" + ids[i]);
      }
      if (!friends.hasNext()) {
        break;
      }
      long cursor = friends.getNextCursor();
      friends = this.twitter.getFriendsIDs(cursor);
    }
  }
  
  public static void removeTwitterInfos()
  {
    // With the tokens gone, the next login takes the authorization URL path; instance itself is
    // kept.
    KBTools.removeProperty(instance.context, PREFS_TWITTER_TOKEN);
    KBTools.removeProperty(instance.context, PREFS_TWITTER_TOKEN_SECRET);
    instance.sessionListener.twitterSessionClosed();
  }
  
  public static void saveTwitterInfosAndLogin(String oauthVerifier)
  {
    // Stored for getAccessToken, which runs in the background task.
    instance.oauthVerifier = oauthVerifier;
    new TwitterSessionTask().execute(TWITTER_ACCESS_TOKEN_ACTION);
  }
  
  public interface KBTwitterCallback
  {
    void tweetFailed(int action);
    
    void tweetSucceeded(int action);
  }
  
  public interface KBTwitterCheckFollowListener
  {
    void twitterCheckIsFollowing(int followerCount);
    
    void twitterCheckIsNotFollowing(int followerCount);
  }
  
  public interface KBTwitterFollowListener
  {
    void twitterFollowFailed(int followerCount);
    
    void twitterFollowSucceeded(int followerCount);
  }
  
  public interface KBTwitterSessionListener
  {
    void needLoginAuthUrl(String url);
    
    void twitterSessionClosed();
    
    void twitterSessionOpened();
  }
  
  /**
   * Runs one check or follow per execution; doInBackground runs off the UI thread and
   * onPostExecute on it.
   */
  static class TwitterFollowTask
    extends AsyncTask<String, Integer, Integer>
  {
    protected Integer doInBackground(String... params)
    {
      // Stays -1 for an unrecognised action, and onPostExecute then calls no listener.
      Integer ret = -1;
      if (params[0].equals(TWITTER_CHECK_ACTION)) {
        try
        {
          // The follower count is read first, so both check outcomes carry it; any failure here
          // counts as not following.
          instance.readAccountNbFollowers();
          ResponseList<Friendship> friendships = instance.twitter.lookupFriendships(new long[] { Long.parseLong(instance.friendId) });
          // Only one id is looked up, so element 0 is that account's friendship.
          if (friendships.get(0).isFollowing()) {
            ret = TWITTER_ACTION_CHECK_OK;
          } else {
            ret = TWITTER_ACTION_CHECK_KO;
          }
        }
        catch (NumberFormatException ex)
        {
          ret = TWITTER_ACTION_CHECK_KO;
        }
        catch (TwitterException ex)
        {
          ret = TWITTER_ACTION_CHECK_KO;
        }
        catch (NullPointerException ex)
        {
          ret = TWITTER_ACTION_CHECK_KO;
        }
      } else if (params[0].equals(TWITTER_FOLLOW_ACTION)) {
        try
        {
          // In twitter4j the true argument also turns on notifications for the followed account.
          instance.twitter.createFriendship(Long.parseLong(instance.friendId), true);
          // The follow is done: a failed count read keeps the earlier count.
          try
          {
            instance.readAccountNbFollowers();
          }
          catch (TwitterException ex) {}
          ret = TWITTER_ACTION_FOLLOW_OK;
        }
        catch (TwitterException ex)
        {
          ret = TWITTER_ACTION_FOLLOW_KO;
        }
        catch (IllegalStateException ex)
        {
          ret = TWITTER_ACTION_FOLLOW_KO;
        }
      }
      return ret;
    }
    
    protected void onPostExecute(Integer result)
    {
      // The Integer is unboxed; -1 matches no case.
      switch (result)
      {
      case TWITTER_ACTION_CHECK_OK:
        instance.checkListener.twitterCheckIsFollowing(instance.nbFriendFollowers);
        break;
      case TWITTER_ACTION_CHECK_KO:
        instance.checkListener.twitterCheckIsNotFollowing(instance.nbFriendFollowers);
        break;
      case TWITTER_ACTION_FOLLOW_OK:
        instance.followListener.twitterFollowSucceeded(instance.nbFriendFollowers);
        break;
      case TWITTER_ACTION_FOLLOW_KO:
        instance.followListener.twitterFollowFailed(instance.nbFriendFollowers);
      }
    }
  }
  
  /**
   * Carries every login, read and publishing step; onPostExecute either chains the next step or
   * notifies a listener.
   */
  static class TwitterSessionTask
    extends AsyncTask<String, Integer, Integer>
  {
    protected Integer doInBackground(String... params)
    {
      Integer ret = -1;
      if (params[0].equals(TWITTER_INIT_ACTION)) {
        try
        {
          instance.initTwitter();
          ret = TWITTER_ACTION_INIT_OK;
        }
        catch (IllegalStateException ex)
        {
          ret = TWITTER_ACTION_INIT_KO;
        }
      } else if (params[0].equals(TWITTER_PUBLISH_ACTION))
      {
        // Decided once, before idOfStatus is cleared, so the result code still tells a reply from
        // a tweet.
        boolean isReply = (instance.idOfStatus != null) && (instance.idOfStatus != -1L);
        try
        {
          StatusUpdate tweetStatus = new StatusUpdate(instance.tweet);
          if (isReply)
          {
            tweetStatus.setInReplyToStatusId(instance.idOfStatus);
            // Cleared before sending, so a failed reply is not retried as a reply.
            instance.idOfStatus = -1L;
          }
          instance.twitter.updateStatus(tweetStatus);
          // The tweet text is cleared only after a successful send.
          instance.tweet = "";
          if (isReply) {
            ret = TWITTER_ACTION_REPLY_OK;
          } else {
            ret = TWITTER_ACTION_PUBLISH_OK;
          }
        }
        catch (TwitterException ex)
        {
          // Error code 187 maps to PUBLISH_KO_TWICE and -1 maps to PUBLISH_KO_AUTH. Every reply
          // failure maps to REPLY_KO.
          if (ex.getErrorCode() == 187) {
            ret = isReply ? TWITTER_ACTION_REPLY_KO : TWITTER_ACTION_PUBLISH_KO_TWICE;
          } else if (ex.getErrorCode() == -1) {
            ret = isReply ? TWITTER_ACTION_REPLY_KO : TWITTER_ACTION_PUBLISH_KO_AUTH;
          } else {
            ret = isReply ? TWITTER_ACTION_REPLY_KO : TWITTER_ACTION_PUBLISH_KO;
          }
        }
      }
      else if (params[0].equals(TWITTER_READ_ACTION)) {
        try
        {
          instance.readTwitterInfos();
          ret = TWITTER_ACTION_READ_OK;
        }
        catch (TwitterException ex)
        {
          ret = TWITTER_ACTION_READ_KO;
        }
      } else if (params[0].equals(TWITTER_RETWEET_ACTION)) {
        try
        {
          instance.twitter.retweetStatus(instance.idOfStatus);
          // Cleared only on success; after a failure the id stays for a retry.
          instance.idOfStatus = -1L;
          ret = TWITTER_ACTION_RETWEET_OK;
        }
        catch (TwitterException ex)
        {
          // Retweet failures use the shared publish codes for these two error codes, so the
          // callback sees PUBLISH_KO_TWICE or PUBLISH_KO_AUTH rather than RETWEET_KO.
          if (ex.getErrorCode() == 187) {
            ret = TWITTER_ACTION_PUBLISH_KO_TWICE;
          } else if (ex.getErrorCode() == -1) {
            ret = TWITTER_ACTION_PUBLISH_KO_AUTH;
          } else {
            ret = TWITTER_ACTION_RETWEET_KO;
          }
        }
      } else if (params[0].equals(TWITTER_AUTH_URL_ACTION))
      {
        // Builds a new consumer and provider on each call, replacing any earlier request token.
        instance.getTwitterLoginUrl();
        if (instance.authUrl != null) {
          ret = TWITTER_ACTION_AUTH_URL_OK;
        } else {
          ret = TWITTER_ACTION_AUTH_URL_KO;
        }
      }
      else if (params[0].equals(TWITTER_ACCESS_TOKEN_ACTION))
      {
        // A failed token exchange gives ACCESS_TOKEN_KO and closes the session instead of building it.
        ret = instance.getAccessToken() ? TWITTER_ACTION_ACCESS_TOKEN_OK : TWITTER_ACTION_ACCESS_TOKEN_KO;
      }
      return ret;
    }
    
    protected void onPostExecute(Integer result)
    {
      // Runs on the UI thread, so listeners are called there.
      switch (result)
      {
      case TWITTER_ACTION_INIT_OK:
        // Init chains into reading the account. Both READ_OK and READ_KO open the session, so a
        // failed friends read still opens it, possibly with partial data.
        new TwitterSessionTask().execute(TWITTER_READ_ACTION);
        break;
      case TWITTER_ACTION_PUBLISH_OK:
        instance.callback.tweetSucceeded(TWITTER_ACTION_PUBLISH_OK);
        break;
      case TWITTER_ACTION_PUBLISH_KO:
        instance.callback.tweetFailed(TWITTER_ACTION_PUBLISH_KO);
        break;
      case TWITTER_ACTION_RETWEET_OK:
        instance.callback.tweetSucceeded(TWITTER_ACTION_RETWEET_OK);
        break;
      case TWITTER_ACTION_RETWEET_KO:
        instance.callback.tweetFailed(TWITTER_ACTION_RETWEET_KO);
        break;
      case TWITTER_ACTION_PUBLISH_KO_TWICE:
        instance.callback.tweetFailed(TWITTER_ACTION_PUBLISH_KO_TWICE);
        break;
      case TWITTER_ACTION_PUBLISH_KO_AUTH:
        instance.callback.tweetFailed(TWITTER_ACTION_PUBLISH_KO_AUTH);
        break;
      case TWITTER_ACTION_REPLY_OK:
        instance.callback.tweetSucceeded(TWITTER_ACTION_REPLY_OK);
        break;
      case TWITTER_ACTION_REPLY_KO:
        instance.callback.tweetFailed(TWITTER_ACTION_REPLY_KO);
        break;
      // Init, authorization URL and token exchange failures all report a closed session; stored
      // tokens are left as they are.
      case TWITTER_ACTION_INIT_KO:
      case TWITTER_ACTION_AUTH_URL_KO:
      case TWITTER_ACTION_ACCESS_TOKEN_KO:
        instance.sessionListener.twitterSessionClosed();
        break;
      case TWITTER_ACTION_READ_OK:
      case TWITTER_ACTION_READ_KO:
        instance.sessionListener.twitterSessionOpened();
        break;
      case TWITTER_ACTION_AUTH_URL_OK:
        instance.sessionListener.needLoginAuthUrl(instance.authUrl);
        break;
      case TWITTER_ACTION_ACCESS_TOKEN_OK:
        // A successful token exchange leads into the same init and read chain as a login with
        // stored tokens.
        instance.build();
      }
    }
  }
  
  final void build()
  {
    // Starts the chain: init, then read, then twitterSessionOpened.
    new TwitterSessionTask().execute(TWITTER_INIT_ACTION);
  }
}
