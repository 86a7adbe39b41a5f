/*
 * Pages content like a ViewPager that can be turned on its side. For orientation 3 or 4, the page
 * transformer slides pages vertically, and both touch handlers rotate each touch point so the
 * inherited horizontal swipe logic responds to vertical drags. The transformer and the handlers
 * share the orientation field, so a change applies on the next touch and the next transform.
 */
package com.norbero.nvr;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class NvrPlayerPager extends ViewPager {
    private int orientation = 1;
    private boolean enabled = true;

    public NvrPlayerPager(Context context) {
        super(context);
        setPageTransformer(true, new VerticalPageTransformer());
    }

    public NvrPlayerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
    }

    public void setOrientation(int orientation) {
        // Any value other than 3 or 4, such as 0 or 2, resets the orientation to 1 rather than
        // keeping the previous one.
        switch (orientation) {
            case 1:
            case 3:
            case 4:
                this.orientation = orientation;
                break;
            default:
                this.orientation = 1;
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled) {
            float oldPosX = event.getX();
            float oldPosY = event.getY();

            // Rotate the touch coordinates so that horizontal paging follows the rotated content
            float newPosX = oldPosY / getHeight() * getWidth();
            // Worked example on a 1000 x 500 view: a touch at (200, 100) maps to x = 100 / 500 *
            // 1000 = 200 and y = (1 - 200 / 1000) * 500 = 400.
            float newPosY = (1 - oldPosX / getWidth()) * getHeight();

            if (orientation == 3) {
                event.setLocation(newPosX, newPosY);
            }
            else if (orientation == 4) {
                // Orientation 4 mirrors the mapped x, so the example point becomes x = 1000 - 200
                // = 800 and swipes run the other way.
                event.setLocation(getWidth() - newPosX, newPosY);
            }
            if (super.onTouchEvent(event)) {
                return true;
            }
            // When the pager does not consume the event, its original coordinates are restored so
            // the next view to handle it sees the real position; a consumed event keeps the mapped
            // ones.
            event.setLocation(oldPosX, oldPosY);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (enabled) {
            float oldPosX = event.getX();
            float oldPosY = event.getY();

            float newPosX = oldPosY / getHeight() * getWidth();
            float newPosY = (1 - oldPosX / getWidth()) * getHeight();

            if (orientation == 3) {
                event.setLocation(newPosX, newPosY);
            }
            else if (orientation == 4) {
                event.setLocation(getWidth() - newPosX, newPosY);
            }
            if (super.onInterceptTouchEvent(event)) {
                return true;
            }
            event.setLocation(oldPosX, oldPosY);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                ViewCompat.setAlpha(view, 0);

            } else if (position <= 1) { // [-1,1]
                ViewCompat.setAlpha(view, 1);

                if (orientation == 3) {
                    // Cancelling the default horizontal offset with width * -position and adding
                    // position * height moves the page vertically; at position 0.5 on a 1000 x 500
                    // page that gives x = -500 and y = 250, and orientation 4 negates y to -250.
                    ViewCompat.setTranslationX(view, pageWidth * -position);
                    float yPosition = position * pageHeight;
                    ViewCompat.setTranslationY(view, yPosition);
                }
                else if (orientation == 4) {
                    ViewCompat.setTranslationX(view, pageWidth * -position);
                    float yPosition = position * pageHeight;
                    ViewCompat.setTranslationY(view, -yPosition);
                }
                else {
                    ViewCompat.setTranslationX(view, 0);
                    ViewCompat.setTranslationY(view, 0);
                }

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                ViewCompat.setAlpha(view, 0);
            }
        }

    }
}
