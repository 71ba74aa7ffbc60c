/*
 * Builds a horizontal picker from an adapter. Each master element is a labelled block in a
 * scrolling row, and each block is split evenly into detail slots. The slot under the horizontal
 * centre of the view is the selection, and its label is shown in an overlay centred over that
 * point. setAdapter must be called first: it builds the views, then after layout pads the row by
 * half the view width and scrolls to the adapter's initial path. While the row moves, the scroll
 * callback recomputes the selection and starts a 200 ms polling loop, which reports the selection
 * to the adapter once a released touch leaves the offset unchanged.
 */
package biz.solvalor.utils.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratenix.social.R;

public class KBHorizontalPaginator extends FrameLayout {
	/**
	 * Touch and scroll state of this paginator.
	 */
	int initialScrollPosition;
	/**
	 * Set when reachMiddle starts the polling loop and cleared when the stop is reported, so only
	 * one loop is started per movement.
	 */
	boolean isInMove;
	/**
	 * Set on finger up or cancel and by setPositionAtIndexPath, cleared on finger down; the
	 * polling loop reports a stop only while this is true, so a finger held still keeps the loop
	 * running.
	 */
	boolean isInRelease;

	protected KBHorizontalPaginatorAdapter adapter;
	protected ImageButton reinitButton;
	/**
	 * Slot within the selected block; written by computeSelectedIndexes and
	 * setPositionAtIndexPath, read when the overlay is refreshed and the selection is reported.
	 */
	protected int selectedDetailIndex;
	protected int selectedMasterIndex;
	protected RelativeLayout overlayIndicator;
	protected TextView overlayValue;
	protected int overlayWidth;
	protected KBHorizontalScrollView scrollView;
	/**
	 * Milliseconds between two checks of the scroll offset in the polling loop.
	 */
	private static final int CHECK_DELAY = 200;
	/**
	 * Overlay text size in sp while the row is at rest; OVERLAY_VALUE_BIG is used while it moves.
	 */
	private static final float OVERLAY_VALUE_SMALL = 11;
	private static final float OVERLAY_VALUE_BIG = 19;
	/**
	 * Margin in dp on each side of a master label, which widens every block and therefore every
	 * detail slot.
	 */
	private static final int TEXTVIEW_MARGIN = 20;

	protected boolean isValueDragged = false;
	OnScrollStoppedListener onScrollStoppedListener;

	Runnable scrollerTask;

	public KBHorizontalPaginator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KBHorizontalPaginator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBHorizontalPaginator(Context context) {
		super(context);
	}

