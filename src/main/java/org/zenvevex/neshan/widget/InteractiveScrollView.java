/*
 * A ScrollView that reports when the user has scrolled exactly to the bottom of its content and
 * can refuse touch gestures. onScrollChanged compares the last child's bottom with the visible
 * bottom edge and notifies an optional listener, while the touch overrides consult isScrollable
 * before passing events on to ScrollView.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView {

    OnBottomReachedListener bottomReachedListener;
    /**
     * Read through isScrollable; when false, the view neither intercepts touches nor accepts a new
     * gesture.
     */
    private boolean scrollEnabled = true;

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);
        // Zero when the visible bottom edge lines up with the last child's bottom, e.g. child
        // bottom 2000, height 800, scrollY 1200; any other offset skips the callback, so it fires
        // only on an exact match.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));
        if (diff == 0 && bottomReachedListener != null)
            bottomReachedListener.onBottomReached();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return bottomReachedListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.bottomReachedListener = onBottomReachedListener;
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    public boolean isScrollable() {
        return scrollEnabled;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean touchEventResult = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN tells Android this view does not want the
                // gesture, so the moves that follow are not delivered to it.
                if (isScrollable())
                    touchEventResult = super.onTouchEvent(ev);
                else
                    touchEventResult = isScrollable();
                break;
            default:
                touchEventResult = super.onTouchEvent(ev);
        }
        return touchEventResult;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isScrollable())
            return false;
        return super.onInterceptTouchEvent(ev);
    }

}
