/*
 * Robolectric tests that drive the timeline screen: tapping a program row, the filter panel, and
 * the commands a timeline page sends by starting to load special URLs. The helpers work through
 * the app's own objects. openTimeline taps a row and waits for the pager's current page.
 * currentPage finds that page's WebView through the fragment's adapter and the pager.
 * finishLoading and tapCommand call the WebViewClient the app installed, the way a real load
 * would. openTimeline must run first, because the other helpers cast whatever fragment sits in the
 * container to TimelineFragment.
 */
package com.dratenix.social.views;

import static com.dratenix.social.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dratenix.social.AppTestSupport;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest extends AppTestSupport {
	static final String PAGE = "http://localhost:8765/timeline";

	/** Opens the timeline of the list's row as a tap does. */
	static TimelineFragment openTimeline(SocialActivity activity, int row) {
		ListView list = activity.findViewById(R.id.programsList);
		// The row is passed as both position and id, so a listener reading either one gets the row
		// index. getChildAt counts only rows that are already laid out.
		list.performItemClick(list.getChildAt(row), row, row);
		// Both conditions are needed: currentPage dereferences the pager, and the page's webView
		// stays null until its view exists. The && short-circuits, so the second check never runs
		// while the pager is missing.
		waitFor("the timeline's first page", () -> activity.findViewById(R.id.pager) != null && currentPage(activity) != null);
		return (TimelineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static WebView currentPage(SocialActivity activity) {
		ViewPager pager = activity.findViewById(R.id.pager);
		TimelineFragment timeline = (TimelineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Reads the webView field of whatever fragment the adapter returns for the pager's current
		// index. It can be null before that fragment has built its view.
		return ((TimelineFragment.TimelineContentFragment) timeline.adapter.getItem(pager.getCurrentItem())).webView;
	}

	/** Lets the page finish loading, as the WebView reports it, and returns the script it gets. */
	static String finishLoading(WebView page) {
		// Calling onPageFinished by hand makes the app run its page-finished handling. That
		// handling loads the script into the same WebView, so the last loaded URL carries the
		// script and not the page.
		shadowOf(page).getWebViewClient().onPageFinished(page, PAGE);
		return shadowOf(page).getLastLoadedUrl();
	}

	/** The page catches a link to the command as its WebView starts loading it. */
	static void tapCommand(WebView page, String command) {
		// The command goes after the page address and a slash, the form the app's onPageStarted
		// looks for.
		shadowOf(page).getWebViewClient().onPageStarted(page, PAGE + "/" + command, null);
	}

	@Test
	public void rowOpensTheTimelineWithOnePagePerListTheScriptAndTheAd() {
		SocialActivity activity = startApp();
		TimelineFragment timeline = openTimeline(activity, 0);

		assertEquals("Le Journal", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(2, timeline.adapter.getCount());
		Program shown = (Program) ((ListView) activity.findViewById(R.id.programsList)).getAdapter().getItem(0);
		assertEquals(3, shown.getLists().size());
		// A separate adapter lets getItem(1) be called without touching the fragments the pager
		// already holds. The page's "id" argument must equal the id of list 1.
		TimelineFragment.TimelineAdapter pages = new TimelineFragment.TimelineAdapter(timeline, timeline.getChildFragmentManager(), shown);
		assertEquals(shown.getLists().get(1).getId(), pages.getItem(1).getArguments().getInt("id"));
		WebView page = currentPage(activity);
		assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
		// The script passes the user, list and show ids to Init and, only if Init returns 1, loads
		// the timeline with filter buttons 1, 2 and 3.
		assertTrue(finishLoading(page).contains("Application.Init({\"userId_str\":\"1\", \"lists\":[1], \"showId_str\":\"11\"}) == 1) "
				+ "{Application.Timeline.Load({\"buttons\":[1,2,3]});}"));
		ViewGroup banner = activity.findViewById(R.id.banner);
		waitFor("the ad", () -> banner.getChildCount() == 1 && banner.getChildAt(0) instanceof TextView);
		assertEquals("Publicité 1/timeline/15", ((TextView) banner.getChildAt(0)).getText().toString());
	}

	@Test
	public void filterPanelReloadsWithTheCheckedFiltersAndItsRadioGoesToThePage() {
		SocialActivity activity = startApp();
		openTimeline(activity, 1);
		activity.findViewById(R.id.timeline_btn).performClick();
		View panel = activity.findViewById(R.id.filters_view);
		ViewGroup checkBoxes = activity.findViewById(R.id.filters_display_content);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(2, checkBoxes.getChildCount());
		assertEquals("Twitter", ((CheckBox) checkBoxes.getChildAt(0)).getText().toString());
		assertEquals("Médias", ((CheckBox) checkBoxes.getChildAt(1)).getText().toString());

		// Back must close only the panel and bring the pager back, not leave the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());

		activity.findViewById(R.id.timeline_btn).performClick();
		((CheckBox) checkBoxes.getChildAt(0)).setChecked(false);
		activity.findViewById(R.id.filters_validate_btn).performClick();
		// currentFiltersString is static, so it outlives this activity. With "Twitter" unchecked,
		// [1,2,3] becomes [2,3].
		assertEquals("[2,3]", TimelineFragment.currentFiltersString);
		// Each poll calls finishLoading again, so onPageFinished fires once per try until the
		// reloaded script carries the new buttons.
		waitFor("the reloaded page", () -> finishLoading(currentPage(activity)).contains("{\"buttons\":[2,3]}"));

		activity.findViewById(R.id.timeline_btn).performClick();
		((RadioButton) ((ViewGroup) activity.findViewById(R.id.filters_messages_content)).getChildAt(1)).performClick();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void pageCommandsReachTheirActions() {
		SocialActivity activity = startApp();
		openTimeline(activity, 0);
		WebView page = currentPage(activity);

		// The encoded address is URL-decoded: %3A becomes ":" and %2F becomes "/". The result is
		// opened with an ACTION_VIEW intent.
		tapCommand(page, "@media:http%3A%2F%2Flocalhost%3A8765%2Fpictures%2Freportage.png:video");
		Intent media = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, media.getAction());
		assertEquals("http://localhost:8765/pictures/reportage.png", media.getDataString());

		// An address that is not a command is also handed to an outside viewer.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://example.org/article", null);
		assertEquals("http://example.org/article", shadowOf(activity).getNextStartedActivity().getDataString());

		tapCommand(page, "@twitter");
		tapCommand(page, "@facebook:3011_1");
		// "@twitter" with no arguments and "@facebook" with only a post id start nothing here.
		assertNull(shadowOf(activity).getNextStartedActivity());

		tapCommand(page, "@facebook:3011_1:LoadFacebookPostWithComments");
		waitFor("the post", () -> activity.findViewById(R.id.post_webview) != null);
		WebView post = activity.findViewById(R.id.post_webview);
		// The post WebView's script calls LoadFacebookPostWithComments with the post id from the
		// command.
		assertTrue(finishLoading(post).contains("\"showId_str\":\"11\"}) == 1) {Application.Timeline.LoadFacebookPostWithComments('3011_1');}"));

		// With this set, starting an activity that nothing resolves throws in Robolectric. The two
		// market links below pass only if both WebView clients absorb that failure.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(post).getWebViewClient().shouldOverrideUrlLoading(post, "market://details?id=dratenix");
		shadowOf(page).getWebViewClient().onPageStarted(page, "market://details?id=dratenix", null);

		tapCommand(post, "@facebook:3011_1:comment");
		waitFor("the comment screen", () -> activity.findViewById(R.id.comment_text) != null);
		// The comment screen opened from a post hides its network radio group.
		assertEquals(View.GONE, activity.findViewById(R.id.radio_group).getVisibility());

		app.recreate();
		waitForTheList();
	}
}
