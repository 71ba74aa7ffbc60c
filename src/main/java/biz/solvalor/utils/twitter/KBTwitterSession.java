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

/**
 * Static singleton session. login must run first, because every other static entry point
 * dereferences instance. Network work runs in AsyncTasks, which return action codes that
 * onPostExecute routes to listeners.
 */
public class KBTwitterSession
{
  public static final String PREFS_TWITTER_TOKEN = "twitterToken";
  public static final String PREFS_TWITTER_TOKEN_SECRET = "twitterTokenSecret";
  /**
   * These values match the integer literals in the tasks' switch statements, so change both
   * together.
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
   * The tasks compare against string literals, not these constants, so keep them in step.
   */
  private static final String TWITTER_ACCESSS_TOKEN_ACTION = "accessToken";
  private static final String TWITTER_AUTH_URL_ACTION = "authUrl";
  private static final String TWITTER_CHECK_ACTION = "check";
  private static final String TWITTER_FOLLOW_ACTION = "follow";
  private static final String TWITTER_INIT_ACTION = "init";
  private static final String TWITTER_PUBLISH_ACTION = "publish";
  private static final String TWITTER_READ_ACTION = "read";
  private static final String TWITTER_RETWEET_ACTION = "retweet";
  static KBTwitterSession instance;
  String authUrl;
  KBTwitterCallback callback;
  private Context context;
  KBTwitterCheckFollowListener checkListener;
  KBTwitterFollowListener followListener;
  String friendId;
  /**
   * Null or -1 means the next tweet is not a reply.
   */
  Long idOfStatus;
  int nbFriendFollowers;
  private String oauthVerifier;
  private String twitterId = "";
  private JSONArray twitterFriends = new JSONArray();
  KBTwitterSessionListener sessionListener;
  String tweet;
  Twitter twitter;
  private CommonsHttpOAuthConsumer twitterConsumer;
  private DefaultOAuthProvider twitterProvider;
  
  private KBTwitterSession(Context context)
  {
    this.context = context;
  }
  
  /**
   * Check and follow share friendId and the listeners on the instance, so only one should be in
   * flight at a time.
   */
  public static void checkFollowing(String friendId, KBTwitterCheckFollowListener checkListener)
  {
    instance.checkListener = checkListener;
    instance.friendId = friendId;
    new TwitterFollowTask().execute(new String[] { "check" });
  }
  
  public static void doFollowing(String friendId, KBTwitterFollowListener followListener)
  {
    instance.followListener = followListener;
    instance.friendId = friendId;
    new TwitterFollowTask().execute(new String[] { "follow" });
  }
  
  // On failure the stored token is left unchanged and false is returned.
  final boolean getAccessToken()
  {
    try
    {
      // Exchanges the request token and verifier for an access token. The token is stored under
      // the keys read by initTwitter and isRegisteredWithTwitter.
      this.twitterProvider.retrieveAccessToken(this.twitterConsumer, this.oauthVerifier);
      KBTools.writeProperty(this.context, "twitterToken", this.twitterConsumer.getToken());
      KBTools.writeProperty(this.context, "twitterTokenSecret", this.twitterConsumer.getTokenSecret());
      return true;
    }
    catch (OAuthMessageSignerException e) {}
    catch (OAuthNotAuthorizedException e) {}
    catch (OAuthExpectationFailedException e) {}
    catch (OAuthCommunicationException e) {}
    return false;
  }
  
