/*
 * Tests DratenixGrid's half-hour period arithmetic and the programs built from JSON with
 * second-based timestamps.
 */
package com.dratenix.utils;

import static org.junit.Assert.assertEquals;

import com.dratenix.social.models.Program;
import com.dratenix.utils.DratenixTools.DratenixGrid;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DratenixGridTest {
	private static final DateTime BEGIN = new DateTime(2013, 5, 1, 8, 0);
	private static final DateTime END = new DateTime(2013, 5, 1, 8, 30);

	private static Program program(int fromHour, int fromMinute, int toHour, int toMinute) throws Exception {
		// The timestamps are Unix seconds, hence milliseconds divided by 1000.
		return Program.buildWithJson(new JSONObject().put("idShow", "1").put("title", "t")
				.put("diffusion_timestamp", new DateTime(2013, 5, 1, fromHour, fromMinute).getMillis() / 1000)
				.put("endDiffusion_timestamp", new DateTime(2013, 5, 1, toHour, toMinute).getMillis() / 1000));
	}

	@Test
	public void periodBoundsAreHalfHoursAndTheLastRollsToTheNextDay() {
		// 8:15 falls back to 8:00, 8:45 to 8:30, and an exact 8:30 stays. A period ends 30 minutes
		// later, so 23:30 ends at midnight on May 2.
		assertEquals(BEGIN, DratenixGrid.getBeginOfPeriod(new DateTime(2013, 5, 1, 8, 15)));
		assertEquals(END, DratenixGrid.getBeginOfPeriod(new DateTime(2013, 5, 1, 8, 45)));
		assertEquals(END, DratenixGrid.getBeginOfPeriod(END));
		assertEquals(END, DratenixGrid.getEndOfPeriod(BEGIN));
		assertEquals(new DateTime(2013, 5, 1, 9, 0), DratenixGrid.getEndOfPeriod(END));
		assertEquals(new DateTime(2013, 5, 2, 0, 0), DratenixGrid.getEndOfPeriod(new DateTime(2013, 5, 1, 23, 30)));
	}

	@Test
	public void weightIsTheProgramsMinutesInsideThePeriod() throws Exception {
		// The weight is the overlap in minutes: 7:45–8:10 gives 10, 8:05–8:20 gives 15, and a
		// program ending exactly at 8:00 gives 0.
		assertEquals(30, DratenixGrid.getProgramLayoutWeight(program(7, 0, 9, 0), BEGIN, END));
		assertEquals(10, DratenixGrid.getProgramLayoutWeight(program(7, 45, 8, 10), BEGIN, END));
		assertEquals(10, DratenixGrid.getProgramLayoutWeight(program(8, 20, 9, 0), BEGIN, END));
		assertEquals(15, DratenixGrid.getProgramLayoutWeight(program(8, 5, 8, 20), BEGIN, END));
		assertEquals(0, DratenixGrid.getProgramLayoutWeight(program(7, 0, 8, 0), BEGIN, END));
	}

	@Test
	public void hoursArePaddedToTwoDigits() throws Exception {
		// Hours and minutes are zero-padded, so 9:05 shows as 09:05.
		assertEquals("09:05 - 10:30", DratenixGrid.getDisplayableHoursForProgram(program(9, 5, 10, 30)));
	}
}