	private void buildScrollView(Context context) {
		scrollView = new KBHorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * Returns the scroll x that puts the left edge of the given slot under the view centre. The
	 * block's left minus the row's left padding (half the view width) centres the block's left
	 * edge, and slot width times detail index is added. Example: block width 300 with 3 details
	 * and detail 2 adds 100 * 2 = 200.
	 */
	private int computeOffsetforIndexPath(IndexPath indexPath) {
		int offset = 0;
		LinearLayout lineLayout = (LinearLayout) scrollView.getChildAt(0);
		View v = lineLayout.getChildAt(indexPath.master);
		offset = v.getLeft() - lineLayout.getPaddingLeft();
		int nbElements = adapter.nbDetailsElementsAtIndexPath(indexPath);
		// The division happens before the multiplication, so with width 301 and 3 details each
		// slot is 100 px.
		offset += v.getMeasuredWidth() / nbElements * indexPath.detail;
		return offset;
	}

	/**
	 * Finds the block whose [left, right) range contains the view centre in row coordinates (half
	 * the measured width plus scroll x), then the slot inside it. Both loops exit early by setting
	 * the counter to its bound.
	 */
	final void computeSelectedIndexes() {
		int position = scrollView.getMeasuredWidth() >> 1;
		position += scrollView.getScrollX();
		View v = null;
		for (int i = 0; i < adapter.nbMasterElements(); i++) {
			LinearLayout lineLayout = (LinearLayout) scrollView.getChildAt(0);
			View tmpV = lineLayout.getChildAt(i);
			int leftPos = tmpV.getLeft();
			int rightPos = tmpV.getLeft() + tmpV.getMeasuredWidth();
			if (leftPos <= position && rightPos > position) {
				selectedMasterIndex = i;
				i = adapter.nbMasterElements();
				v = tmpV;
			}
		}
		// If no block contains the centre point, both indexes keep their previous values.
		if (v == null)
			return;
		int totalWidth = v.getMeasuredWidth();
		IndexPath indexPath = new IndexPath(selectedMasterIndex, -1);
		// The adapter must report at least one detail here, since the block width is divided by
		// this count.
		int nbElements = adapter.nbDetailsElementsAtIndexPath(indexPath);
		int elementWidth = totalWidth / nbElements;
		// Pixels left over by the integer slot width match no slot. With width 301 and 3 slots, a
		// point at block left + 300 leaves selectedDetailIndex unchanged.
		for (int i = 0; i < nbElements; i++) {
			int leftPos = elementWidth * i + v.getLeft();
			int rightPos = elementWidth * (i + 1) + v.getLeft();
			if (leftPos <= position && rightPos > position) {
				selectedDetailIndex = i;
				i = nbElements;
			}
		}
	}

	private void displayComponents(Context ctx) {
		// 5 dp converted to pixels and rounded to the nearest pixel by adding 0.5 before the cast.
		int padding = (int) (5.0f * getResources().getDisplayMetrics().density + 0.5f);
		FrameLayout viewGroup = new FrameLayout(ctx);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		viewGroup.addView(scrollView, params);

		FrameLayout btnContainer = new FrameLayout(ctx);
		btnContainer.setPadding(padding, 0, padding, 0);
		btnContainer.setBackgroundColor(getResources().getColor(R.color.grid_timeline_bg_color));
		LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnParams.gravity = Gravity.CENTER_VERTICAL;
		// The reset button sits over the left end of the scroll view inside a container painted
		// with the background colour.
		btnContainer.addView(this.reinitButton, btnParams);
		LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		containerParams.gravity = Gravity.CENTER_VERTICAL;
		viewGroup.addView(btnContainer, containerParams);

		addView(viewGroup, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LayoutParams overlayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		overlayParams.gravity = Gravity.CENTER;
		// The overlay is centred on the paginator, over the same centre point that
		// computeSelectedIndexes reads.
		addView(overlayIndicator, overlayParams);
	}

	final void displayCurrentIndicatorValue() {
		// Posted, so the indexes are read when the runnable runs, not when this method is called.
		overlayValue.post(new Runnable() {				
			@Override
			public void run() {
				IndexPath indexPath = new IndexPath(selectedMasterIndex, selectedDetailIndex);
				String txt = adapter.labelForDetailAtIndexPath(indexPath);
				overlayValue.setText(txt);
			}
		});
	}

	final void displayInitialDetailValue() {
		overlayValue.post(new Runnable() {				
			@Override
			public void run() {
				computeSelectedIndexes();
				displayCurrentIndicatorValue();
			}
		});
	}

	/**
	 * Adds one block per master element, each wrapping its centred label plus both margins. These
	 * measured widths drive all offset and slot arithmetic.
	 */
	private void feedScrollView(Context ctx) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout lineContainer = new LinearLayout(ctx);
		lineContainer.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < adapter.nbMasterElements(); i++) {
			RelativeLayout containerLayout = new RelativeLayout(ctx);
			containerLayout.setBackgroundResource(R.drawable.bg_paginator_element);
			TextView tv = new TextView(ctx);
			// A detail of -1 marks an index path where only the master index matters.
			IndexPath indexPath = new IndexPath(i, -1);
			tv.setText(adapter.labelForMasterAtIndexPath(indexPath));
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(getResources().getColor(R.color.grid_timeline_text_color));
			RelativeLayout.LayoutParams paramsDraw = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsDraw.addRule(RelativeLayout.CENTER_IN_PARENT);
			paramsDraw.rightMargin = paramsDraw.leftMargin = (int) (TEXTVIEW_MARGIN * getContext().getResources().getDisplayMetrics().density + 0.5f);
			containerLayout.addView(tv, paramsDraw);

			lineContainer.addView(containerLayout, params);
		}
		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollView.addView(lineContainer, scrollParams);
	}

