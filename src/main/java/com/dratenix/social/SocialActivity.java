/*
 * Hosts the social screens. It starts on a list fragment, then each switchTo method pushes one
 * more fragment through the base class with a sideways or vertical slide, and the close methods
 * pop it. Network and bitmap limits are set at creation. The static fragment references and
 * prefilled messages are cleared only when the task's root activity is destroyed, and resuming
 * asks the current fragment to refresh.
 */
package com.dratenix.social;

import android.os.Bundle;

import com.dratenix.social.models.Program;
import com.dratenix.social.views.CommentFragment;
import com.dratenix.social.views.DratenixAbstractFragment;
import com.dratenix.social.views.FacebookConnectFragment;
import com.dratenix.social.views.FacebookPostFragment;
import com.dratenix.social.views.GridFragment;
import com.dratenix.social.views.ListFragment;
import com.dratenix.social.views.ProgramFragment;
import com.dratenix.social.views.TimelineFragment;
import com.dratenix.utils.DratenixTools.DratenixGlobal;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import android.support.v4.app.FragmentTransaction;
import com.androidquery.callback.AjaxCallback;

public class SocialActivity extends DratenixAbstractActivity
{

	public static final int SCREEN_LIST = 1;
	public static final int SCREEN_GRID = 2;
	public static final int SCREEN_TIMELINE = 3;

	static public final String TITLE = "tabHostTitle";
	
	// For pre-filling tweet / fb posts
	public static String defaultTwitterMessage = "";
	/**
	 * Both prefills feed switchToCommentView and are reset to empty when the task root is
	 * destroyed.
	 */
	public static String defaultFacebookMessage = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Set before super.onCreate, so the static AQuery limits are in place before the base
    	// class creates its helper: 8 concurrent network requests, bitmap cache limits of 20
    	// entries, and pixel limits of 160000 (for example 400 x 400) and 2000000.
    	AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(20);
        BitmapAjaxCallback.setPixelLimit(160000);
        BitmapAjaxCallback.setMaxPixelLimit(2000000);
    	
		super.onCreate(savedInstanceState);
        setContentView(com.dratenix.social.R.layout.social_main);
        
        displayList();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Only the task root clears shared state, so finishing another instance leaves the static
        // fragments and prefills to the one that remains.
        if (isTaskRoot())
        {
        	AQUtility.cleanCacheAsync(this);
            
            DratenixAbstractFragment.clearData();
            
            currentFragment = null;
            previousFragment = null;
            
            defaultFacebookMessage = "";
            defaultTwitterMessage = "";
        }
    }
    
    @Override
    protected void onResume()
    {    
		super.onResume();

        // Null after a root destroy; otherwise the top fragment reloads its content whenever the
        // activity resumes.
        if (currentFragment != null)
        {
        	currentFragment.refreshContent();
        }
    }

    public void switchToTimeline(Program currProgram)
    {
    	// The third list is removed from a copy, so the caller's Program keeps all its lists.
    	if (DratenixGlobal.whichSocialConnection(this) == DratenixGlobal.NO_SOCIAL_CONNECTION && currProgram.getLists().size() > 2){
    		// Example: with no social connection and lists [a, b, c, d], the timeline gets [a, b,
    		// d]; with two lists or with a connection, the program passes unchanged.
    		currProgram = currProgram.copy();
    		currProgram.getLists().remove(2);
    	}
    	
    	TimelineFragment tlFragment = new TimelineFragment(currProgram);
		addFragment(tlFragment, com.dratenix.social.R.anim.slide_left_from_right, com.dratenix.social.R.anim.slide_right_from_left);
    }
    
    public void switchToFacebookConnect()
    {
    	// Connect and comment screens slide vertically; the list, grid, timeline, details and post
    	// screens slide sideways.
    	addFragment(new FacebookConnectFragment(), com.dratenix.social.R.anim.slide_up_from_bottom, com.dratenix.social.R.anim.slide_down_from_top);
    }
    
    public void switchToCommentViewForTwitter(String id, long twitterId)
    {
    	addFragment(new CommentFragment(id, twitterId), com.dratenix.social.R.anim.slide_up_from_bottom, com.dratenix.social.R.anim.slide_down_from_top);
    }
    
    public void switchToCommentView()
    {
    	// Passes the two prefills to CommentFragment, facebook first, then twitter.
    	addFragment(new CommentFragment(defaultFacebookMessage, defaultTwitterMessage), com.dratenix.social.R.anim.slide_up_from_bottom, com.dratenix.social.R.anim.slide_down_from_top);
    }
    
    public void switchToCommentView(Program program)
    {
    	addFragment(new CommentFragment(program), com.dratenix.social.R.anim.slide_up_from_bottom, com.dratenix.social.R.anim.slide_down_from_top);
    }
    
    public void switchToCommentViewForFacebook(String id)
    {
    	addFragment(new CommentFragment(id), com.dratenix.social.R.anim.slide_up_from_bottom, com.dratenix.social.R.anim.slide_down_from_top);
    }
    
    public void closeFacebookConnect()
    {
    	// Pops whatever fragment is on top, not only the connect screen, and leaves no previous
    	// fragment recorded.
    	backFragment();
    }
    
    public void closeCommentFragment()
    {
    	backFragment();
    }
    
    public void switchToGrid()
    {
    	addFragment(new GridFragment(), com.dratenix.social.R.anim.slide_left_from_right, com.dratenix.social.R.anim.slide_right_from_left);
    }

	public void switchToProgramDetails(Program currentProgram)
	{
    	addFragment(new ProgramFragment(currentProgram), com.dratenix.social.R.anim.slide_left_from_right, com.dratenix.social.R.anim.slide_right_from_left);
	}
	
	public void switchToFacebookPostInWebview(String postId, int timelineId, String programId)
	{
		addFragment(new FacebookPostFragment(postId, timelineId, programId), com.dratenix.social.R.anim.slide_left_from_right, com.dratenix.social.R.anim.slide_right_from_left);
	}
	
	private void displayList()
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replacing without addToBackStack makes the list the base screen that popBackStack never
		// removes.
		currentFragment = new ListFragment();
		transaction.replace(com.dratenix.social.R.id.fragment_container, currentFragment);
		transaction.commit();
	}
}
