/*
 * Finds the drawer's handle and content by the ids read from the layout attributes. It tracks
 * whether a scroll is under way through its own listener on the base drawer, which relays events
 * to the caller's listener. onInterceptTouchEvent uses that flag for every event after the
 * touch-down. setActualHandle must be called after inflation and before the first touch-down,
 * because the hit test needs both views.
 */
package com.google.android.ytremote.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * SlidingDrawer variant that allows for a separate "actual handle" view nested
 * inside the handle.
 * <p>
 * A touch-down only starts dragging the drawer when it hits the actual handle,
 * which is set with {@link #setActualHandle(View)}. If the handle view is a
 * {@link DrawerHandle}, its pressed state is forwarded to the actual handle.
 * <p>
 * Other than that, the API of the drawer is the same as SlidingDrawer.
 *
 *
 */
public class ExtendedSlidingDrawer extends SlidingDrawer {
    private static final String TAG = "Drawer";
    private static final boolean DEBUG = false;

    private final int mHandleId;
    private final int mContentId;

    protected View mHandle;
    protected View mActualHandle;
    protected View mContent;

    protected OnDrawerScrollListener mOnDrawerScrollListener;

    protected boolean mScrolling;

    private final Rect mActualHandleRect = new Rect();

    public ExtendedSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final String androidNS = "http://schemas.android.com/apk/res/android";
        // If an attribute is missing, defStyle is returned as the id, which is 0 from the
        // two-argument constructor.
        mHandleId = attrs.getAttributeResourceValue(androidNS, "handle", defStyle);
        mContentId = attrs.getAttributeResourceValue(androidNS, "content", defStyle);
    }

    public ExtendedSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so the ids are resolved here rather than in the
        // constructor.
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);

        // This calls the base setter directly because the override below only stores the caller's
        // listener, so this wrapper stays installed.
        super.setOnDrawerScrollListener(new OnDrawerScrollListener() {
            public void onScrollEnded() {
                mScrolling = false;
                if (mOnDrawerScrollListener != null) {
                    mOnDrawerScrollListener.onScrollEnded();
                }
            }
            public void onScrollStarted() {
                mScrolling = true;
                if (mOnDrawerScrollListener != null) {
                    mOnDrawerScrollListener.onScrollStarted();
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final boolean intercept;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final View handle = mHandle;
            final View actualHandle = mActualHandle;
            final Rect actualHandleRect = mActualHandleRect;
            // The hit rect is relative to the actual handle's parent, and offsetting by the
            // handle's position assumes that parent is the handle. For example, (10,0,50,20) in a
            // handle at top 300 becomes (10,300,50,320).
            actualHandle.getHitRect(actualHandleRect);
            actualHandleRect.offset(handle.getLeft(), handle.getTop());

            if (actualHandleRect.contains((int) event.getX(), (int) event.getY())) {
                intercept = super.onInterceptTouchEvent(event);
            } else {
                // Touch-downs outside the actual handle are left to the drawer's other children.
                intercept = false;
            }
        } else {
            // Moves and ups are passed to SlidingDrawer only while a scroll started by the base
            // drawer is running.
            if (mScrolling) {
                intercept = super.onInterceptTouchEvent(event);
            } else {
                intercept = false;
            }
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnDrawerScrollListener(OnDrawerScrollListener l) {
        // The wrapper set in onFinishInflate calls this listener after updating mScrolling.
        mOnDrawerScrollListener = l;
    }

    public void setActualHandle(View child) {
        mActualHandle = child;
        // The DrawerHandle then presses the same inner view that is used for hit testing.
        if (mHandle instanceof DrawerHandle) {
            ((DrawerHandle)mHandle).setActualHandle(child);
        }
    }
}
