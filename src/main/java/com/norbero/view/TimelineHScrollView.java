/*
 * Extends HorizontalScrollView to report each scroll offset, in dp, to an optional listener. It
 * signals a scroll stop once no reported scroll has happened for 2 seconds. scrollTo with silent
 * set to true moves the view without reporting that move or restarting the stop timer.
 */
package com.norbero.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.norbero.utils.Utils;

/**
 * This class is a custom HorizontalScrollView needed to listen for scrolling events.
 */
public class TimelineHScrollView extends HorizontalScrollView {
    private OnScrollListener onScrollListener;
    private boolean silent;
    /**
     * Created on the constructing thread, so scrollStop runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private int x;
    /**
     * Reports the latest stored x converted to dp; that x may come from a later silent scroll.
     */
    private Runnable scrollStop = new Runnable() {
        @Override
        public void run() {
            if (onScrollListener != null) {
                onScrollListener.onScrollStop(Utils.pxToDp(x, getContext()));
            }
        }
    };

    public TimelineHScrollView(Context context) {
        super(context);
    }

    public TimelineHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineHScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TimelineHScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        x = l;

        // Each reported change cancels and reposts the stop callback, so onScrollStop fires once,
        // 2 seconds after the last reported change.
        if (!silent) {
            // Enqueue the stop scrolling listener with 2 seconds of tolerance
            handler.removeCallbacks(scrollStop);
            handler.postDelayed(scrollStop, 2000);

            if (onScrollListener != null) {
                onScrollListener.onScroll(Utils.pxToDp(l, getContext()));
            }
        }
        // The flag covers only the next scroll change, so a silent scrollTo mutes just the
        // callback for its own move.
        silent = false;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void scrollTo(int x, int y, boolean silent) {
        this.silent = silent;
        scrollTo(x, y);
    }

    /**
     * Listener to scroll events, the x position is the horizontal scroll offset in dp.
     */
    public interface OnScrollListener {
        void onScroll(int x);
        void onScrollStop(int x);
    }
}
