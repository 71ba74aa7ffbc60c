/*
 * Feeds the channel list from the fragment: the count and items come from currentChannels, row
 * views come from buildRowForChannel, and each id is the row's position.
 */
package com.dratenix.social.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

class GridFragmentBaseAdapter extends BaseAdapter
{

    GridFragment fragment;

    public GridFragmentBaseAdapter( GridFragment fragment )
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
        return fragment.getNumberOfChannelsInList();
    }

    @Override
    public Object getItem( int index )
    {
        return fragment.getChannelAtIndexInList( index );
    }

    @Override
    public long getItemId( int index )
    {
        return index;
    }

    @Override
    public View getView( int index, View row, ViewGroup viewGroup )
    {
        return fragment.buildRowForChannel( index, row );
    }

}
