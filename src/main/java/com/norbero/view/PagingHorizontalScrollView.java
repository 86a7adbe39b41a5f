/*
 * A HorizontalScrollView whose empty computeScroll stops the base class from advancing its
 * internal scroller, so flings and scroller-driven smooth scrolls do not move the view.
 */
package com.norbero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PagingHorizontalScrollView extends HorizontalScrollView {
    public PagingHorizontalScrollView(Context context) {
        super(context);
    }

    public PagingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void computeScroll() {}
}
