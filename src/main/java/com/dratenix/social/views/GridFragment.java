/*
 * Shows a channel-by-channel program grid for one half-hour slot, which the user picks on a day
 * and time paginator or reaches by swiping the channel list. refreshContent starts BuildGridTask,
 * which fills gridDates in the background and then calls displayGrid; displayGrid makes this
 * fragment the paginator's adapter, with one master element per day and 48 detail elements per
 * day. Picking a slot, or swiping, goes through getProgramFromDate, which records the slot in
 * selectedIndexPath and position and then requests the grid for it. parseAsyncSuccess turns the
 * "channels" array into currentChannels and binds GridFragmentBaseAdapter, whose rows come from
 * buildRowForChannel using the selected slot.
 */
package com.dratenix.social.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import biz.solvalor.utils.components.KBHorizontalPaginator;
import biz.solvalor.utils.components.KBHorizontalPaginator.IndexPath;
import biz.solvalor.utils.components.KBHorizontalPaginator.KBHorizontalPaginatorAdapter;

import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Channel;
import com.dratenix.social.models.Program;
import com.dratenix.utils.DratenixTools.DratenixGlobal;
import com.dratenix.utils.DratenixTools.DratenixGrid;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.AQuery;

public class GridFragment extends DratenixAbstractFragment implements KBHorizontalPaginatorAdapter
{
    /**
     * One midnight per offered day, with index 0 being today; buildGridDates replaces the whole
     * list rather than editing it.
     */
    private List<DateMidnight> gridDates = new ArrayList<DateMidnight>( 0 );
    private int nbDays;
    /**
     * Null until the first grid response is parsed; the list adapter that reads it is bound only
     * in the same step that sets it.
     */
    private List<Channel> currentChannels;
    /**
     * Set in getProgramFromDate before the request whose response binds the rows, so
     * buildRowForChannel can rely on it through getSelectedDateTime.
     */
    protected KBHorizontalPaginator.IndexPath selectedIndexPath;

    /**
     * Flat slot index, master * 48 + detail, so swipe navigation can step across day boundaries
     * with plain arithmetic.
     */
    protected int position = 0;

    protected KBHorizontalPaginator paginator;

    public GridFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        if ( getArguments() != null )
        {
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Inflate the layout for this fragment
        View result = inflater.inflate( R.layout.grid_fragment, container, false );
        // aq must exist before refreshContent below, which uses it to show the loading view.
        aq = new AQuery( getActivity(), result );
        aq.id( R.id.share_btn ).visible().clicked( this, "openSharePublicationMenu" );
        // Assigned before refreshContent so that displayGrid, run when the task finishes, has a
        // paginator to attach to.
        paginator = (KBHorizontalPaginator)result.findViewById( R.id.paginator );
        refreshContent();
        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void getProgramFromDate( KBHorizontalPaginator.IndexPath indexPath )
    {
        selectedIndexPath = indexPath;
        // With 48 half-hour slots per day, master 1 and detail 3 give position 51, and below hour
        // 1 and minutes 30.
        position = selectedIndexPath.master * 48 + selectedIndexPath.detail;
        int hour = selectedIndexPath.detail / 2;
        int minutes = selectedIndexPath.detail % 2 != 0 ? 30 : 0;
        @SuppressWarnings ("deprecation")
        DateMidnight midnight = gridDates.get( selectedIndexPath.master );
        // withTime moves a time that a daylight saving change skips to the first one after it.
        DateTime currentDate = midnight.toDateTime().withTime( hour, minutes, 0, 0 );
        // Start of the slot in seconds since the epoch, sent as a string parameter.
        long fromDateTimeStamp = currentDate.getMillis() / 1000;
        try
        {
            // The action string is the one parseAsyncSuccess checks for; an exception here is
            // dropped, and position and selectedIndexPath have already changed by then.
            doAsync( getActivity().getString( R.string.grid ), true, "fromDate_timestamp_str", fromDateTimeStamp + "", "duration_str", 1800 + "" );
        }
        catch ( Exception e )
        {

        }
    }

    private DateTime getSelectedDateTime()
    {
        // Takes today's date from the current clock, sets the slot's time and then adds master
        // days; e.g. master 2 and detail 37 give 18:30 two days from today, in the default zone.
        DateTime now = new DateTime();
        int hour = selectedIndexPath.detail / 2;
        int minutes = selectedIndexPath.detail % 2 == 0 ? 0 : 30;
        return now.withTime( hour, minutes, 0, 0 ).plusDays( selectedIndexPath.master );
    }

    /**
     * Adds a grid fling gesture detection
     */
    private void initializeSwipeGestureDetector()
    {
        // The listener hands every touch on the channel list to the detector and returns its
        // answer; GridGestureDetector turns horizontal flings into goToNextHour or
        // goToPreviousHour.
        final GestureDetector gesture = new GestureDetector( getActivity(), new GridGestureDetector( this ) );
        aq.id( R.id.gridListView ).getView().setOnTouchListener( new OnTouchListener()
        {
            @SuppressLint ("ClickableViewAccessibility")
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                return gesture.onTouchEvent( event );
            }
        } );
    }

