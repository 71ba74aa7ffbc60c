/*
 * Check-in button that passes its two requests, checking the current state and performing the
 * check-in, to a KBSocialCheckInListener after signalling the start to the inherited listener.
 * Results come back through checkInIsPerformed or checkIsPerformed. Both set the checked state and
 * report completion with the check-in count. setCheckInListener must be called before either
 * request.
 */
package biz.solvalor.utils.components;

import android.content.Context;
import android.util.AttributeSet;

public class KBSocialCheckInButton extends KBAbstractSocialButton {
	
	KBSocialCheckInListener checkInListener;

	public KBSocialCheckInButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KBSocialCheckInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBSocialCheckInButton(Context context) {
		super(context);
	}
	
	/**
	 * Updates the checked state before notifying the inherited listener, so the listener sees the
	 * new state; checkIsPerformed does the same.
	 */
	public void checkInIsPerformed(boolean isChecked, int nbCheckins){
		this.setChecked(isChecked);
		listener.checkIsCompleted(isChecked, nbCheckins);
	}
	
	public void checkIsPerformed(boolean isChecked, int nbCheckins){
		this.setChecked(isChecked);
		listener.checkIsCompleted(isChecked, nbCheckins);
	}
	
	@Override
	public void checkSocialAction() {
		// The start is signalled before the check is handed off, so it precedes any result the
		// check-in listener reports back.
		listener.checkIsStarted();
		checkInListener.checkCheckIn(this);
	}

	@Override
	public void doSocialAction() {
		listener.actionIsStarted();
		this.checkInListener.checkIn(this);		
	}

	/**
	 * @param checkInListener the checkInListener to set
	 */
	public final void setCheckInListener(KBSocialCheckInListener checkInListener) {
		this.checkInListener = checkInListener;
	}

	/**
	 * Receives the button itself, so an implementation can report its result through the button's
	 * result methods.
	 */
	public interface KBSocialCheckInListener {
		
		void checkIn(KBSocialCheckInButton btn);
		
		void checkCheckIn(KBSocialCheckInButton btn);
		
		/**
		 * Get the text for the checkiners.
		 */
		String getCheckinersText(int nbCheckinsers);

	}

}