	private void initOverlayIndicator(Context ctx) {
		overlayIndicator = new RelativeLayout(ctx);
		overlayValue = new TextView(ctx);
		overlayValue.setTextColor(Color.WHITE);
		overlayValue.setBackgroundResource(R.drawable.paginator_overlay_indicator_border);
		overlayValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, OVERLAY_VALUE_SMALL);
		overlayValue.setTypeface(null, Typeface.BOLD);
		ImageView overlayDraw = new ImageView(ctx);
		overlayDraw.setImageResource(R.drawable.paginator_overlay_indicator);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams paramsDraw = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsDraw.addRule(RelativeLayout.CENTER_IN_PARENT);
		overlayIndicator.addView(overlayDraw, paramsDraw);
		overlayIndicator.addView(overlayValue, params);
		overlayValue.setGravity(Gravity.CENTER);
	}

	private void initReinitButton(Context ctx) {
		reinitButton = new ImageButton(ctx);
		reinitButton.setBackgroundResource(R.drawable.paginator_btn_reset);
		reinitButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Jumps back to the adapter's initial path and reports it at once, without waiting
				// for the polling loop.
				IndexPath indexPath = adapter.initialIndexPath();
				setPositionAtIndexPath(indexPath);
				adapter.didSelectDetailAtIndexPath(indexPath);
			}
		});
	}

	private void initScrollView(Context ctx) {
		// Clears earlier children, so a second setAdapter rebuilds the whole component.
		removeAllViews();
		buildScrollView(ctx);
		feedScrollView(ctx);
		// Posted so that it runs after layout, when the scroll view's measured width is known.
		scrollView.post(new Runnable() {				
			@Override
			public void run() {
				initScrollViewPosition();
				displayInitialDetailValue();
			}
		});
	}

	final void initScrollViewPosition() {
		int screenWidth = this.scrollView.getMeasuredWidth();
		// Half the view width of padding on each side lets the first block's left edge and the
		// last block reach the centre. Example: width 1080 gives 540 on each side.
		int padding = screenWidth >> 1;
		scrollView.getChildAt(0).setPadding(padding, 0, padding, 0);
		final IndexPath indexPath = adapter.initialIndexPath();
		// Posted so that the row is laid out again with the new padding before block positions are
		// read.
		this.scrollView.post(new Runnable() {				
			@Override
			public void run() {
				setPositionAtIndexPath(indexPath);
				adapter.didSelectDetailAtIndexPath(indexPath);
			}
		});
	}

	/**
	 * The scroll view, overlay and reset button must all exist before displayComponents adds them,
	 * which this order ensures.
	 */
	private void prepareComponents(Context context) {
		this.setBackgroundColor(getResources().getColor(R.color.grid_timeline_bg_color));
		initScrollView(context);
		initOverlayIndicator(context);
		initReinitButton(context);
		displayComponents(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean release = ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL;
		boolean down = ev.getAction() == MotionEvent.ACTION_DOWN;
		if (release)
			isInRelease = true;
		else if (down) {
			// The offset at finger down is the baseline the polling loop compares against; move
			// events change neither flag.
			initialScrollPosition = scrollView.getScrollX();
			isInRelease = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	public final boolean isValueDragged() {
		return isValueDragged;
	}

	/**
	 * Builds every child view and wires the scroll, polling and stop callbacks, so nothing else
	 * works until this has run.
	 */
	public void setAdapter(KBHorizontalPaginatorAdapter adapter) {
		this.adapter = adapter;
		this.prepareComponents(this.getContext());
		// Compares the offset with the one recorded one delay earlier. Example: released at 400
		// and at 450 after 200 ms, it re-posts; at 450 again on the next check, it reports the
		// stop.
		scrollerTask = new Runnable() {
			public void run() {
				int newPosition = scrollView.getScrollX();
				if (initialScrollPosition - newPosition == 0 && isInRelease) {
					isInRelease = false;
					if (onScrollStoppedListener != null) {
						onScrollStoppedListener.onScrollStopped();
					}
				} else {
					// Runs on every check that sees movement or an unreleased touch, so
					// onScrollStarted can fire many times in one gesture.
					onScrollStoppedListener.onScrollStarted();
					initialScrollPosition = scrollView.getScrollX();
					scrollView.postDelayed(scrollerTask, CHECK_DELAY);
				}
			}
		};
		onScrollStoppedListener = new OnScrollStoppedListener() {			
			@Override
			public void onScrollStopped() {
				// Clearing isInMove lets the next reachMiddle start a new polling loop.
				isInMove = false;
				IndexPath indexPath = new IndexPath(selectedMasterIndex, selectedDetailIndex);
				adapter.didSelectDetailAtIndexPath(indexPath);
				overlayValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, OVERLAY_VALUE_SMALL);
			}

			@Override
			public void onScrollStarted() {
				overlayValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, OVERLAY_VALUE_BIG);				
			}
		};
		scrollView.setListener(new KBHorizontalScrollView.KBHorizontalScrollViewListener() {			
			@Override
			public void reachMiddle(KBHorizontalScrollView scrollView) {
				if (reinitButton.getVisibility() == View.GONE) {
				}
				if (!isInMove) {
					isInMove = true;					
					startScrollerTask();
				}
				computeSelectedIndexes();
				displayCurrentIndicatorValue();
			}

			@Override
			public void reachEnd(KBHorizontalScrollView scrollView) {
			}

			@Override
			public void reachBeginning(KBHorizontalScrollView scrollView) {
			}
		});
	}

	public void setPositionAtIndexPath(IndexPath indexPath) {
		// The scroll below can start the polling loop through reachMiddle, and this flag lets that
		// loop report a stop once the offset is steady.
		isInRelease = true;
		int offset = computeOffsetforIndexPath(indexPath);
		scrollView.scrollTo(offset, 0);
		// Assigned after scrollTo so they override what the scroll callback computed from the
		// centre point.
		selectedMasterIndex = indexPath.master;
		selectedDetailIndex = indexPath.detail;
		displayCurrentIndicatorValue();
	}

	public final void setValueDragged(boolean isValueDragged) {
		this.isValueDragged = isValueDragged;
	}

	public void startScrollerTask()
	{
		// Records the baseline, then the first comparison runs after CHECK_DELAY.
		initialScrollPosition = scrollView.getScrollX();
		scrollView.postDelayed(scrollerTask, CHECK_DELAY);
	}

	public static class IndexPath {
		public int master;
		public int detail;

		public IndexPath(int master, int detail) {
			this.master = master;
			this.detail = detail;
		}
	}

	/**
	 * Supplies counts and labels for the picker. didSelectDetailAtIndexPath is called after the
	 * initial positioning, after a reset and on each reported scroll stop.
	 */
	public interface KBHorizontalPaginatorAdapter {
		
		int nbMasterElements();
		
		int nbDetailsElementsAtIndexPath(IndexPath indexPath);
		
		String labelForMasterAtIndexPath(IndexPath indexPath);
		
		String labelForDetailAtIndexPath(IndexPath indexPath);
		
		IndexPath initialIndexPath();
		
		void didSelectDetailAtIndexPath(IndexPath indexPath);

	}

	public interface OnScrollStoppedListener {
		void onScrollStopped();
		void onScrollStarted();

	}

}
