/*
 * Tests the program guide: a time bar of half-hour slots where IndexPath row n is the slot
 * starting n times 30 minutes after midnight, grid requests built from that slot, one row per
 * channel, swipes across the day's end, a daylight saving gap, program details from a cell, and
 * slot labels. Requests run asynchronously and the guide shows whichever answer arrives last, so
 * the helpers wait for AjaxCallback's active count to reach 0 before the tests read the latest
 * grid request or the cells.
 */
package com.dratenix.social.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import biz.solvalor.utils.components.KBHorizontalPaginator.IndexPath;

import com.androidquery.callback.AjaxCallback;
import com.dratenix.social.AppTestSupport;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Channel;
import com.dratenix.social.models.Program;

import java.time.Duration;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.tz.DateTimeZoneBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridFragmentTest extends AppTestSupport {

	/**
	 * Opens the guide from the list's grid button and waits until its rows are drawn and its
	 * start-up requests have finished, then returns the fragment that holds it.
	 */
	private GridFragment openGuide(SocialActivity activity) {
		activity.findViewById(R.id.grid_btn).performClick();
		waitFor("the guide's rows", () -> {
			ListView rows = activity.findViewById(R.id.gridListView);
			return rows != null && rows.getAdapter() != null && rows.getChildCount() > 0;
		});
		// The guide shows whichever answer comes last, so the time bar's start-up scroll check asks
		// for its slot and gets its answer before a test asks for another.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the guide's start-up requests", () -> AjaxCallback.getActiveCount() == 0);
		return (GridFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private long lastGridFrom() {
		// Every grid request asks for 1800 seconds, one half-hour slot, and sends its start in
		// seconds since the epoch.
		assertEquals("1800", lastRequest("grid").optString("duration_str"));
		return Long.parseLong(lastRequest("grid").optString("fromDate_timestamp_str"));
	}

	/**
	 * Builds the local start of a slot in Joda's default zone and returns it in seconds; the day
	 * offset is added after the time is built, so slotStart(1, 0, 0) is tomorrow's midnight.
	 */
	private static long slotStart(int dayOffset, int hour, int minute) {
		DateTime now = new DateTime();
		return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), hour, minute).plusDays(dayOffset).getMillis() / 1000;
	}

	private TextView firstCellTitle(SocialActivity activity, int row) {
		ListView rows = activity.findViewById(R.id.gridListView);
		LinearLayout cells = rows.getChildAt(row).findViewById(R.id.gridChannelProgramContainer);
		return cells.getChildAt(0).findViewById(R.id.programTitle);
	}

	@Test
	public void guideOpensFromTheListOnTheCurrentSlotWithOneRowPerChannel() {
		SocialActivity activity = startApp();
		openGuide(activity);

		DateTime now = new DateTime();
		// The guide opens on the current slot: at 14:47 the expected start is 14:30, and at 14:12
		// it is 14:00.
		assertEquals(slotStart(0, now.getHourOfDay(), now.getMinuteOfHour() >= 30 ? 30 : 0), lastGridFrom());
		ListView rows = activity.findViewById(R.id.gridListView);
		// The test backend's grid has three channels, one row each.
		assertEquals(3, rows.getAdapter().getCount());
		for (int r = 0; r < rows.getChildCount(); r++) {
			// In each row the layout weights of the cells add up to 30.
			assertEquals(30f, weights(rows.getChildAt(r).findViewById(R.id.gridChannelProgramContainer)), 0f);
		}
	}

	private static float weights(LinearLayout cells) {
		float weights = 0;
		for (int c = 0; c < cells.getChildCount(); c++) {
			weights += ((LinearLayout.LayoutParams) cells.getChildAt(c).getLayoutParams()).weight;
		}
		return weights;
	}

	@Test
	public void rowReusedForAnotherChannelHoldsOnlyThatChannelsCells() {
		SocialActivity activity = startApp();
		openGuide(activity);
		ListView rows = activity.findViewById(R.id.gridListView);
		// The view built for row 0 is passed back as the view to reuse for row 1, so any cells
		// left over from channel 0 would show up as extra children.
		View row = rows.getAdapter().getView(0, null, rows);

		LinearLayout cells = rows.getAdapter().getView(1, row, rows).findViewById(R.id.gridChannelProgramContainer);
		List<?> programs = ((Channel) rows.getAdapter().getItem(1)).getPrograms();
		assertEquals(programs.size(), cells.getChildCount());
		for (int c = 0; c < cells.getChildCount(); c++) {
			assertEquals(((Program) programs.get(c)).getTitle(), ((TextView) cells.getChildAt(c).findViewById(R.id.programTitle)).getText().toString());
		}
		assertEquals(30f, weights(cells), 0f);
	}

	@Test
	public void swipeAfterTheLastSlotGoesToTheNextDayAndBackAgain() throws Exception {
		SocialActivity activity = startApp();
		GridFragment guide = openGuide(activity);
		GridGestureDetector swipe = new GridGestureDetector(guide);
		// Row 0 is the 00:00 slot of the first day.
		guide.didSelectDetailAtIndexPath(new IndexPath(0, 0));
		waitFor("00:00", () -> lastGridFrom() == slotStart(0, 0, 0));
		// A rightward fling, from x 100 to x 300, moves to the slot before; from the first slot of
		// the first day there is none, so no new grid request is sent.
		swipe.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300, 120, 0), 1000, 0);
		// The pause gives any request the fling might start time to begin before the wait for no
		// active requests.
		Thread.sleep(300);
		waitFor("no request running", () -> AjaxCallback.getActiveCount() == 0);
		assertEquals("the first slot stays", slotStart(0, 0, 0), lastGridFrom());

		// Row 47 is 47 times 30 minutes, 1410 minutes, which is 23:30, the day's last slot.
		guide.didSelectDetailAtIndexPath(new IndexPath(0, 47));
		waitFor("23:30", () -> lastGridFrom() == slotStart(0, 23, 30));

		// A leftward fling moves to the next slot; from 23:30 that is 00:00 of the next day.
		swipe.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 120, 0), -1000, 0);
		waitFor("tomorrow 00:00", () -> lastGridFrom() == slotStart(1, 0, 0));

		swipe.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300, 120, 0), 1000, 0);
		waitFor("back to 23:30", () -> lastGridFrom() == slotStart(0, 23, 30));

		// A resume refreshes the guide, and the number of days it holds must stay the same
		// afterwards.
		int days = guide.nbMasterElements();
		app.pause().resume();
		waitFor("the guide refreshed", () -> guide.getView().findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(days, guide.nbMasterElements());
		// The time bar asks for its slot again, and gets its answer before the test ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the time bar's requests", () -> AjaxCallback.getActiveCount() == 0);
	}

	/**
	 * The zone built below has offset 0 until 02:00 wall time today and one hour after, so no time
	 * from 02:00 to 02:59 exists today. Row 4 is the 02:00 slot, so its request must start at
	 * 03:00, and the rows must still load.
	 */
	@Test
	public void slotThatADaylightSavingChangeSkipsAsksFromTheTimeAfterIt() {
		DateTimeZone zone = DateTimeZone.getDefault();
		DateTime today = new DateTime();
		// Today the clocks go from 02:00 straight to 03:00.
		DateTimeZone.setDefault(new DateTimeZoneBuilder().setStandardOffset(0).setFixedSavings("A", 0)
				.addCutover(today.getYear(), 'w', today.getMonthOfYear(), today.getDayOfMonth(), 0, false, 2 * 3600000)
				.setStandardOffset(3600000).setFixedSavings("B", 0).toDateTimeZone("Gap", false));
		try {
			SocialActivity activity = startApp();
			GridFragment guide = openGuide(activity);
			guide.didSelectDetailAtIndexPath(new IndexPath(0, 4));
			waitFor("03:00", () -> lastGridFrom() == slotStart(0, 3, 0));
			waitFor("its rows", () -> AjaxCallback.getActiveCount() == 0 && firstCellTitle(activity, 0) != null);
		} finally {
			DateTimeZone.setDefault(zone);
		}
	}

	@Test
	public void cellWithDescriptionOpensTheProgramDetails() {
		SocialActivity activity = startApp();
		GridFragment guide = openGuide(activity);
		// Row 13 is 13 times 30 minutes, the 06:30 slot, where the first channel shows "Le
		// Journal".
		guide.didSelectDetailAtIndexPath(new IndexPath(0, 13));
		waitFor("06:30 on the first channel", () -> firstCellTitle(activity, 0).getText().toString().equals("Le Journal"));

		firstCellTitle(activity, 0).performClick();
		waitFor("the details", () -> activity.findViewById(R.id.program_detail) != null);

		// The details show the program's description and type, and its hashtags in list form.
		assertEquals("Toute l'actualité du jour.", ((TextView) activity.findViewById(R.id.program_detail)).getText().toString());
		assertEquals("Information", ((TextView) activity.findViewById(R.id.program_type)).getText().toString());
		assertEquals("[#LeJournal]", ((TextView) activity.findViewById(R.id.program_hastag)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.timeline_btn).getVisibility());

		activity.findViewById(R.id.share_btn).performClick();
		waitFor("the comment screen", () -> activity.findViewById(R.id.comment_text) != null);

		// Recreating the activity while the comment screen is open must bring the app back to the
		// loaded program list.
		app.recreate();
		waitForTheList();
	}

	@Test
	public void slotLabelsArePaddedHalfHours() {
		GridFragment guide = new GridFragment();
		assertEquals("00:00", guide.labelForDetailAtIndexPath(new IndexPath(0, 0)));
		// 19 times 30 minutes is 570 minutes, so row 19 reads 09:30, with the hour padded to two
		// digits.
		assertEquals("09:30", guide.labelForDetailAtIndexPath(new IndexPath(0, 19)));
		assertEquals("23:30", guide.labelForDetailAtIndexPath(new IndexPath(0, 47)));
	}
}
