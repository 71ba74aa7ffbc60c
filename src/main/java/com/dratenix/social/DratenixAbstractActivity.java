/*
 * Base activity that stacks fragments in one container and routes the back key through the top
 * fragment. The current and previous fragments are static, so every subclass instance shares them.
 * Only one step of history is kept: adding A then B and pressing back leaves A current with no
 * previous fragment. Subclasses call addFragment and backFragment, and onBackPressed chooses
 * between popping and finishing.
 */
package com.dratenix.social;

import android.app.Activity;
import android.os.Bundle;

import com.dratenix.social.views.DratenixAbstractFragment;

import com.androidquery.AQuery;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public abstract class DratenixAbstractActivity extends FragmentActivity
{

	public static final int BACK_CONSUMED = 1;
	public static final int BACK_NOT_CONSUMED = 2;
	public static final int BACK_NOT_CONSUMED_DEFAULT = 3;
	
	static DratenixAbstractFragment	currentFragment		= null;
	static DratenixAbstractFragment	previousFragment	= null;
	AQuery activityHelper;
	
	protected void addFragment(DratenixAbstractFragment fragment, int inAnimation, int outAnimation)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// The same pair also serves as the pop animations, so popping replays them.
		transaction.setCustomAnimations(inAnimation, outAnimation,inAnimation, outAnimation);
		
		previousFragment = currentFragment;
		currentFragment = fragment;
		transaction.add(com.dratenix.social.R.id.fragment_container, currentFragment);
		// Adding to the back stack is what lets backFragment's popBackStack undo this add.
		transaction.addToBackStack(null);
		
		transaction.commit();
	}
	
	protected void backFragment()
	{    
		currentFragment = previousFragment;
		previousFragment = null;
		
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onBackPressed()
	{
		// BACK_NOT_CONSUMED pops one fragment. BACK_NOT_CONSUMED_DEFAULT or no current fragment
		// finishes the activity with RESULT_OK. BACK_CONSUMED does nothing. The fragment's handler
		// runs once per press.
		int backResult = (currentFragment != null) ? currentFragment.onBackPressed() : BACK_NOT_CONSUMED_DEFAULT;
		if (backResult == BACK_NOT_CONSUMED)
			backFragment();
		else if (backResult == BACK_NOT_CONSUMED_DEFAULT)
		{
			setResult(Activity.RESULT_OK);
			super.onBackPressed();
		}			
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState); 
      
      // Created during super.onCreate, so subclasses can use it once that call returns.
      activityHelper = new AQuery(this);
      
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

}
