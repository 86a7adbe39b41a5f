/*
 * Supplies the month pages of CalendarPager, one CalendarFragment per position. Each fragment is
 * built from a Calendar for day 1 of month i % 12 in year 1900 + i / 12. Every fragment gets the
 * pager, so its day taps can be reported.
 */
package com.norbero.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.Calendar;

public class CalendarPagerAdapter extends FragmentPagerAdapter {

    private CalendarPager pager;

    public CalendarPagerAdapter(FragmentManager fragmentManager, CalendarPager pager) {
        super(fragmentManager);
        this.pager = pager;
    }

    @Override
    public Fragment getItem(int i) {
        // Starts from the current time, so only the date fields are overwritten; day 1 gives the
        // fragment the weekday it counts blanks from.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, i % 12);
        cal.set(Calendar.YEAR, (i / 12) + 1900);

        Bundle args = new Bundle();
        // The Calendar travels as a Serializable argument, so a fragment recreated by the manager
        // can read it again.
        args.putSerializable(CalendarFragment.ARG_DATE, cal);
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager is passed by reference, not through the arguments bundle. It is set here, as
        // a fragment restored with the activity is reused without getItem.
        CalendarFragment fragment = (CalendarFragment) super.instantiateItem(container, position);
        fragment.setPager(pager);
        return fragment;
    }

    @Override
    public int getCount() {
        // 200 years of 12 months, positions 0 to 2399, covering 1900 through 2099.
        return 12 * 200;
    }

}
