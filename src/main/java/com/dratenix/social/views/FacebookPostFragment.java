/*
 * Shows one Facebook post in a WebView. The WebView loads the timeline page, and after each page
 * finishes it loads script built from timelineId, programId and postId. The page talks back by
 * navigating to URLs whose last path segment starts with "@". The client stops those loads and
 * dispatches them as source:id:method commands that like a post, open the comment view or open
 * media outside the app. Links on the timeline host stay in the WebView, and all others go to an
 * ACTION_VIEW intent. The three ids also go into the arguments, so onCreate can restore them.
 */
package com.dratenix.social.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;
import com.dratenix.utils.DratenixTools.DratenixTimeline;

import java.net.URLDecoder;

import org.json.JSONObject;

import com.androidquery.AQuery;

public class FacebookPostFragment extends DratenixAbstractFragment {

	/**
	 * These are the positions and values of the command parts that the client parses.
	 */
	private static final int CMD_SOURCE = 0;
	private static final int CMD_ID = 1;
	private static final int CMD_METHOD = 2;

	/**
	 * Sources and methods are compared exactly and case-sensitively; commands with an unknown
	 * source or method do nothing.
	 */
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
			
		// Uri.parse does no validation, so a malformed string is only detected when no activity
		// accepts it.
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
			// Restores the ids from the arguments the constructor stored.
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
		
		// The client receives the ids as they are at this moment; it does not read later changes
		// to the fragment's fields.
		FacebookPostWebViewClient client = new FacebookPostWebViewClient(this, postId, timelineId, programId);
		
		webView.setWebViewClient(client);
	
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

	static class FacebookPostWebViewClient extends WebViewClient {

		String postId;
		int timelineId;
		String programId;

		private FacebookPostFragment parentFragment;

		public FacebookPostWebViewClient(FacebookPostFragment parentFragment, String postId, int timelineId, String programId) {
			this.postId = postId;
			this.timelineId = timelineId;
			this.programId = programId;
			this.parentFragment = parentFragment;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Runs for each page this WebView finishes loading, and loads the string from
			// DratenixTimeline into the same view.
			String timelineJS = DratenixTimeline.buildTimelineJSForFacebookPost(view.getContext(), timelineId, programId, postId);

			view.loadUrl(timelineJS);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Returning true on every path means the WebView never follows a link by itself.
		    	// Timeline-host links are loaded explicitly with loadUrl, and all other links
		    	// leave the app.
		    	if (isTimelineUrl(url)) {
		    		view.loadUrl(url);
		    	} else {
		    		parentFragment.openWebIntent(url);
		    	}
		        return true;
		}

		private boolean isTimelineUrl(String url) {
			// Only scheme and host are compared, so a page with any path on the base host matches,
			// while the same host over a different scheme does not.
			Uri base = Uri.parse(parentFragment.getString(R.string.base_timeline_url));
			Uri target = Uri.parse(url);
			return TextUtils.equals(base.getScheme(), target.getScheme())
					&& TextUtils.equals(base.getHost(), target.getHost());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// The command is the last path segment. Because split drops trailing empty strings, a
			// URL ending in "/" yields the segment before the slash.
			String urlSegments[] = url.split("/");			
			String cmd = urlSegments[urlSegments.length - 1];			

			// Commands from the timeline page look like "@source:id:method"
			if (Character.toString(cmd.charAt(0)).equals("@")) {

				// Loading stops before the host check, so an "@" URL from another host is halted
				// and ignored.
				view.stopLoading();

				if (!isTimelineUrl(url)) {
					return;
				}

				// For example, "@facebook:123_456:like" gives source "@facebook", id "123_456" and
				// method "like", which leads to likeAPostOnFacebook("123_456"). Parts that are
				// missing stay "" and match no constant.
				String cmdSegments[] = cmd.split(":");

				String source = "";
				String cmdId = "";
				String method = "";

				if (cmdSegments.length > 0) 
					source = cmdSegments[CMD_SOURCE];

				if (cmdSegments.length > 1) 
					cmdId = cmdSegments[CMD_ID];

				if (cmdSegments.length > 2) 
					method = cmdSegments[CMD_METHOD];


				if (source.equals(SOURCE_FACEBOOK)) {
					if (method.equals(METHOD_FB_LIKE)) {
						parentFragment.likeAPostOnFacebook(cmdId);
					}
					else if (method.equals(METHOD_FB_POST)) {
						parentFragment.openFacebookCommentView(cmdId);								
					}
				}
				else if (source.equals(SOURCE_PLAYLIST)) {

				}					
				else if (source.equals(SOURCE_MEDIA)) {

					if (method.equals(METHOD_MD_VIDEO) 
							|| method.equals(METHOD_MD_LINK)
							|| method.equals(METHOD_MD_PHOTO)) {
						try {
							// The media id is a percent-encoded URL decoded as UTF-8, so "%3A"
							// becomes ":". A raw colon inside it would already have been split
							// off. Decoding errors are ignored and nothing opens.
							String urlDecoded = URLDecoder.decode(cmdId, "UTF-8");

							parentFragment.openWebIntent(urlDecoded);

						}
						catch(Exception e) {

						}
					}
				}
			}
		}
	}
}
