/*
 * Wraps a drawer handle that takes every touch it gets and mirrors its pressed state onto a
 * separately set inner view. setActualHandle must run before the view is pressed, since setPressed
 * dereferences that field.
 */
package com.google.android.ytremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class DrawerHandle extends LinearLayout {
    private static final String TAG = "Handle";
    private static final boolean DEBUG = false;

    View mActualHandle;

    public DrawerHandle(Context context) {
        super(context);
    }

    public DrawerHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActualHandle(View child) {
        super.onFinishInflate();
        mActualHandle = child;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true claims each touch sequence, so none falls through to views behind the
        // handle.
        return true;
    }

    @Override
    public void setPressed(boolean pressed) {
        mActualHandle.setPressed(pressed);
    }

}
