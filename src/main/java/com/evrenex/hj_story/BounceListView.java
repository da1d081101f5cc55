package com.evrenex.hj_story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * Vertical ScrollView that tells its BounceDelegate, once per drag, when the finger drags past the
 * top (OnBounceY(true)) or past the bottom (OnBounceY(false)). Touches are watched in
 * dispatchTouchEvent, because the thumbnail lists inside take the touches that start on them;
 * a drag a child has claimed sideways is ignored.
 */
public class BounceListView extends ScrollView {
	public interface BounceDelegate {
		public void OnBounceY(boolean top);
	}

	private BounceDelegate bounceDelegate;
	private float downX, downY, lastY;
	private boolean bounced = false;
	private boolean childDragging = false;

	public BounceListView(Context context) {
		super(context);
	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetBounceDelegate(BounceDelegate delegate) {
		bounceDelegate = delegate;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		childDragging = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = lastY = event.getY();
				bounced = false;
				childDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - lastY;
				lastY = event.getY();
				// Only a vertical drag beyond the touch slop counts; the last step gives its direction.
				float totalY = Math.abs(event.getY() - downY);
				boolean vertical = totalY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
						&& totalY > Math.abs(event.getX() - downX);
				if (!bounced && !childDragging && vertical && dy != 0 && bounceDelegate != null) {
					boolean top = dy > 0;
					if (!canScrollVertically(top ? -1 : 1)) {
						bounced = true;
						bounceDelegate.OnBounceY(top);
					}
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}
}
