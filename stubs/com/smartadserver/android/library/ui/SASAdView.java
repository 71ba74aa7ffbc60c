/*
 * Stand-in for the SmartAdServer display SDK (an ad service, not rebuilt here): the ad view. An
 * ad load shows a plain placeholder naming the placement and reports its completion.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	private View loaderView;

	public SASAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoaderView(View loaderView) {
		this.loaderView = loaderView;
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
		removeAllViews();
		if (loaderView != null) {
			addView(loaderView);
		}
		final SASAdElement element = new SASAdElement(siteId, pageId, formatId);
		post(new Runnable() {
			@Override
			public void run() {
				removeAllViews();
				TextView ad = new TextView(getContext());
				ad.setText("Publicité " + element.getPlacement());
				ad.setTextColor(Color.BLACK);
				ad.setBackgroundColor(0xFFFFD54F);
				ad.setGravity(Gravity.CENTER);
				addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				handler.adLoadingCompleted(element);
			}
		});
	}
}
