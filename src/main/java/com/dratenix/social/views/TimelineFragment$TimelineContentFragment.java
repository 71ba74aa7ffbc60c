package com.dratenix.social.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratenix.social.R;


public class TimelineFragment$TimelineContentFragment extends Fragment {
	String title;
	int timelineId;
	String programId;
	WebView webView;
	DratenixAbstractFragment parentFragment;

	String baseTimelineUrl;

	static TimelineFragment$TimelineContentFragment newInstance(DratenixAbstractFragment parent, int id, String title, String program) {
		TimelineFragment$TimelineContentFragment myFragment = new TimelineFragment$TimelineContentFragment();
		myFragment.parentFragment = parent;

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("id", id);
		args.putString("program", program);

		myFragment.setArguments(args);

		return myFragment;
	}

	final void openWebIntent(String decoded) {
		Uri uri = Uri.parse(decoded);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Nothing opens if no app handles the link.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	public final String getProgramId() {
		return programId;
	}

	public final int getTimelineId() {
		return timelineId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseTimelineUrl = getString(R.string.base_timeline_url);
		title = getArguments() != null ? getArguments().getString("title") : "";
		timelineId = getArguments() != null ? getArguments().getInt("id") : 0;
		programId = getArguments() != null ? getArguments().getString("program") : "";		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.timeline_content_fragment, container, false);

		TextView titleTv = (TextView) view.findViewById(R.id.title);
		titleTv.setText(title);

		webView = (WebView) view.findViewById(R.id.webview);
		final WebSettings wSettings = webView.getSettings();
		wSettings.setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new TimelineFragment$TimelineContentFragment$TimelineWebViewClient(this, parentFragment));
		
		reloadWebView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void reloadWebView(){
		webView.loadUrl(getString(R.string.base_timeline_url));
	}

	public final void setProgramId(String programId) {
		this.programId = programId;
	}

	public final void setTimelineId(int timelineId) {
		this.timelineId = timelineId;
	}
}
