/*
 * Lays every adapter cell out left to right at the list's own height and scrolls the row sideways
 * under a drag, clamped to the content. A DataSetObserver rebuilds all cells from the adapter on
 * each change, one child per position, so a child's index equals its adapter position; the tap,
 * selection and item-id lookups rely on that. Touches go wholly to a GestureDetector: a tap
 * selects and reports the cell under the finger at once, while setSelection reports later through
 * a main-thread Handler. OnDestroy drops pending reports and the adapter observer.
 */
package com.evrenex.hj_story;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows every adapter cell side by side at the list's height and scrolls them sideways by drag.
 * The cells are rebuilt whenever the adapter reports a data change. A tap selects the cell under
 * the finger and reports it at once; setSelection reports later, from the main Handler.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private int mSelectedPosition = INVALID_POSITION;
	/**
	 * Sum of the laid-out cell widths, set in onLayout; it bounds scrolling.
	 */
	private int mContentWidth = 0;
	/**
	 * True once the current gesture has been judged horizontal; reset on each down.
	 */
	private boolean mDraggingX = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector mGesture;

	/**
	 * A change and an invalidation both rebuild every cell from scratch.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildCells();
		}
		@Override
		public void onInvalidated() {
			rebuildCells();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true keeps the detector receiving the rest of this gesture.
				mDraggingX = false;
				return true;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The first step whose sideways motion outweighs its vertical one claims the
				// gesture; from then on the parent may not intercept, so an enclosing vertical
				// scroll view leaves the drag to this list.
				if (!mDraggingX && Math.abs(distanceX) > Math.abs(distanceY)) {
					mDraggingX = true;
					if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous x minus the current one, so moving the finger 10 px
				// left scrolls 10 px further right.
				if (mDraggingX) scrollClamped(getScrollX() + (int)distanceX);
				return true;
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Converts the tap to content coordinates: a tap at x 50 with scrollX 200 is
				// content x 250, inside a cell spanning 200 to 320.
				int x = (int)e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						mSelectedPosition = i;
						notifySelected(i);
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unhooked first so its changes stop rebuilding this list; a null
		// adapter just empties it.
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
		rebuildCells();
	}

	@Override
	public int getCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	@Override
	public View getSelectedView() {
		// getChildAt gives null for INVALID_POSITION or any index without a cell.
		return getChildAt(mSelectedPosition);
	}

	@Override
	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	/**
	 * Remembers the position and reports it to the OnItemSelectedListener after the current call
	 * returns, like an AdapterView's selection notice. Nothing is reported if it has no cell then.
	 */
	@Override
	public void setSelection(final int position) {
		mSelectedPosition = position;
		mHandler.post(new Runnable() {
			public void run() {
				notifySelected(position);
			}
		});
	}

	/**
	 * Drops pending notices, the adapter observer and the cells.
	 */
	public void OnDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		setAdapter(null);
	}

	private void notifySelected(int position) {
		View cell = getChildAt(position);
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (cell != null && listener != null) {
			// Without an adapter the reported item id is 0.
			listener.onItemSelected(this, cell, position, mAdapter != null ? mAdapter.getItemId(position) : 0);
		}
	}

	private void rebuildCells() {
		// Each cell is created anew with no convertView, so a rebuild discards every previous cell
		// view.
		removeAllViewsInLayout();
		for (int i = 0; i < getCount(); i++) {
			View cell = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = cell.getLayoutParams();
			if (params == null) {
				// Cells without params wrap their content in width and fill the list's height.
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// addViewInLayout skips a layout request per cell; the single requestLayout below
			// covers them all.
			addViewInLayout(cell, -1, params, true);
		}
		requestLayout();
		invalidate();
	}

	private void scrollClamped(int x) {
		// Content 500 wide in a 320 wide list allows 0 to 180; content narrower than the list pins
		// the scroll to 0.
		int max = Math.max(0, mContentWidth - getWidth());
		scrollTo(Math.max(0, Math.min(x, max)), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each cell is forced to the list's measured height; a fixed width in its params is kept,
		// otherwise the cell takes its natural width.
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getLayoutParams().width;
			int widthSpec = width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mContentWidth = x;
		// Re-clamps the scroll after the content width changes, such as when cells were removed.
		scrollClamped(getScrollX());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every event keeps the whole gesture here, including the up that completes a
		// tap.
		mGesture.onTouchEvent(event);
		return true;
	}
}
