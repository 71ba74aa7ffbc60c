/*
 * Turns horizontal flings on the channel list into moves of one half-hour slot on the fragment,
 * ignoring flings that travel too far vertically.
 */
package com.dratenix.social.views;

import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;

public class GridGestureDetector extends SimpleOnGestureListener
{

    GridFragment fragment;

    public GridGestureDetector( GridFragment fragment )
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onDown( MotionEvent e )
    {
        // Returning true claims the touch sequence; without it GestureDetector would not report
        // the fling.
        return true;
    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
    {
        try
        {
            // Flings that move more than 250 vertically are ignored.
            if ( Math.abs( e1.getY() - e2.getY() ) > 250 )
            {
                return false;
            }

            // A leftward fling longer than 80 and faster than 100 goes forward; e.g. x from 400 to
            // 250 is 150, so the next slot loads.
            if ( e1.getX() - e2.getX() > 80 && Math.abs( velocityX ) > 100 )
            {
                fragment.goToNextHour();
            }
            else if ( e2.getX() - e1.getX() > 80 && Math.abs( velocityX ) > 100 )
            {
                fragment.goToPreviousHour();
            }
        }
        catch ( Exception e )
        {}

        // Errors from the fragment calls are dropped, and the base result is returned, which is
        // false for SimpleOnGestureListener.
        return super.onFling( e1, e2, velocityX, velocityY );
    }
}
