/*
 * Stand-in for the SmartAdServer display SDK (an ad service, not rebuilt here): the view shown
 * while an ad loads.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ProgressBar;

public class SASRotatingImageLoader extends ProgressBar {
	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}