  /**
   * Returns the live array, or an empty one when no session exists.
   */
  public static JSONArray getTwitterFriends()
  {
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
    this.authUrl = null;
    // A new consumer and provider are made on every call. getAccessToken must use the same pair
    // that fetched the request token, so the auth URL and the access token must come from the same
    // instance.
    this.twitterConsumer = new CommonsHttpOAuthConsumer(this.context.getString(R.string.twitter_consumer_key), this.context.getString(R.string.twitter_consumer_secret));
    this.twitterProvider = new DefaultOAuthProvider(this.context.getString(R.string.twitter_url_request_token), this.context.getString(R.string.twitter_url_access_token), this.context.getString(R.string.twitter_url_authorize));
    try
    {
      // The callback URL must match the one KBTwitterWebViewClient watches for.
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
    String token = KBTools.readProperty(this.context, "twitterToken");
    String tokenSecret = KBTools.readProperty(this.context, "twitterTokenSecret");
    ConfigurationBuilder cb = new ConfigurationBuilder();
    cb.setDebugEnabled(true).setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret).setOAuthAccessToken(token).setOAuthAccessTokenSecret(tokenSecret).setUseSSL(true);
    TwitterFactory tf = new TwitterFactory(cb.build());
    this.twitter = tf.getInstance();
  }
  
  /**
   * Registered only when both the token and the secret are non-null.
   */
  public static boolean isRegisteredWithTwitter(Context context)
  {
    String twitterToken = KBTools.readProperty(context, "twitterToken");
    String twitterTokenSecret = KBTools.readProperty(context, "twitterTokenSecret");
    if ((twitterToken != null) && (twitterTokenSecret != null)) {
      return true;
    }
    return false;
  }
  
  public static void login(Context context, KBTwitterSessionListener listener)
  {
    // Each login replaces the singleton, so tasks still running will read the new instance.
    instance = new KBTwitterSession(context);
    instance.sessionListener = listener;
    // A stored token skips the browser step. Otherwise the auth URL is fetched and handed to
    // needLoginAuthUrl.
    if (isRegisteredWithTwitter(context)) {
      instance.build();
    } else {
      new TwitterSessionTask().execute(new String[] { "authUrl" });
    }
  }
  
  public static void publishRetweet(Long id, KBTwitterCallback callback)
  {
    instance.idOfStatus = id;
    instance.callback = callback;
    new TwitterSessionTask().execute(new String[] { "retweet" });
  }
  
  public static void publishTweet(String tweet, Long id, KBTwitterCallback callback)
  {
    // id must be non-null. A -1 id leaves idOfStatus as it is; publish resets it to -1 after each
    // reply attempt.
    if (id.longValue() != -1L) {
      instance.idOfStatus = id;
    }
    instance.tweet = tweet;
    instance.callback = callback;
    new TwitterSessionTask().execute(new String[] { "publish" });
  }
  
  /**
   * If twitter or the returned user is null, nbFriendFollowers keeps its earlier value.
   */
  final void readAccountNbFollowers()
    throws TwitterException
  {
    try
    {
      User user = this.twitter.showUser(Long.parseLong(this.friendId));
      this.nbFriendFollowers = user.getFollowersCount();
    }
    catch (NullPointerException localNullPointerException) {}
  }
  
