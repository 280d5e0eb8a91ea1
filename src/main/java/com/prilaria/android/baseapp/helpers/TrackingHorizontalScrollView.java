/*
 * Forwards the scroll and layout callbacks of a horizontal scroll view to one optional delegate.
 * Each callback runs after the superclass has handled the event, so the delegate sees the scroll
 * offset and child positions that are already updated.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its delegate when it scrolls and when a layout pass completes.
 */
public class TrackingHorizontalScrollView extends HorizontalScrollView {

    public interface TrackingHorizontalScrollViewDelegate {
        /**
         * l and t are the new scroll offsets, oldl and oldt the previous ones.
         */
        void TrackingHorizontalScrollViewChanged(TrackingHorizontalScrollView scrollView, int l, int t, int oldl, int oldt);

        /**
         * l, t, r and b are the view's own bounds within its parent, exactly as onLayout received
         * them.
         */
        void TrackingHorizontalScrollViewLayoutComplete(TrackingHorizontalScrollView scrollView, int l, int t, int r, int b);
    }

    /**
     * Null means that scrolls and layouts are reported to no one.
     */
    private TrackingHorizontalScrollViewDelegate delegate;

    public TrackingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(TrackingHorizontalScrollViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (delegate != null) {
            delegate.TrackingHorizontalScrollViewChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (delegate != null) {
            delegate.TrackingHorizontalScrollViewLayoutComplete(this, l, t, r, b);
        }
    }
}
