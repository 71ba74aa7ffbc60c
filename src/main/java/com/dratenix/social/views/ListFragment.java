/*
 * Shows the list of program thumbnails fetched from the server, with Twitter follow and Facebook
 * like buttons and their counts. onStart picks where to begin: with no stored uid it calls getUid;
 * a reply from the uid URL stores the uid and calls getChannelInfos; a reply from the channel-info
 * URL calls getPrograms; and the programs reply fills listPrograms, binds the adapter, gives both
 * buttons their account ids and starts their checks. Button events reach the display methods
 * through the listeners set in onCreateView, and those methods toggle the progress bars and write
 * the counts. Tapping a row opens that program's timeline.
 */
package com.dratenix.social.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import biz.solvalor.utils.KBTools;
import biz.solvalor.utils.components.KBAbstractSocialButton.KBSocialButtonListener;
import biz.solvalor.utils.twitter.KBTwitterSession;

import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Program;
import com.dratenix.utils.DratenixTools.DratenixGlobal;
import com.dratenix.utils.components.DratenixFacebookLikeButton;
import com.dratenix.utils.components.DratenixTwitterFollowButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.callback.ImageOptions;
import com.androidquery.AQuery;

/**
 * Screen listing the programs, with Twitter follow and Facebook like counters. waitingAction holds
 * a social action that is waiting for a login: a Twitter follow or a Facebook like. Each is
 * replayed once the matching session opens, then reset to WAITING_ACTION_NONE.
 */
public class ListFragment extends DratenixAbstractFragment
{
	/**
	 * Like button, bound in onCreateView; it gets its social id only once the programs reply has
	 * been parsed.
	 */
	DratenixFacebookLikeButton flb;
	DratenixTwitterFollowButton tfb;
	
	/**
	 * Starts empty and is replaced whole by each programs reply; onStart treats a size of 0 as
	 * "not loaded yet" and fetches again.
	 */
	List<Program> listPrograms = new ArrayList<Program>(0);
	
