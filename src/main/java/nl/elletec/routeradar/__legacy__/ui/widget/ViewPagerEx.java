/*
 * ViewPager whose swiping can be switched off. When it is disabled, both touch methods return
 * false, so the pager neither intercepts its children's touches nor handles drags itself. Page
 * changes made from code are not affected.
 */
package nl.elletec.routeradar.__legacy__.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {

    /**
     * True by default, so the pager swipes like a plain ViewPager until setSwipeEnabled(false) is
     * called.
     */
    private boolean swipeEnabled = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(
            Context context,
            AttributeSet attrs) {

        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        }

        // Returning false leaves the event unconsumed, so it passes on to the parent views.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        // Not intercepting lets child views keep receiving every touch while swiping is off.
        return false;
    }

    public void setSwipeEnabled(boolean value) {

        swipeEnabled = value;
    }
}