  final void readTwitterInfos()
    throws TwitterException
  {
    // Stored as a decimal string, e.g. 12345 becomes "12345".
    this.twitterId = ("" + this.twitter.getId());
    // Cursor -1 requests the first page, and getNextCursor is followed until hasNext is false. IDs
    // are appended without clearing, so a second read on the same instance adds them again.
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
  
  /**
   * Requires an instance from login.
   */
  public static void removeTwitterInfos()
  {
    KBTools.removeProperty(instance.context, "twitterToken");
    KBTools.removeProperty(instance.context, "twitterTokenSecret");
    instance.sessionListener.twitterSessionClosed();
  }
  
  public static void saveTwitterInfosAndLogin(String oauthVerifier)
  {
    instance.oauthVerifier = oauthVerifier;
    new TwitterSessionTask().execute(new String[] { "accessToken" });
  }
  
  public static abstract interface KBTwitterCallback
  {
    public abstract void tweetFailed(int paramInt);
    
    public abstract void tweetSucceeded(int paramInt);
  }
  
  public static abstract interface KBTwitterCheckFollowListener
  {
    public abstract void twitterCheckIsFollowing(int paramInt);
    
    public abstract void twitterCheckIsNotFollowing(int paramInt);
  }
  
  public static abstract interface KBTwitterFollowListener
  {
    public abstract void twitterFollowFailed(int paramInt);
    
    public abstract void twitterFollowSucceeded(int paramInt);
  }
  
  public static abstract interface KBTwitterSessionListener
  {
    public abstract void needLoginAuthUrl(String paramString);
    
    public abstract void twitterSessionClosed();
    
    public abstract void twitterSessionOpened();
  }
  
  static class TwitterFollowTask
    extends AsyncTask<String, Integer, Integer>
  {
    protected Integer doInBackground(String... params)
    {
      // -1 matches no onPostExecute case, so an unknown action produces no callback.
      Integer ret = Integer.valueOf(-1);
      if (params[0].equals("check")) {
        try
        {
          // The count is read first so both the following and not-following callbacks receive it.
          KBTwitterSession.instance.readAccountNbFollowers();
          ResponseList<Friendship> friendships = KBTwitterSession.instance.twitter.lookupFriendships(new long[] { Long.parseLong(KBTwitterSession.instance.friendId) });
          // Only one id is looked up, so get(0) is its friendship.
          if (((Friendship)friendships.get(0)).isFollowing()) {
            ret = Integer.valueOf(5);
          } else {
            ret = Integer.valueOf(6);
          }
        }
        catch (NumberFormatException ex)
        {
          ret = Integer.valueOf(6);
        }
        catch (TwitterException ex)
        {
          ret = Integer.valueOf(6);
        }
        catch (NullPointerException ex)
        {
          ret = Integer.valueOf(6);
        }
      } else if (params[0].equals("follow")) {
        try
        {
          KBTwitterSession.instance.twitter.createFriendship(Long.parseLong(KBTwitterSession.instance.friendId), true);
          // The follow is done: a failed count read keeps the earlier count.
          try
          {
            KBTwitterSession.instance.readAccountNbFollowers();
          }
          catch (TwitterException ex) {}
          ret = Integer.valueOf(7);
        }
        catch (TwitterException ex)
        {
          ret = Integer.valueOf(8);
        }
        catch (IllegalStateException ex)
        {
          ret = Integer.valueOf(8);
        }
      }
      return ret;
    }
    
    protected void onPostExecute(Integer result)
    {
      switch (result.intValue())
      {
      case 5: 
        KBTwitterSession.instance.checkListener.twitterCheckIsFollowing(KBTwitterSession.instance.nbFriendFollowers);
        break;
      case 6: 
        KBTwitterSession.instance.checkListener.twitterCheckIsNotFollowing(KBTwitterSession.instance.nbFriendFollowers);
        break;
      case 7: 
        KBTwitterSession.instance.followListener.twitterFollowSucceeded(KBTwitterSession.instance.nbFriendFollowers);
        break;
      case 8: 
        KBTwitterSession.instance.followListener.twitterFollowFailed(KBTwitterSession.instance.nbFriendFollowers);
      }
    }
  }
  
  static class TwitterSessionTask
    extends AsyncTask<String, Integer, Integer>
  {
    protected Integer doInBackground(String... params)
    {
      Integer ret = Integer.valueOf(-1);
      if (params[0].equals("init")) {
        try
        {
          KBTwitterSession.instance.initTwitter();
          ret = Integer.valueOf(1);
        }
        catch (IllegalStateException ex)
        {
          ret = Integer.valueOf(2);
        }
      } else if (params[0].equals("publish"))
      {
        // Computed before the try so the catch can choose reply codes.
        boolean isReply = (KBTwitterSession.instance.idOfStatus != null) && (KBTwitterSession.instance.idOfStatus.longValue() != -1L);
        try
        {
          StatusUpdate tweetStatus = new StatusUpdate(KBTwitterSession.instance.tweet);
          if (isReply)
          {
            tweetStatus.setInReplyToStatusId(KBTwitterSession.instance.idOfStatus.longValue());
            // Cleared before sending, so a failed reply also drops its target.
            KBTwitterSession.instance.idOfStatus = Long.valueOf(-1L);
          }
          KBTwitterSession.instance.twitter.updateStatus(tweetStatus);
          KBTwitterSession.instance.tweet = "";
          if (isReply) {
            ret = Integer.valueOf(18);
          } else {
            ret = Integer.valueOf(3);
          }
        }
        catch (TwitterException ex)
        {
          // Error code 187 maps to 16 (PUBLISH_KO_TWICE) and -1 maps to 17 (PUBLISH_KO_AUTH).
          // Every reply failure maps to 19.
          if (ex.getErrorCode() == 187) {
            ret = isReply ? Integer.valueOf(19) : Integer.valueOf(16);
          } else if (ex.getErrorCode() == -1) {
            ret = isReply ? Integer.valueOf(19) : Integer.valueOf(17);
          } else {
            ret = isReply ? Integer.valueOf(19) : Integer.valueOf(4);
          }
        }
      }
      else if (params[0].equals("read")) {
        try
        {
          KBTwitterSession.instance.readTwitterInfos();
          ret = Integer.valueOf(9);
        }
        catch (TwitterException ex)
        {
          ret = Integer.valueOf(10);
        }
      } else if (params[0].equals("retweet")) {
        try
        {
          KBTwitterSession.instance.twitter.retweetStatus(KBTwitterSession.instance.idOfStatus.longValue());
          // The retweet target is cleared only on success.
          KBTwitterSession.instance.idOfStatus = Long.valueOf(-1L);
          ret = Integer.valueOf(14);
        }
        catch (TwitterException ex)
        {
          if (ex.getErrorCode() == 187) {
            ret = Integer.valueOf(16);
          } else if (ex.getErrorCode() == -1) {
            ret = Integer.valueOf(17);
          } else {
            ret = Integer.valueOf(15);
          }
        }
      } else if (params[0].equals("authUrl"))
      {
        KBTwitterSession.instance.getTwitterLoginUrl();
        if (KBTwitterSession.instance.authUrl != null) {
          ret = Integer.valueOf(11);
        } else {
          ret = Integer.valueOf(12);
        }
      }
      else if (params[0].equals("accessToken"))
      {
        // A failed token exchange gives 20 and closes the session instead of building it.
        ret = KBTwitterSession.instance.getAccessToken() ? Integer.valueOf(13) : Integer.valueOf(20);
      }
      return ret;
    }
    
    protected void onPostExecute(Integer result)
    {
      switch (result.intValue())
      {
      case 1: 
        // Init chains into reading the account. Both 9 and 10 open the session, so a failed
        // friends read still opens it, possibly with partial data.
        new TwitterSessionTask().execute(new String[] { "read" });
        break;
      case 3: 
        KBTwitterSession.instance.callback.tweetSucceeded(3);
        break;
      case 4: 
        KBTwitterSession.instance.callback.tweetFailed(4);
        break;
      case 14: 
        KBTwitterSession.instance.callback.tweetSucceeded(14);
        break;
      case 15: 
        KBTwitterSession.instance.callback.tweetFailed(15);
        break;
      case 16: 
        KBTwitterSession.instance.callback.tweetFailed(16);
        break;
      case 17: 
        KBTwitterSession.instance.callback.tweetFailed(17);
        break;
      case 18: 
        KBTwitterSession.instance.callback.tweetSucceeded(18);
        break;
      case 19: 
        KBTwitterSession.instance.callback.tweetFailed(19);
        break;
      case 2: 
      case 12: 
      case 20: 
        KBTwitterSession.instance.sessionListener.twitterSessionClosed();
        break;
      case 9: 
      case 10: 
        KBTwitterSession.instance.sessionListener.twitterSessionOpened();
        break;
      case 11: 
        KBTwitterSession.instance.sessionListener.needLoginAuthUrl(KBTwitterSession.instance.authUrl);
        break;
      case 13: 
        KBTwitterSession.instance.build();
      }
    }
  }
  
  /**
   * Starts the init-then-read chain that ends in twitterSessionOpened.
   */
  final void build()
  {
    new TwitterSessionTask().execute(new String[] { "init" });
  }
}
