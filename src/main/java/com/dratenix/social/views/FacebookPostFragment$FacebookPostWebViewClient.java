package com.dratenix.social.views;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratenix.social.R;
import com.dratenix.utils.DratenixTools.DratenixTimeline;

import java.net.URLDecoder;

class FacebookPostFragment$FacebookPostWebViewClient extends WebViewClient {
	
	String postId;
	int timelineId;
	String programId;
	
	private FacebookPostFragment parentFragment;
	
	public FacebookPostFragment$FacebookPostWebViewClient(FacebookPostFragment parentFragment, String postId, int timelineId, String programId) {
		this.postId = postId;
		this.timelineId = timelineId;
		this.programId = programId;
		this.parentFragment = parentFragment;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		
		// Runs after every finished page, including navigations that stay inside the WebView.
		String timelineJS = DratenixTimeline.buildTimelineJSForFacebookPost(view.getContext(), timelineId, programId, postId);
		
		view.loadUrl(timelineJS);
	}
	
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Timeline-host links stay in the WebView, and all others open externally. Returning
	    	// true keeps the WebView from loading the URL itself.
	    	if (isTimelineUrl(url)) {
	    		view.loadUrl(url);
	    	} else {
	    		parentFragment.openWebIntent(url);
	    	}
	        return true;
	}
	
	/**
	 * Compares only scheme and host, so any path on the timeline host counts.
	 */
	private boolean isTimelineUrl(String url) {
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
		
		// The command is the last path segment. For example, ".../@facebook:123:like" gives source
		// "@facebook", id "123" and method "like".
		String urlSegments[] = url.split("/");			
		String cmd = urlSegments[urlSegments.length - 1];			
		
		// Commands from the timeline page look like "@source:id:method"
		if (Character.toString(cmd.charAt(0)).equals("@")) {
			
			// Stops the load so a command URL is never fetched. Commands from other hosts are
			// stopped too, and then dropped.
			view.stopLoading();
			
			if (!isTimelineUrl(url)) {
				return;
			}
							
			String cmdSegments[] = cmd.split(":");

			String source = "";
			String cmdId = "";
			String method = "";
			
			// Missing parts stay empty, so a short command matches no branch.
			if (cmdSegments.length > 0) 
				source = cmdSegments[0];
			
			if (cmdSegments.length > 1) 
				cmdId = cmdSegments[1];
			
			if (cmdSegments.length > 2) 
				method = cmdSegments[2];
			
			
			if (source.equals("@facebook")) {
				if (method.equals("like")) {
					parentFragment.likeAPostOnFacebook(cmdId);
				}
				else if (method.equals("comment")) {
					parentFragment.openFacebookCommentView(cmdId);								
				}
			}
			else if (source.equals("@playlist")) {
				
			}					
			else if (source.equals("@media")) {
				
				if (method.equals("video") 
						|| method.equals("link")
						|| method.equals("photo")) {
					try {
						// The media target is URL-encoded so that its own ":" does not split the
						// command. A decoding failure opens nothing.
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
