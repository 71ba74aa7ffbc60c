/*
 * Lays out and draws KBTextView and KBSocialCheckInButton off-screen and records each listener
 * callback in calls, whose order every test checks at its end. The text view trims its text only
 * once it is drawn, so the text is read after draw.
 */
package biz.solvalor.utils.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import biz.solvalor.utils.components.KBAbstractSocialButton.KBSocialButtonListener;
import biz.solvalor.utils.components.KBSocialCheckInButton.KBSocialCheckInListener;

import com.dratenix.social.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<String>();

	/**
	 * The exact 200px width makes a long text wrap; measure, layout and draw must run in that
	 * order, because drawing needs the measured and laid-out size.
	 */
	private void draw(View view) {
		view.setLayoutParams(new android.view.ViewGroup.LayoutParams(200, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, 200, view.getMeasuredHeight());
		view.draw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void textViewTrimsToItsMaxLinesAtAWordAndTellsItsListeners() {
		// The maxLinesCount attribute set to 2 caps how many lines the text may take.
		KBTextView text = new KBTextView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.maxLinesCount, "2").build());
		text.addEllipsizeListener(ellipsized -> calls.add("ellipsized " + ellipsized));
		String full = "Un long texte de programme qui ne tient pas sur deux lignes dans une vue aussi étroite que celle-ci";
		text.setText(full);
		draw(text);

		String shown = text.getText().toString();
		assertTrue(shown, shown.endsWith("...") && shown.length() < full.length());
		String kept = shown.substring(0, shown.length() - 3);
		// The kept part is a prefix of the full text that stops right before a space, so the cut
		// falls between words.
		assertTrue(full.startsWith(kept) && full.charAt(kept.length()) == ' ');
		assertTrue(text.getLayout().getLineCount() <= 2);

		text.setText("Court");
		draw(text);
		assertEquals("Court", text.getText().toString());
		// Each draw tells the listener whether the text was shortened: true for the long text,
		// then false for "Court".
		assertEquals("[ellipsized true, ellipsized false]", calls.toString());
	}

	@Test
	public void checkInButtonChecksAndChecksInThroughItsListener() {
		final KBSocialCheckInButton button = new KBSocialCheckInButton(context);
		button.setListener(new KBSocialButtonListener() {
			public void actionIsCompleted(boolean success, int result, boolean login) { calls.add("action done"); }
			public void actionIsStarted() { calls.add("action started"); }
			public void checkIsCompleted(boolean checked, int count) { calls.add("check done " + checked + " " + count); }
			public void checkIsStarted() { calls.add("check started"); }
		});
		button.setCheckInListener(new KBSocialCheckInListener() {
			// checkCheckIn answers not checked with 7; checkIn answers checked with 8, so the
			// recorded counts show which of the two ran.
			public void checkIn(KBSocialCheckInButton btn) { btn.checkInIsPerformed(true, 8); }
			public void checkCheckIn(KBSocialCheckInButton btn) { btn.checkIsPerformed(false, 7); }
			public String getCheckinersText(int count) { return count + ""; }
		});

		// The check goes through checkCheckIn before any click, giving "check started" and "check
		// done false 7".
		button.checkSocialAction();
		assertTrue(!button.isChecked());
		draw(button);
		Robolectric.setupActivity(Activity.class).setContentView(button);
		// The view's own attach work ran: the layout from before the attach is no longer current.
		assertFalse(button.isLaidOut());
		// The click checks in: the expected list shows "action started", then checkInIsPerformed
		// reaching the listener as checkIsCompleted with true and 8, and no actionIsCompleted
		// call.
		button.performClick();
		assertTrue(button.isChecked());
		assertEquals("[check started, check done false 7, action started, check done true 8]", calls.toString());
	}
}
