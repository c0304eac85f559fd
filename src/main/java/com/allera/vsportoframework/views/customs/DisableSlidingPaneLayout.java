/*
 * A SlidingPaneLayout whose drag can be switched off. setEnabled only stores a flag, which starts
 * true. While it is false, interception returns false without consulting the parent.
 */
package com.allera.vsportoframework.views.customs;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableSlidingPaneLayout extends SlidingPaneLayout {

    protected boolean mIsEnabled = true;

    public DisableSlidingPaneLayout(Context context) {
        super(context);
    }

    public DisableSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled, touches that no child took do not reach the drag either.
        return mIsEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Does not call super, so the view's own enabled state is unchanged and children still get
        // touches; only the drag flag changes.
        mIsEnabled = enabled;
    }
}
