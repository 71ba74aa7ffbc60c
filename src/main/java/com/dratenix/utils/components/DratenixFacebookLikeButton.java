/*
 * Checks whether the current Facebook user likes the page held in socialId, and opens that page on
 * request. checkSocialAction sets the processing flag and tells the listener a check began, then
 * requestNumberOfLikes fetches the page's like count and calls requestCheckLike from its callback.
 * requestCheckLike walks the user's likes page by page, then reports the result with the count,
 * clears processing and sets the checked state. numberOfLikes is shared between the two
 * asynchronous callbacks, so the count request must finish before the like check reads it.
 */
package com.dratenix.utils.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;

import biz.solvalor.utils.components.KBAbstractSocialButton;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.dratenix.utils.DratenixTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class DratenixFacebookLikeButton extends KBAbstractSocialButton {

	/**
	 * Starts at 0 and keeps its last value when a later count response cannot be parsed.
	 */
	int numberOfLikes = 0;
	
	public DratenixFacebookLikeButton(Context context) {
		super(context);
	}

	public DratenixFacebookLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DratenixFacebookLikeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	final void requestCheckLike() {
		
		Session activeSession = Session.getActiveSession();
		Request request = new Request(activeSession, "me/likes", null, HttpMethod.GET, new Request.Callback() {
		
			@Override
			public void onCompleted(Response response) {
				
				try {
					JSONArray list = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
					// The page is liked when its id appears among the user's likes
					for (int i = 0; i < list.length(); i++) {
						if (list.getJSONObject(i).getString("id").equals(socialId)) {
							listener.checkIsCompleted(true, numberOfLikes);
							setProcessing(false);
							setChecked(true);
							return;
						}
					}
					// The likes come in pages: the next page is read before the page counts as not liked.
					Request nextPage = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
					if (nextPage != null) {
						// Reusing this callback sends each next page through the same loop, so a
						// match on page 3 is found after pages 1 and 2 were scanned.
						nextPage.setCallback(this);
						new RequestAsyncTask(nextPage).execute();
						return;
					}
					
					listener.checkIsCompleted(false, numberOfLikes);
					setProcessing(false);
					setChecked(false);
				} 
				catch (Exception e) {
					// Any failure while reading the response reports not liked with a count of 0,
					// not numberOfLikes.
					listener.checkIsCompleted(false, 0);
					setProcessing(false);
					setChecked(false);
				}
			}
		});
		
		new RequestAsyncTask(request).execute();
	}
	
	private void requestNumberOfLikes() {

		Session activeSession = Session.getActiveSession();
		
		Bundle params = new Bundle();
		params.putString("id", socialId + "");
		params.putString("fields", "likes");
		
		Request request = new Request(activeSession, "search", params, HttpMethod.GET, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				
				try {
					GraphObject go  = response.getGraphObject();
	    		    JSONObject jso  = go.getInnerJSONObject();
	    		    JSONArray list  = jso.getJSONArray("data");
	    		    // Only the first search result is read; an empty data array throws and is
	    		    // swallowed below.
	    		    JSONObject objectData = list.getJSONObject(0);
	    		    numberOfLikes = objectData.getInt("likes");
				} 
				catch (Exception e) {
				}
				
				// Sits outside the try so that a failed count still leads to the like check.
				requestCheckLike();
			}
		});
		
		new RequestAsyncTask(request).execute();
	}
	
	@Override
	public void checkSocialAction() {
		// Returns without touching the processing flag or the listener when there is no id or no
		// Facebook connection.
		if (socialId == null) return;
		if (!DratenixTools.DratenixGlobal.isFacebookConnected(getContext())) return;
		
		setProcessing(true);
		listener.checkIsStarted();
		
		requestNumberOfLikes();
	}

	@Override
	public void doSocialAction() {
		if (socialId == null) return;
		
		if (!DratenixTools.DratenixGlobal.isFacebookConnected(getContext())) {
			// Unlike the check, a missing connection is reported to the listener here.
			listener.actionIsCompleted(false, 0, true);
			return;
		}
		
		setProcessing(true);
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + socialId));
			getContext().startActivity(i);
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + socialId));
			getContext().startActivity(i);
		}
		
		// No result comes back from the launched activity, so processing is cleared at once and
		// actionIsCompleted is not called on this path.
		setProcessing(false);
	}
	

    // Override to make the onCreateDrawableState(int) method accessible
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        return super.onCreateDrawableState(extraSpace);
    }
	
}
