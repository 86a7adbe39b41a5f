/*
 * A ViewPager of month pages in which position p stands for year 1900 + p / 12 and zero-based
 * month p % 12. init must be called with a FragmentManager first, since it creates the adapter and
 * keeps the manager for setClickable. Month changes reach OnMonthSelectedListener with a one-based
 * month. Taps on day cells come back from CalendarFragment through onDaySelected to
 * OnDaySelectedListener.
 */
package com.norbero.calendar;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class CalendarPager extends ViewPager implements Serializable {

    public interface OnMonthSelectedListener {
        void onMonthSelected(int month, int year);
    }

    public interface OnDaySelectedListener {
        void onDaySelected(int day, int month, int year);
    }

    private FragmentManager fragmentManager;
    private OnMonthSelectedListener onMonthSelectedListener;
    private OnDaySelectedListener onDaySelectedListener;

    public CalendarPager(Context context) {
        super(context);

        // Keeps one neighbouring page on each side alive.
        setOffscreenPageLimit(1);
    }

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOffscreenPageLimit(1);

        // Only this constructor, the one used when inflating from XML, registers the page listener
        // that reports month changes.
        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                if (onMonthSelectedListener != null) {
                    // Example: position 1413 gives year 1900 + 117 = 2017 and month 9, reported as
                    // 10.
                    int year = (position / 12) + 1900;
                    int month = (position) % 12;
                    onMonthSelectedListener.onMonthSelected(month + 1, year);
                }
            }
        });
    }

    public void init(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        CalendarPagerAdapter pageAdapter = new CalendarPagerAdapter(fragmentManager, this);
        this.setAdapter(pageAdapter);
    }

    public void refresh() {
        // Selecting the page already shown does not make ViewPager dispatch onPageSelected, so the
        // listener is called here directly with the same mapping.
        int position = getCurrentItem();
        this.setCurrentItem(position);

        if (onMonthSelectedListener != null) {
            int year = (position / 12) + 1900;
            int month = (position) % 12;
            onMonthSelectedListener.onMonthSelected(month + 1, year);
        }
    }

    public void setDate(Calendar date) {
        // Inverse of the position mapping: March 2017 gives 117 * 12 + 2 = 1406.
        int year = date.get(Calendar.YEAR) - 1900;
        int month = date.get(Calendar.MONTH);

        this.setCurrentItem(year * 12 + month);
    }

    /**
     * Forwards to each CalendarFragment the manager holds, with a one-based month; pages showing
     * other months ignore it. Does nothing before init.
     */
    public void setClickable(int year, int month, int day) {
        if (fragmentManager != null) {
            List<android.support.v4.app.Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment frag : fragments) {
                    if (frag instanceof CalendarFragment)
                        ((CalendarFragment) frag).setClickable(year, month, day);
                }
            }
        }
    }

    public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
        this.onMonthSelectedListener = listener;
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener) {
        this.onDaySelectedListener = listener;
    }

    /**
     * Reorders the arguments into the listener's day, month, year order.
     */
    protected void onDaySelected(int year, int month, int day) {
        if (onDaySelectedListener != null)
            onDaySelectedListener.onDaySelected(day, month, year);
    }

}
