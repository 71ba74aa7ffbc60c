/*
 * Horizontal scroll view that sorts every scroll change by its new left offset into beginning (0),
 * end (the largest offset) or middle, and forwards it to one optional listener. Changes are
 * ignored until a listener is set.
 */
package biz.solvalor.utils.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class KBHorizontalScrollView extends HorizontalScrollView {

	private KBHorizontalScrollViewListener listener;

	public KBHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KBHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (listener != null) {
			View v = getChildAt(0);
			// Scroll position at which the child's right edge meets the viewport's right edge, inside
			// the padding.
			int maxPos = v.getWidth() - getWidth() + getPaddingLeft() + getPaddingRight();
			// Both ends match only by exact equality, so any other offset, including one past
			// maxPos, is reported as middle.
			if (l == 0) {
				listener.reachBeginning(this);
			} else if (l == maxPos) {
				listener.reachEnd(this);
			} else {
				listener.reachMiddle(this);
			}
		}

	}

	public void setListener(KBHorizontalScrollViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Each callback receives the scroll view that fired it, so one listener can serve several
	 * views.
	 */
	public interface KBHorizontalScrollViewListener {
		
		void reachMiddle(KBHorizontalScrollView scrollView);
		
		void reachEnd(KBHorizontalScrollView scrollView);
		
		void reachBeginning(KBHorizontalScrollView scrollView);

	}

}
