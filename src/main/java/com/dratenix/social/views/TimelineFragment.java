/*
 * Shows a program's timelines as swipeable pages, one page per program list, each page a web view
 * that loads a base timeline URL. After each load, a script is injected that carries the timeline
 * id, the program id and the enabled filter ids. A slide-down panel holds a checkbox per filter
 * button and a radio button per list. Applying the checkboxes rebuilds the static filter string
 * that every page's web-view client reads. Links the page opens whose last path segment starts
 * with "@" are treated as commands, parsed and dispatched to Facebook, Twitter or external-viewer
 * actions on the parent fragment. Other links outside the base URL are handed to an outside app.
 */
package com.dratenix.social.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;

import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Program;
import com.dratenix.social.models.Program.UIButton;
import com.dratenix.social.models.Program.UIList;
import com.dratenix.utils.DratenixTools;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.androidquery.AQuery;

/**
 * Also completes a Facebook like or a retweet that was waiting for a login, once the matching
 * session opens.
 */
public class TimelineFragment extends DratenixAbstractFragment {
	/**
	 * Matched against the first colon-separated field of a command segment, with the "@" included.
	 */
	private static final String SOURCE_FACEBOOK = "@facebook";
	private static final String SOURCE_TWITTER = "@twitter";
	private static final String SOURCE_MEDIA = "@media";
	private static final String SOURCE_PLAYLIST = "@playlist";

	/**
	 * Matched against the third field of a command; which names apply depends on the source.
	 */
	private static final String METHOD_FB_LIKE = "like";
	private static final String METHOD_FB_POST = "comment";
	private static final String METHOD_FB_DISPLAY_COMMENT = "LoadFacebookPostWithComments";
	private static final String METHOD_TW_REPLY = "reply";
	private static final String METHOD_TW_RETWEET = "retweet";
	private static final String METHOD_MD_VIDEO = "video";
	private static final String METHOD_MD_LINK = "link";
	private static final String METHOD_MD_PHOTO = "photo";
	
	private static final int CMD_SOURCE = 0;
	private static final int CMD_ID = 1;
	private static final int CMD_METHOD = 2;
	private static final int CMD_OBJ = 3;

	/**
	 * Static, so every page's web-view client injects whichever string was built last, whatever
	 * fragment instance built it.
	 */
	static String currentFiltersString = "";

	/**
	 * True while the filter panel is open; it decides whether the filter button and Back open the
	 * panel, close it, or pass Back on.
	 */
	boolean isFiltering = false;
	private LinearLayout filtersDisplayContent;
	private ViewPager pager;
	TimelineAdapter adapter;
	/**
	 * Ids of the filter buttons currently enabled; it starts with every button of the program.
	 */
	private List<Integer> filters = new ArrayList<Integer>(0);
	private Program currentProgram;

	public TimelineFragment() {
	}

	public TimelineFragment(Program program) {
		currentProgram = program;
		for (Program.UIButton button : currentProgram.getButtons()) {
			filters.add(button.getId());
		}
		buildCurrentFiltersString();
		// Kept in the arguments, so the program comes back when the system recreates the screen.
		Bundle arguments = new Bundle();
		arguments.putSerializable("program", program);
		setArguments(arguments);
	}

	/**
	 * Joins the ids in list order; filters [3, 7] give "[3,7]" and an empty list gives "[]".
	 */
	private void buildCurrentFiltersString() {
		currentFiltersString = "[";
		for (int i = 0; i < filters.size(); i++) {
			currentFiltersString += String.valueOf(filters.get(i));
			if (i < filters.size() - 1) {
				currentFiltersString += ",";
			}
		}
		currentFiltersString += "]";
	}