	/**
	 * Met à jour la liste des programmes qui seront affichés
	 * dans la liste
	 */
	private void setProgramListAdapter()
	{
		// The adapter keeps no copy and reads listPrograms on every call, so it always sees
		// whichever list the field holds at that moment.
		aq.id(R.id.programsList).adapter(new BaseAdapter()
		{	
			@Override
			public int getCount()
			{
				return getNumberOfProgramsInList();
			}

			@Override
			public Object getItem(int position)
			{
				return getProgramAtIndexInList(position);
			}

			@Override
			public long getItemId(int position)
			{
				// Item ids are just row positions, so they are not stable across a new list.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return buildProgramRow(position, convertView);
			}
		});
		
		// Indexes the same listPrograms the adapter reads, so a tapped position matches the row
		// that was drawn.
		aq.id(R.id.programsList).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
			{
				Program program = listPrograms.get(position);
				switchToTimeline(program);
			}
		});
	}
	
	
	/**
	 * Reuses convertView when the list passes one and inflates a row only when it is null; only
	 * the thumbnail is set, from a URL picked for the device's screen density.
	 */
	protected View buildProgramRow(int position, View v)
	{
		if (v==null)
			v = getActivity().getLayoutInflater().inflate(R.layout.best_show_row, null);
		
		AQuery q = new AQuery(v);
		
		String programImageUrl = DratenixGlobal.getProgramThumbUrlAccordingToScreenDensity(listPrograms.get(position), KBTools.getScreenDensityInDpi(getActivity()));
		
		ImageOptions imageOptions = DratenixGlobal.getImageLoadingOptions(q, programImageUrl, -1, Float.MAX_VALUE, false);
		// Clears the preset set by getImageLoadingOptions.
		imageOptions.preset = null;
		
		q.id(R.id.bestShowImage).image(programImageUrl, imageOptions);
		
		return v;
	}
	
	
	/*********************************************
	 *                  TWITTER
	 *********************************************/
	protected void displayTwitterCheckResult(boolean isFollowing, int followerCount)
	{
		aq.id(R.id.twitterFollowProgressBar).gone();
		
		if (followerCount>0)
		{
			String formattedNumberOfFollowers = NumberFormat.getInstance(Locale.FRENCH).format(followerCount);
			aq.id(R.id.twitterFollowButtonValue).text(formattedNumberOfFollowers);
		}
	}
	
	protected void startTwitterCheck()
	{
		aq.id(R.id.twitterFollowProgressBar).visible();
	}
	
	
	/**
	 * waitingAction is cleared first; if a login is needed it is set again to a follow and the
	 * spinner is shown again, and twitterSessionIsOpened replays the follow once the login
	 * succeeds.
	 */
	protected void displayTwitterFollowResult(boolean isFollowing, int followerCount, boolean needToLogin)
	{
		waitingAction = WAITING_ACTION_NONE;
		
		aq.id(R.id.twitterFollowProgressBar).gone();
		
		if (followerCount>0)
		{
			String formattedNumberOfFollowers = NumberFormat.getInstance(Locale.FRENCH).format(followerCount);
			aq.id(R.id.twitterFollowButtonValue).text(formattedNumberOfFollowers);
		}
		
		if (needToLogin)
		{
			aq.id(R.id.twitterFollowProgressBar).visible();
			
			waitingAction = WAITING_ACTION_TWITTER_FOLLOW;
			KBTwitterSession.login(getActivity(), twitterSessionListener);
		}
	}
	
	
	protected void startTwitterFollow()
	{
		aq.id(R.id.twitterFollowProgressBar).visible();
	}
	
	
	/**
	 * Also called directly by the programs reply when no Twitter user is registered, so the follow
	 * button starts unchecked.
	 */
	@Override
	protected void twitterSessionIsClosed()
	{
		super.twitterSessionIsClosed();
		
		aq.id(R.id.twitterFollowProgressBar).gone();
		tfb.setChecked(false);
	}
	
	
	@Override
	protected void twitterSessionIsOpened()
	{
		super.twitterSessionIsOpened();
		
		// A pending follow is replayed once and cleared; otherwise the new session only refreshes
		// the follow state and count.
		if (waitingAction==WAITING_ACTION_TWITTER_FOLLOW)
		{
			waitingAction = WAITING_ACTION_NONE;
			tfb.doSocialAction();
		}
		else
			tfb.checkSocialAction();
	}
	
	
	
	
	/*********************************************
	 *         		  FACEBOOK LIKE
	 *********************************************/
	protected void displayFacebookCheckResult(boolean isFollowing, int numberOfLikes)
	{
		aq.id(R.id.facebookLikeProgressBar).gone();
		
		if (numberOfLikes>0)
		{
			String formattedNumberOfLikes = NumberFormat.getInstance(Locale.FRENCH).format(numberOfLikes);
			aq.id(R.id.facebookLikeButtonValue).text(formattedNumberOfLikes);
		}
		
		// A check that ends while a like is waiting and the page is not liked yet goes on to the
		// like, keeping the spinner visible for it.
		if (waitingAction==WAITING_ACTION_FACEBOOK_LIKE && !isFollowing)
		{
			aq.id(R.id.facebookLikeProgressBar).visible();
			waitingAction = WAITING_ACTION_NONE;
			flb.doSocialAction();
		}
	}
	
	
	protected void startFacebookCheck()
	{
		aq.id(R.id.facebookLikeProgressBar).visible();
	}
	
	
	/**
	 * When a login is needed, the like is stored as waiting and the Facebook connect screen is
	 * opened, while the spinner stays visible; facebookSessionOpened then closes that screen and
	 * replays the like.
	 */
	protected void displayFacebookLikeResult(boolean isFollowing, int numberOfLikes, boolean needToLogin)
	{
		if (needToLogin)
		{
			waitingAction = WAITING_ACTION_FACEBOOK_LIKE;
			
			SocialActivity a = (SocialActivity)getActivity();
			a.switchToFacebookConnect();
		}
		else
		{
			waitingAction = WAITING_ACTION_NONE;
			aq.id(R.id.facebookLikeProgressBar).gone();
			
			if (numberOfLikes>0)
			{
				String formattedNumberOfLikes = NumberFormat.getInstance(Locale.FRENCH).format(numberOfLikes);
				aq.id(R.id.facebookLikeButtonValue).text(formattedNumberOfLikes);
			}
		}
	}
	
	
	protected void startFacebookLike()
	{
		aq.id(R.id.facebookLikeProgressBar).visible();
	}
	
	
	@Override
	protected void facebookSessionClosed()
	{
		super.facebookSessionClosed();
		
		flb.setChecked(false);
	}
	
	
	@Override
	protected void facebookSessionOpened()
	{
		super.facebookSessionOpened();
		
		// Same replay pattern as Twitter, but the connect screen opened for the login must also be
		// closed before the like runs.
		if (waitingAction==WAITING_ACTION_FACEBOOK_LIKE)
		{
			waitingAction = WAITING_ACTION_NONE;
			SocialActivity a = (SocialActivity)getActivity();
			a.closeFacebookConnect();
			
			flb.doSocialAction();
		}
		else
			flb.checkSocialAction();
	}
	
	
	
	
	
	/*********************************************
	 *         		  PROGRAMS
	 *********************************************/
	protected int getNumberOfProgramsInList()
	{
		return listPrograms.size();
	}
	
	protected Program getProgramAtIndexInList(int index)
	{
		return listPrograms.get(index);
	}
	
	
	/**
	 * The URL comes from a string resource, so parseAsyncSuccess can recognise the reply by
	 * comparing against the same resource; any exception here is caught and dropped, leaving the
	 * list unchanged.
	 */
	protected void getPrograms()
	{
		try
		{
			String urlString  = getString(R.string.programs);
			
			doAsync(urlString, true);
		}
		catch (Exception e) {}
		
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{

		}
	}
	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// aq is rebuilt for each new view, so every later aq lookup targets this inflated layout.
		View v = inflater.inflate(R.layout.list_fragment, container, false);
		aq = new AQuery(getActivity(), v);
		
		// AQuery calls these handlers by method name, with the clicked View as argument, so
		// renaming openSharePublicationMenu or switchToGrid breaks the buttons without any compile
		// error.
		aq.id(R.id.share_btn).visible().clicked(this, "openSharePublicationMenu");
		aq.id(R.id.grid_btn).visible().clicked(this, "switchToGrid");
		
		// Init Twitter
		tfb = (DratenixTwitterFollowButton)aq.id(R.id.twitterFollowButton).getView();
		tfb.setListener(new KBSocialButtonListener()
		{
			@Override
			public void checkIsStarted()
			{
				startTwitterCheck();
			}
			
			@Override
			public void checkIsCompleted(boolean isFollowing, int followerCount)
			{
				displayTwitterCheckResult(isFollowing, followerCount);
			}
			
			@Override
			public void actionIsStarted()
			{
				startTwitterFollow();
			}
			
			@Override
			public void actionIsCompleted(boolean isFollowing, int followerCount, boolean needToLogin)
			{
				displayTwitterFollowResult(isFollowing, followerCount, needToLogin);
			}
		});
		
		// Init Facebook
		flb = (DratenixFacebookLikeButton)aq.id(R.id.likeButton).getView();
		flb.setListener(new KBSocialButtonListener()
		{
			@Override
			public void checkIsStarted()
			{
				startFacebookCheck();
			}
			
			@Override
			public void checkIsCompleted(boolean isFollowing, int numberOfLikes)
			{
				displayFacebookCheckResult(isFollowing, numberOfLikes);
			}
			
			@Override
			public void actionIsStarted()
			{
				startFacebookLike();
			}
			
			@Override
			public void actionIsCompleted(boolean isFollowing, int numberOfLikes, boolean needToLogin)
			{
				displayFacebookLikeResult(isFollowing, numberOfLikes, needToLogin);
			}
		});
		
		
		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onStart()
	{
		super.onStart();
		
		// Three starts: no uid runs the full uid, channel info and programs chain; a uid with an
		// empty list fetches programs only; coming back with programs already loaded just rebinds
		// the adapter without a request.
		String uidStr = KBTools.readProperty(getActivity(), "uid");
		if (uidStr==null)
			getUid();
		else if (listPrograms.size()==0)
			getPrograms();
		else
			setProgramListAdapter();
		
		
	}
	
	
	public void openSharePublicationMenu(View v)
	{
		SocialActivity a = (SocialActivity)getActivity();
		a.switchToCommentView();
	}


	@Override
	public void refreshContent()
	{
		// Re-runs both checks so the follow and like states and counts are fetched again.
		tfb.checkSocialAction();
		flb.checkSocialAction();
	}


	@Override
	public int onBackPressed()
	{
		return DratenixAbstractActivity.BACK_NOT_CONSUMED_DEFAULT;
	}


	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
	{
		super.onInflate(activity, attrs, savedInstanceState);
		
		
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		
		// Hides a Twitter spinner that may still be showing from before the screen was left, for
		// example during a login.
		aq.id(R.id.twitterFollowProgressBar).gone();
	}


	@Override
	protected void parseAsyncSuccess(int status_code, JSONObject json, String urlString) throws JSONException
	{
		// Replies are told apart only by exact equality between the request URL and each resource
		// string.
		if (urlString.equals(getString(R.string.uid)))
		{
			// Stockage de l'uid en préférences
			String uidStr = json.getString("uid_str");
			KBTools.writeProperty(getActivity(), "uid", uidStr);

			getChannelInfos();
		}
		else if (urlString.equals(getString(R.string.programs)))
		{
			// Timestamp de la date max du guide
			maxGuideDateTimeStamp = json.getLong("maxGuideDate_timestamp");
			// The server sends seconds and the value is kept in milliseconds: 1500 becomes
			// 1500000.
			maxGuideDateTimeStamp *= 1000;
			
			// On enregistre la liste des programmes à afficher dans la 
			// listview
			JSONArray programsJA = json.getJSONArray("shows");
			// Replacing the list and then rebinding the adapter makes the rows reflect the new
			// programs.
			listPrograms  = Program.buildWithJsonArray(programsJA);
			setProgramListAdapter();
			
			// Pour les boutons like et follow 
			String twitterAccount = json.getJSONObject("accounts").getString("twitterAccount");
			tfb.setSocialId(twitterAccount);
			
			// facebookCustomerId is kept in a field as well as given to the like button.
			facebookCustomerId = json.getJSONObject("accounts").getString("facebookAccount");
			flb.setSocialId(facebookCustomerId);
			
			String tweetData = json.getJSONObject("accounts").getString("tweetData");
			// Stored in a static field of SocialActivity, so the default tweet text is shared by
			// every screen that reads it.
			SocialActivity.defaultTwitterMessage = tweetData;
			
			// Une fois que les programmes sont affichés, on vérifie qu'on n'a pas 
			// déjà liké l'appli
			flb.checkSocialAction();
			
			// Lorsqu'il y a un utilisateur loggé sur twitter côté apps, on 
			// l'automatise côté sdk
			if (KBTwitterSession.isRegisteredWithTwitter(getActivity()))
			{
				aq.id(R.id.twitterFollowProgressBar).visible();
				
				KBTwitterSession.login(getActivity(), twitterSessionListener);
			}
			else
				twitterSessionIsClosed();
		}
		else if (urlString.equals(getString(R.string.update_user)))
		{

		}
		else if (urlString.equals(getString(R.string.channel_infos)))
		{
			// The channel-info reply's content is not read here; it only moves the start-up chain
			// on to the programs request.
			getPrograms();
		}
	}


	@Override
	protected void parseAsyncError(int status_code, String urlString)
	{
		// Each known URL gets a short toast that starts with the status code; an error from any
		// other URL is ignored.
		if (urlString.equals(getString(R.string.uid)))
			Toast.makeText(getActivity(), status_code + " | Erreur en créant l'utilisateur", Toast.LENGTH_SHORT).show();
		else if (urlString.equals(getString(R.string.programs)))
			Toast.makeText(getActivity(), status_code + " | Erreur en récupérant les programmes", Toast.LENGTH_SHORT).show();
		else if (urlString.equals(getString(R.string.update_user)))
			Toast.makeText(getActivity(), status_code + " | Erreur en initialisant les données réseau", Toast.LENGTH_SHORT).show();	
		else if (urlString.equals(getString(R.string.channel_infos)))
			Toast.makeText(getActivity(), status_code + " | Erreur en récupérant les informations des chaînes", Toast.LENGTH_SHORT).show();	
	}

}
