/*
 * A GridView that can show header views above its items. Each header is recorded as a
 * HeaderViewInfo that wraps the view in a HeaderFrameLayout. setAdapter hands that list and the
 * real adapter to a HeaderGridAdapter, and onMeasure keeps the wrapper's column count in step with
 * the grid. Headers must therefore be added before a plain adapter is set, and column width and
 * spacing are read by reflection below Jelly Bean.
 */
package com.solvarex.gameone.fragment.adapters;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.HeaderFrameLayout;
import unnamed.HeaderGridAdapter;
import unnamed.HeaderViewInfo;

public class HeaderGridView extends GridView
{	
	private static final String TAG = "HeaderGridView";
	private ArrayList <HeaderViewInfo> headerViews = new ArrayList<HeaderViewInfo>();
	
	public HeaderGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	public HeaderGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public HeaderGridView(Context context)
	{
		super(context);
		initView();
	}

	private void initView()
	{
		// Calls super because this class's own setClipChildren ignores every call.
		super.setClipChildren(false);
	}

	@Override
	public void setClipChildren(boolean clipChildren)
	{
		/* Ignored: clipping stays disabled as set in initView() */
	}

	private void removeHeaderFromList(View child, ArrayList<HeaderViewInfo> infos)
	{
		int cnt = infos.size();
		
		for (int i=0; i<cnt; i++)
		{
			// Matches by identity against the wrapped view, not its container; only the first
			// match is removed, and the break stops the loop before the shifted indexes are read.
			if ( infos.get(i).view == child)
			{
				infos.remove(i);
				break;
			}
		}
	}
	
	public void addHeaderView(View v)
	{
		addHeaderViewWithData(v, null, true);
	}
	
	public void addHeaderViewWithData(View v, Object data, boolean isSelectable)
	{
		ListAdapter adapter = getAdapter();
		
		// A plain adapter means setAdapter ran without headers, so no wrapper exists to show a new
		// header.
		if (adapter != null && !(adapter instanceof HeaderGridAdapter))
		{
			throw new IllegalStateException(
					"Cannot add header view to grid -- setAdapter has already been called.");
		}
		
		HeaderViewInfo descriptor = new HeaderViewInfo(null);
		
    	FrameLayout fl = new HeaderFrameLayout(this, getContext());
    	
    	fl.addView(v);
    	
    	// The original view is kept so removeHeaderFromList can match it.
    	descriptor.view = v;
    	descriptor.viewContainer = fl;
    	descriptor.data = data;
    	descriptor.isSelectable = isSelectable;
		
		headerViews.add(descriptor);
		
		// in the case of re-adding a header view, or adding one later on,
		// we need to notify the observer
		if (adapter != null)
		{
			((HeaderGridAdapter) adapter).notifyHeadersChanged();
		}
	}
	
	public boolean removeHeaderView(View v)
	{
		boolean returnValue = false;
		
		if (headerViews.size() > 0)
		{
			ListAdapter adapter = getAdapter();
			
			// Returns true only when the adapter reports removing the header; the local entry is
			// dropped either way, so with no adapter yet the result is false.
			if (adapter != null && ((HeaderGridAdapter) adapter).removeHeader(v))
			{
				returnValue = true;
			}
			removeHeaderFromList(v, headerViews);
		}
		
		return returnValue;
	}
	
	@Override
	public int getColumnWidth()
	{
		int columnWidth = -1;
		
		// API 16 added a public getter; older versions read the private mColumnWidth field, and a
		// missing field becomes a RuntimeException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			columnWidth = super.getColumnWidth();
		else
		{
			try 
			{
				Field mColumnWidth = GridView.class.getDeclaredField("mColumnWidth");
				mColumnWidth.setAccessible(true);
				columnWidth = (Integer) mColumnWidth.get(this);
				mColumnWidth.setAccessible(false);
			} 
			catch (NoSuchFieldException e) 
			{
				throw new RuntimeException(e);
			} 
			catch (IllegalAccessException e) 
			{
				throw new RuntimeException(e);
			}
		}
		
		return columnWidth;
	}
	
	@Override
	public int getHorizontalSpacing()
	{
		
		int horizontalSpacing = -1;
		
		// Same reflection fallback as getColumnWidth, applied to mHorizontalSpacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			horizontalSpacing = super.getHorizontalSpacing();
		else
		{
			try 
			{
				Field mHorizontalSpacing = GridView.class.getDeclaredField("mHorizontalSpacing");
				mHorizontalSpacing.setAccessible(true);
				horizontalSpacing = (Integer) mHorizontalSpacing.get(this);
				mHorizontalSpacing.setAccessible(false);
			} 
			catch (NoSuchFieldException e) 
			{
				throw new RuntimeException(e);
			} 
			catch (IllegalAccessException e) 
			{
				throw new RuntimeException(e);
			}
		}
		
		return horizontalSpacing;
	}
	
	public int getHeaderViewCount()
	{
		return headerViews.size();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		ListAdapter adapter = getAdapter();
		
		// Runs after super.onMeasure so the wrapper gets the column count computed for this
		// measure.
		if (adapter != null && adapter instanceof HeaderGridAdapter)
			((HeaderGridAdapter) adapter).setNumColumns(getNumColumns());
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (headerViews.size() > 0)
		{
			final HeaderGridAdapter headerViewListAdapter = new HeaderGridAdapter(headerViews, adapter);

			int numColumns = getNumColumns();
			// Values of 1 or less are not passed on; onMeasure supplies the measured count later.
			if (numColumns > 1)
				headerViewListAdapter.setNumColumns(numColumns);

			super.setAdapter(headerViewListAdapter);
		}
		else
		{
			// Without headers the adapter is set unwrapped, and from then on addHeaderView throws.
			super.setAdapter(adapter);
		}
	}
	
	
	
	
}