	/**
	 * Rebuilds both rows on every opening; the removeAllViews calls stop repeated openings from
	 * stacking duplicate buttons. Each checkbox starts checked when its button id is in filters.
	 */
	private void buildFilters() {
		filtersDisplayContent = (LinearLayout) aq.id(R.id.filters_display_content).getView();
		filtersDisplayContent.removeAllViews();
		
		RadioGroup pageIndexRadio = (RadioGroup) aq.id(R.id.filters_messages_content).getView();
		pageIndexRadio.removeAllViews();

		for (int i = 0; i < currentProgram.getButtons().size(); i++) {
			Program.UIButton button = currentProgram.getButtons().get(i);
			boolean idOnList = filters.contains(button.getId());
			// the Facebook filter is only shown when the program has a Facebook account
			if (!button.getName().equalsIgnoreCase("facebook")
					|| (currentProgram.getFacebookAccount() != 0 
							&& button.getName().equalsIgnoreCase("facebook"))) {
				CheckBox button1 = DratenixTools.DratenixTimeline.buildFilterCheckBox(
						getActivity(), 
						button, 
						R.drawable.checkbox_btn, 
						R.color.timeline_filter_text_color, 
						idOnList);
	
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				filtersDisplayContent.addView(button1, lparams);
			}
		}
		
		for (Program.UIList list : currentProgram.getLists()) {
			// The list whose id equals the current page index plus one starts checked, so page 0
			// checks list id 1; the listener below applies the same offset in reverse.
			RadioButton button = DratenixTools.DratenixTimeline.buildFilterRadioButton(
					getActivity(), 
					list, 
					R.drawable.checkbox_btn, 
					R.color.timeline_filter_text_color, 
					list.getId() == (pager.getCurrentItem() + 1));

			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			pageIndexRadio.addView(button, lparams);
		}
		
		// Picking a list closes the panel and jumps to page checkedId - 1, without touching the
		// filters.
		pageIndexRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				isFiltering = false;
				goToPage(checkedId - 1);
			}
		});

		isFiltering = true;
	}

	/**
	 * Setting the adapter again moves the pager back to its first page, so the index is read first
	 * and restored afterwards. Each page gets the new filter string the next time it loads.
	 */
	private void filterTimelines() {
		buildCurrentFiltersString();
		int current = pager.getCurrentItem();
		pager.setAdapter(adapter);
		goToPage(current);
	}

	/**
	 * Also hides the filter panel with the slide-up animation, so both list selection and applying
	 * filters close it.
	 */
	final void goToPage(int location) {
		pager.setCurrentItem(location);
		AQuery slideView = aq.id(R.id.filters_view).gone();
		slideView.animate(R.anim.slide_up_from_bottom_2);
	}

	/**
	 * Syncs filters with the checkboxes, reading each child's view id as a filter id. It adds only
	 * ids that are missing and removes only ids that are present, so no id is stored twice.
	 */
	private void setFiltersList() {
		for (int i = 0; i < filtersDisplayContent.getChildCount(); i++) {
			CheckBox currentBtn = (CheckBox) filtersDisplayContent.getChildAt(i);
			int filterId = currentBtn.getId();
			boolean idOnList = filters.contains(filterId);
			if (currentBtn.isChecked() && !idOnList) {
				// on coche : ajout du filtre
				filters.add(filterId);
			}
			if (!currentBtn.isChecked() && idOnList) {
				// on décoche : suppression du filtre
				filters.remove(Integer.valueOf(filterId));
			}
		}
	}

	/**
	 * Reached by name through the click binding in onCreateView, so it has to stay public and take
	 * a View.
	 */
	public void applyFilters(View v) {
		isFiltering = false;
		setFiltersList();
		filterTimelines();
	}

	/**
	 * A like asked for before the Facebook login is run here, once the session opens. Clearing
	 * waitingAction stops later session events from liking the post again.
	 */
	@Override
	protected void facebookSessionOpened() {
		super.facebookSessionOpened();
		if (waitingAction == WAITING_ACTION_FACEBOOK_LIKE_POST) {
			((SocialActivity) getActivity()).closeFacebookConnect();
			likeAPostOnFacebook(currentPost);
			waitingAction = WAITING_ACTION_NONE;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Back first closes an open filter panel and reports it consumed; only with the panel closed
	 * is Back left to the activity.
	 */
	@Override
	public int onBackPressed() {
		if (isFiltering) {
			isFiltering = false;
			AQuery slideView = aq.id(R.id.filters_view).gone();
			slideView.animate(R.anim.slide_up_from_bottom_2);
			return DratenixAbstractActivity.BACK_CONSUMED;
		} else {
			return DratenixAbstractActivity.BACK_NOT_CONSUMED;
		}
	}

	/**
	 * The no-argument constructor leaves currentProgram null, so it is read back from the
	 * arguments set by the other constructor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && currentProgram == null) {
			// Recreated by the system: the program comes back with all its filters on.
			currentProgram = (Program) getArguments().getSerializable("program");
			for (Program.UIButton button : currentProgram.getButtons()) {
				filters.add(button.getId());
			}
		}
	}

	/**
	 * The three click bindings call methods by name on this fragment, so renaming
	 * openSharePublicationMenu, openFiltersMenu or applyFilters breaks them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.timeline_fragment, container, false);
		aq = new AQuery(getActivity(), view);

		aq.id(R.id.share_btn).visible().clicked(this, "openSharePublicationMenu");
		aq.id(R.id.timeline_btn).visible().clicked(this, "openFiltersMenu");
		aq.id(R.id.filters_validate_btn).visible().clicked(this, "applyFilters");

		aq.id(R.id.title).text(currentProgram.getTitle());

		adapter = new TimelineAdapter(this, getChildFragmentManager(), currentProgram);
		pager = (ViewPager) aq.id(R.id.pager).getView();
		pager.setAdapter(adapter);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// getItem returns the cached page for that position, so selecting a page reloads
				// its web view and injects the current filters again.
				TimelineContentFragment theRegisteredFragment = (TimelineContentFragment) adapter.getItem(position);
				theRegisteredFragment.reloadWebView();
			}
		});

		initBannerView();
		
		return view;
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Toggles the panel; opening it rebuilds the buttons so they show the current filters and the
	 * current page.
	 */
	public void openFiltersMenu(View v) {
		if (!isFiltering) {
			isFiltering = true;
			buildFilters();
			AQuery slideView = aq.id(R.id.filters_view).visible();
			slideView.animate(R.anim.slide_down_from_top_2);
		} else {
			isFiltering = false;
			AQuery slideView = aq.id(R.id.filters_view).gone();
			slideView.animate(R.anim.slide_up_from_bottom_2);
		}
	}

	/**
	 * Casts the host activity to SocialActivity, so this fragment works only inside that activity.
	 */
	public void openSharePublicationMenu(View v) {
		((SocialActivity) getActivity()).switchToCommentView(currentProgram);
	}

	@Override
	protected void parseAsyncError(int responseCode, String action) {
	}

	@Override
	protected void parseAsyncSuccess(int responseCode, JSONObject result, String action) {
	}

	@Override
	public void refreshContent() {

	}

	/**
	 * A retweet asked for before the Twitter login is sent here once the session opens, and then
	 * cleared.
	 */
	@Override
	protected void twitterSessionIsOpened() {
		super.twitterSessionIsOpened();
		if (waitingAction == WAITING_ACTION_TWITTER_RETWEET) {
			postRetweet(currentTweet);
			waitingAction = WAITING_ACTION_NONE;
		}
	}

	/**
	 * A single timeline page. The parent fragment reference is kept only in a field, so it is set
	 * only on instances built through newInstance.
	 */
	public static class TimelineContentFragment extends Fragment {
		String title;
		int timelineId;
		String programId;
		WebView webView;
		DratenixAbstractFragment parentFragment;

		String baseTimelineUrl;

		static TimelineContentFragment newInstance(DratenixAbstractFragment parent, int id, String title, String program) {
			TimelineContentFragment myFragment = new TimelineContentFragment();
			myFragment.parentFragment = parent;

			Bundle args = new Bundle();
			args.putString("title", title);
			args.putInt("id", id);
			args.putString("program", program);

			myFragment.setArguments(args);

			return myFragment;
		}

		/**
		 * Opens the link with ACTION_VIEW in whatever app handles it.
		 */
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

		/**
		 * Without arguments, the title and program id fall back to "" and the timeline id to 0.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			baseTimelineUrl = getString(R.string.base_timeline_url);
			title = getArguments() != null ? getArguments().getString("title") : "";
			timelineId = getArguments() != null ? getArguments().getInt("id") : 0;
			programId = getArguments() != null ? getArguments().getString("program") : "";		
		}

		/**
		 * JavaScript is enabled for the timeline page and for the script the client loads after
		 * each page finishes.
		 */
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
			webView.setWebViewClient(new TimelineWebViewClient(this, parentFragment));

			reloadWebView();
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		/**
		 * Loads the base URL again, so onPageFinished injects the script with the latest filter
		 * string. It needs onCreateView to have run first, since webView is set there.
		 */
		public void reloadWebView(){
			webView.loadUrl(getString(R.string.base_timeline_url));
		}

		public final void setProgramId(String programId) {
			this.programId = programId;
		}

		public final void setTimelineId(int timelineId) {
			this.timelineId = timelineId;
		}

		public static class TimelineWebViewClient extends WebViewClient {
			private static boolean isLoading = false;
			private DratenixAbstractFragment parentFragment;
			private TimelineContentFragment timelineContentFragment;

			public TimelineWebViewClient(TimelineContentFragment content, DratenixAbstractFragment parentFragment) {
				timelineContentFragment = content;
				this.parentFragment = parentFragment;
			}

			/**
			 * Runs after each finished load and loads the built script into the same view. The ids
			 * come from the page fragment and the filters from the shared static string.
			 */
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
					// Stops the web view from navigating to the command URL itself.
					view.stopLoading();
					String source = "";
					String id = "";
					String method = "";
					String obj = "";

					// Fields a command leaves out stay ""; "@twitter:42:retweet" has three fields,
					// so obj is "".
					String[] commandSplit = lastPart.split(":");

					if (commandSplit.length > 0) {
						source = commandSplit[CMD_SOURCE];
					}
					if (commandSplit.length > 1) {
						id = commandSplit[CMD_ID];
					}
					if (commandSplit.length > 2) {
						method = commandSplit[CMD_METHOD];
					}
					if (commandSplit.length > 3) {
						obj = commandSplit[CMD_OBJ];
					}

					if (source.equals(SOURCE_FACEBOOK)) {
						if (method.equals(METHOD_FB_LIKE)) {
							parentFragment.likeAPostOnFacebook(id);
						} else if (method.equals(METHOD_FB_POST)) {
							parentFragment.openFacebookCommentView(id);
						} else if (method.equals(METHOD_FB_DISPLAY_COMMENT)) {
							parentFragment.openPostWithComments(id, timelineContentFragment.getTimelineId(), timelineContentFragment.getProgramId());
						}
					} else if (source.equals(SOURCE_TWITTER)) {
						if (method.equals(METHOD_TW_REPLY)) {
							// The obj field is the reply target without its "@". The id must be
							// numeric, since Long.parseLong reads it.
							parentFragment.openTwitterCommentView("@" + obj, Long.parseLong(id));
						} else if (method.equals(METHOD_TW_RETWEET)) {
							parentFragment.postRetweet(Long.parseLong(id));
						}
					} else if (source.equals(SOURCE_PLAYLIST)) {
						// playlist commands are ignored
					} else if (source.equals(SOURCE_MEDIA)) {
						// For media the id is a URL-encoded link, so its ":" and "/" arrive as %3A
						// and %2F and survive both splits. It is decoded and opened outside; a
						// decoding failure opens nothing.
						if (method.equals(METHOD_MD_VIDEO) || method.equals(METHOD_MD_LINK)
								|| method.equals(METHOD_MD_PHOTO)) {
							try {
								String decoded = URLDecoder.decode(id, "UTF-8");
								timelineContentFragment.openWebIntent(decoded);
							} catch (Exception e) {
							}
						}
					}
				} else if (!url.contains(timelineContentFragment.baseTimelineUrl)) {
					// Links that leave the base timeline URL are opened in an outside app instead
					// of in the page.
					view.stopLoading();
					timelineContentFragment.openWebIntent(url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isLoading = false;
			}

			/**
			 * Every navigation is loaded in this same view, so onPageStarted sees it and can catch
			 * commands and outside links.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		}
	}

	/**
	 * One page per program list, in list order; pages are built lazily and kept in
	 * listOfFragments.
	 */
	public static class TimelineAdapter extends FragmentPagerAdapter {
		DratenixAbstractFragment parentFragment;
		List<TimelineContentFragment> listOfFragments = new ArrayList<TimelineContentFragment>(0);
		Program program;

		public TimelineAdapter(DratenixAbstractFragment parent, FragmentManager fm, Program program) {
			super(fm);
			parentFragment = parent;
			this.program = program;
		}

		@Override
		public int getCount() {
			return program.getLists().size();
		}

		@Override
		public Fragment getItem(int position) {
			// Pages are made in order up to the one asked, so each stands at its own position.
			while (position >= listOfFragments.size()) {
				// With an empty cache and position 2, lists 0, 1 and 2 are each built once and
				// kept, so later calls return the same instances.
				int id = this.program.getLists().get(listOfFragments.size()).getId();
				String title = this.program.getLists().get(listOfFragments.size()).getName();

				listOfFragments.add(TimelineContentFragment.newInstance(parentFragment, id, title, program.getId()));
			}

			return listOfFragments.get(position);
		}
	}
}