    protected void buildGridDates()
    {
        // Both ends are cut to midnight, so nbDays counts whole days from today up to but not
        // including the last guide day; e.g. a limit three days ahead gives three entries starting
        // today, and a zero or negative count leaves the list empty.
        long todayTimeStamp = new Date().getTime();
        nbDays = Days.daysBetween( new DateMidnight( todayTimeStamp ), new DateMidnight( maxGuideDateTimeStamp ) ).getDays();
        // Runs on a background thread from BuildGridTask; displayGrid reads the list only after
        // this finishes. Each refresh builds the days anew and then replaces the list.
        List<DateMidnight> dates = new ArrayList<DateMidnight>( 0 );
        for ( int i = 0; i < nbDays; i++ )
        {
            // Each entry is built from the same todayTimeStamp, so the days stay consecutive even
            // if midnight passes during the loop.
            DateMidnight midnight = new DateMidnight( todayTimeStamp ).plusDays( i );
            dates.add( midnight );
        }
        gridDates = dates;
    }

    protected View buildRowForChannel( int index, View row )
    {
        // A recycled row is reused as it is; its container is cleared below so that cells from the
        // channel it showed before do not remain.
        if ( row == null )
        {
            row = getActivity().getLayoutInflater().inflate( R.layout.grid_row, null );
        }
        Channel channel = currentChannels.get( index );
        AQuery query = new AQuery( row );
        query.id( R.id.channel_image ).image( channel.getChannelImage(), DratenixGlobal.getImageLoadingOptions( query, channel.getChannelImage(), -1, -1, true ) );
        LinearLayout layout = DratenixGrid.buildChannelContainer( query );
        layout.removeAllViews();
        DateTime date = getSelectedDateTime();

        // Both period bounds come from the one selected slot, so every row covers the same window
        // and its cells are weighted against it.
        DateTime beginOfPeriod = DratenixGrid.getBeginOfPeriod( date );
        DateTime endOfPeriod = DratenixGrid.getEndOfPeriod( date );

        for ( int j = 0; j < channel.getPrograms().size(); j++ )
        {
            Program program = channel.getPrograms().get( j );

            LinearLayout cell = (LinearLayout)getLayoutInflater( null ).inflate( R.layout.grid_program_view, null );
            AQuery cellQuery = new AQuery( cell );
            int layoutWeight = DratenixGrid.getProgramLayoutWeight( program, beginOfPeriod, endOfPeriod );

            DratenixGrid.buildLayoutForProgram( (SocialActivity)getActivity(), cellQuery, program, layoutWeight );

            // A zero width with a weight makes the LinearLayout share the row width among cells in
            // proportion to their weights.
            LayoutParams lParams = new LayoutParams( 0, LayoutParams.MATCH_PARENT, layoutWeight );
            layout.addView( cell, lParams );
        }
        return row;
    }

    @Override
    public void didSelectDetailAtIndexPath( IndexPath indexPath )
    {
        paginator.setValueDragged( true );
        getProgramFromDate( indexPath );
    }

    protected void displayGrid()
    {
        aq.id( R.id.loading ).gone();
        // Attached only after buildGridDates has filled gridDates, which nbMasterElements and
        // labelForMasterAtIndexPath read.
        paginator.setAdapter( this );
    }

