package com.dratenix.social.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;

import org.json.JSONObject;

import com.androidquery.AQuery;

public class FacebookPostFragment extends DratenixAbstractFragment {

	/**
	 * These are the positions and values of the command parts. The client compares against its own
	 * literals, so editing these constants does not change parsing.
	 */
	private static final int CMD_SOURCE = 0;
	private static final int CMD_ID = 1;
	private static final int CMD_METHOD = 2;

	private static final String SOURCE_FACEBOOK = "@facebook";	
	private static final String SOURCE_MEDIA = "@media";
	private static final String SOURCE_PLAYLIST = "@playlist";
	
	private static final String METHOD_FB_LIKE = "like";	
	private static final String METHOD_FB_POST = "comment";
	private static final String METHOD_MD_LINK = "link";
	private static final String METHOD_MD_VIDEO = "video";
	private static final String METHOD_MD_PHOTO = "photo";
	
	
	String postId;
	int timelineId;
	String programId;
	
	public FacebookPostFragment() {
	}

	public FacebookPostFragment(String postId, int timelineId, String programId) {
		this.postId = postId;
		this.timelineId = timelineId;
		this.programId = programId;
		// Kept in the arguments, so the post comes back when the system recreates the screen.
		Bundle arguments = new Bundle();
		arguments.putString("postId", postId);
		arguments.putInt("timelineId", timelineId);
		arguments.putString("programId", programId);
		setArguments(arguments);
	}
	
	/**
	 * Opens the URL outside the app. Nothing opens if no app handles it.
	 */
	final void openWebIntent(String url) {
			
		Uri pageChromeURL = Uri.parse(url); 			
		
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, pageChromeURL));
		} catch (ActivityNotFoundException e) {
		}
		
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			postId = getArguments().getString("postId");
			timelineId = getArguments().getInt("timelineId");
			programId = getArguments().getString("programId");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View rootView = inflater.inflate(R.layout.facebook_post_fragment, container, false);
		aq = new AQuery(getActivity(),rootView);
		
		WebView webView = (WebView) rootView.findViewById(R.id.post_webview);	
		
		// The ids go to the client, which injects them into the page after every load.
		FacebookPostFragment$FacebookPostWebViewClient client = new FacebookPostFragment$FacebookPostWebViewClient(this, postId, timelineId, programId);
		
		webView.setWebViewClient(client);
	
		// loadUrl returns before the page loads, so enabling JavaScript on the next line still
		// applies to this page and to the injected script.
		webView.loadUrl(getString(R.string.base_timeline_url));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		 
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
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
		return DratenixAbstractActivity.BACK_NOT_CONSUMED;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


}
