/*
 * Shows the Facebook login page. It inflates facebook_connect_page and binds its LoginButton to
 * this fragment, asking only for the "user_likes" read permission. The fragment keeps no state of
 * its own, and its refresh and async result hooks do nothing.
 */
package com.dratenix.social.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.widget.LoginButton;
import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;

import java.util.Arrays;

import org.json.JSONObject;

import com.androidquery.AQuery;

public class FacebookConnectFragment extends DratenixAbstractFragment {

	public FacebookConnectFragment() {
		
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View rootView = inflater.inflate(R.layout.facebook_connect_page, container, false);
		aq = new AQuery(getActivity(),rootView);
		
		LoginButton button = (LoginButton) aq.id(R.id.facebookAuthButton).getView();
		// Attaching the button to this fragment makes the login result arrive in the fragment's
		// onActivityResult rather than the activity's.
		button.setFragment(this);
		// Only a read permission is asked for here; CommentFragment requests publish permissions
		// later, after a post is refused with 403.
		button.setReadPermissions(Arrays.asList("user_likes"));
        
		 
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void refreshContent() {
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
}
