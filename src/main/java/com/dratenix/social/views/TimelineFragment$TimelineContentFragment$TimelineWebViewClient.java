package com.dratenix.social.views;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratenix.utils.DratenixTools;

import java.net.URLDecoder;

public class TimelineFragment$TimelineContentFragment$TimelineWebViewClient extends WebViewClient {
	private static boolean isLoading = false;
	private DratenixAbstractFragment parentFragment;
	private TimelineFragment$TimelineContentFragment timelineContentFragment;

	public TimelineFragment$TimelineContentFragment$TimelineWebViewClient(TimelineFragment$TimelineContentFragment content, DratenixAbstractFragment parentFragment) {
		timelineContentFragment = content;
		this.parentFragment = parentFragment;
	}

	@Override
	public void onPageFinished(WebView view, final String url) {
		isLoading = false;
		String script = DratenixTools.DratenixTimeline.buildTimelineJSForProgramWithFilters(view.getContext(), timelineContentFragment.getTimelineId(),
				timelineContentFragment.getProgramId(), TimelineFragment.currentFiltersString);

		view.loadUrl(script);
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!isLoading) {
			isLoading = true;
		}

		String[] parts = url.split("/");
		String lastPart = parts[parts.length - 1];
		String singleChar = Character.toString(lastPart.charAt(0));
		// command URLs end with @source:id:method:obj
		if (singleChar.equals("@")) {
			view.stopLoading();
			String source = "";
			String id = "";
			String method = "";
			String obj = "";

			String[] commandSplit = lastPart.split(":");

			if (commandSplit.length > 0) {
				source = commandSplit[0];
			}
			if (commandSplit.length > 1) {
				id = commandSplit[1];
			}
			if (commandSplit.length > 2) {
				method = commandSplit[2];
			}
			if (commandSplit.length > 3) {
				obj = commandSplit[3];
			}

			if (source.equals("@facebook")) {
				if (method.equals("like")) {
					parentFragment.likeAPostOnFacebook(id);
				} else if (method.equals("comment")) {
					parentFragment.openFacebookCommentView(id);
				} else if (method.equals("LoadFacebookPostWithComments")) {
					parentFragment.openPostWithComments(id, timelineContentFragment.getTimelineId(), timelineContentFragment.getProgramId());
				}
			} else if (source.equals("@twitter")) {
				if (method.equals("reply")) {
					parentFragment.openTwitterCommentView("@" + obj, Long.parseLong(id));
				} else if (method.equals("retweet")) {
					parentFragment.postRetweet(Long.parseLong(id));
				}
			} else if (source.equals("@playlist")) {
				// playlist commands are ignored
			} else if (source.equals("@media")) {
				if (method.equals("video") || method.equals("link")
						|| method.equals("photo")) {
					try {
						String decoded = URLDecoder.decode(id, "UTF-8");
						timelineContentFragment.openWebIntent(decoded);
					} catch (Exception e) {
					}
				}
			}
		} else if (!url.contains(timelineContentFragment.baseTimelineUrl)) {
			view.stopLoading();
			timelineContentFragment.openWebIntent(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		isLoading = false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
