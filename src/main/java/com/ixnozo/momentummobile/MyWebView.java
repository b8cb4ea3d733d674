/*
 * Extends WebView so that each touch event and scroll change is first passed to one optional
 * listener, then handled by WebView as usual. MainActivity uses the scroll hook to keep the last
 * positive vertical offset, which it later restores.
 */
package com.ixnozo.momentummobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Simple Android WebView class to add touch and scroll listeners
 * to touch web view events, and scroll web view events.
 */
public class MyWebView extends WebView {

    /**
     * Each listener stays null until its setter is called, and setting a new one replaces the old.
     */
    private OnTouchEventListener onTouchEventListener = null;
    private OnScrollChangedListener onScrollChangedListener = null;

    public interface OnTouchEventListener {
        void onTouchEvent(MotionEvent motionEvent);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        onTouchEventListener = listener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    /**
     * The listener only observes the event; the return value still comes from WebView, so it
     * cannot consume the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchEventListener != null) {
            onTouchEventListener.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Here t is the new vertical scroll offset.
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