    @Override
    public IndexPath initialIndexPath()
    {
        DateTime now = new DateTime();
        int hour = now.hourOfDay().get();
        int minutes = now.minuteOfHour().get();
        // Picks the current half-hour slot on day 0, e.g. 14:45 gives 29 and 14:30 gives 29.
        int index = ( hour * 2 );
        if ( minutes >= 30 )
        {
            index++;
        }
        return new IndexPath( 0, index );
    }

    @Override
    public int nbMasterElements()
    {
        return gridDates.size();
    }

    @Override
    public int nbDetailsElementsAtIndexPath( IndexPath indexPath )
    {
        // Two slots an hour for 24 hours, matching the 48 used in position and in the hour
        // navigation.
        return 48;
    }

    @Override
    public String labelForMasterAtIndexPath( IndexPath indexPath )
    {
        DateMidnight midnight = gridDates.get( indexPath.master );
        // Weekday name and day number in French, then the month number after a slash.
        return midnight.dayOfWeek().getAsText( Locale.FRENCH ) + " " + midnight.dayOfMonth().getAsText( Locale.FRENCH ) + "/" + midnight.monthOfYear().getAsString();
    }

    @Override
    public String labelForDetailAtIndexPath( IndexPath indexPath )
    {
        int hour = indexPath.detail / 2;
        int mins = indexPath.detail % 2 == 0 ? 0 : 30;
        // Pads hour and minutes to two digits; e.g. detail 19 gives 09:30 and detail 20 gives
        // 10:00.
        return ( hour <= 9 ? "0" + hour : hour ) + ":" + ( mins <= 9 ? "0" + mins : mins );
    }

    @Override
    protected void parseAsyncError( int code, String action )
    {
        Toast.makeText( getActivity(), code + " | Erreur en récupèrant la grille des programmes.", Toast.LENGTH_SHORT ).show();
    }

    @Override
    protected void parseAsyncSuccess( int code, JSONObject json, String action ) throws JSONException
    {
        // Responses for any other action are ignored.
        if ( action.equals( getString( R.string.grid ) ) )
        {
            currentChannels = Channel.buildWithJsonArray( json.getJSONArray( "channels" ) );
            // Runs again on each grid response, which replaces the earlier touch listener, and the
            // new adapter rebuilds every row for the new slot.
            initializeSwipeGestureDetector();
            aq.id( R.id.gridListView ).adapter( new GridFragmentBaseAdapter( this ) );
        }
    }

    protected Channel getChannelAtIndexInList( int index )
    {
        return currentChannels.get( index );
    }

    protected int getNumberOfChannelsInList()
    {
        return currentChannels.size();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
    }

    @Override
    public int onBackPressed()
    {
        return DratenixAbstractActivity.BACK_NOT_CONSUMED;
    }

    @Override
    public void onInflate( Activity activity, AttributeSet attrs, Bundle savedInstanceState )
    {
        super.onInflate( activity, attrs, savedInstanceState );
    }

    @Override
    public void refreshContent()
    {
        // Does nothing while maxGuideDateTimeStamp is zero or below, and the loading view keeps
        // its state.
        if ( maxGuideDateTimeStamp > 0 )
        {
            aq.id( R.id.loading ).visible();
            new BuildGridTask( this ).execute( "" );
        }
    }

    public void openSharePublicationMenu( View button )
    {
        ( (SocialActivity)getActivity() ).switchToCommentView();
    }

    protected void goToNextHour()
    {
        int index = position + 1;
        // Moves one half-hour slot and rolls over to the next day, e.g. position 47 gives (1, 0).
        // The last slot of the last day stays.
        if ( index >= gridDates.size() * 48 )
        {
            return;
        }
        // Splits the flat index back into day and slot, e.g. 95 gives (1, 47); getProgramFromDate
        // then updates position.
        IndexPath indexPath = new IndexPath( index / 48, index % 48 );
        paginator.setPositionAtIndexPath( indexPath );
        getProgramFromDate( indexPath );
    }

    protected void goToPreviousHour()
    {
        int index = position - 1;
        // The first slot of today stays.
        if ( index < 0 )
        {
            return;
        }
        // E.g. position 48 gives index 47, which is (0, 47), the last slot of the day before.
        IndexPath indexPath = new IndexPath( index / 48, index % 48 );
        paginator.setPositionAtIndexPath( indexPath );
        getProgramFromDate( indexPath );
    }

}
