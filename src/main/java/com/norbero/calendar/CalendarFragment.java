/*
 * Builds one month page of a calendar: a 7 by 7 grid whose first row holds one-letter weekday
 * headers starting from the locale's first day of the week. Blank cells follow up to the weekday
 * of the 1st, then one cell per day, with today highlighted. The month comes from a Calendar in
 * the arguments under ARG_DATE, which the pager adapter sets to the 1st of the month. The cells
 * are kept in cells so that setClickable, called later through CalendarPager, can underline a day
 * and make it report taps back to the pager. setClickable relies on offset, month and year set in
 * onCreateView.
 */
package com.norbero.calendar;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.cloud.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class CalendarFragment extends Fragment {

    public static final String ARG_DATE = "date";

    GridLayout grid;

    /**
     * Zero-based month of the page, read in onCreateView; setClickable compares its one-based
     * month argument with month + 1.
     */
    private int month = -1;
    private int year = -1;
    private int daysInMonth;
    /**
     * Number of blank cells between the header row and the 1st, 0 to 6; day d sits at cells[offset
     * + 6 + d].
     */
    private int offset = -1;

    private CalendarPager pager;

    /**
     * Indexes 0 to 6 are headers, and the rest are blanks and days; the 42 slots after the header
     * suffice, since at most 6 blanks plus 31 days are used.
     */
    private View[] cells = new View[7 * 7];
    private String[] dayName;
    private String[] monthName;

    /**
     * Captured when the fragment is created and compared field by field to mark today's cell.
     */
    private Calendar today = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_month, container, false);

        Calendar cal = (Calendar) this.getArguments().getSerializable(ARG_DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        grid = (GridLayout) rootView.findViewById(R.id.gridMonth);
        grid.setRowCount(7);
        grid.setColumnCount(7);

        Resources res = this.getResources();
        Configuration conf = res.getConfiguration();
        // The short weekday array is indexed by Calendar.SUNDAY (1) to SATURDAY (7), and slot 0 is
        // unused; the month names are indexed by the zero-based Calendar month.
        dayName = new DateFormatSymbols(conf.locale).getShortWeekdays();
        monthName = new DateFormatSymbols(conf.locale).getMonths();

        TextView textViewMonth = (TextView) rootView.findViewById(R.id.textViewMonth);
        textViewMonth.setText(monthName[month].toUpperCase() + " " + year);

        int i;

        for (i = 0; i < 7 && i < dayName.length; i++) {
            // Rotates the weekday names so column 0 is the locale's first day: with Monday first
            // (2), i = 0 gives index (0 + 1) % 7 + 1 = 2, Monday, and i = 6 gives (7 % 7) + 1 = 1,
            // Sunday.
            cells[i] = generateCell(inflater, grid, "" + (dayName[((i + cal.getFirstDayOfWeek() - 1) % 7 ) + 1]).toUpperCase().charAt(0), true, false);
            grid.addView(cells[i]);
        }

        // The day of month mod 7 is subtracted from its weekday to step back to the weekday of the
        // 1st; the adapter passes the 1st, so this is 1.
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH) % 7;
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // Example with Monday first: a 1st on Wednesday (4) gives (4 - 1 - 1) % 7 = 2 blanks. A
        // 1st on Sunday (1) gives -1, because Java's remainder keeps the sign, and the next step
        // turns that into 6.
        offset = (dayOfWeek - dayOfMonth - (cal.getFirstDayOfWeek() - 1)) % 7;
        if (offset < 0)
            offset += 7;

        for (i = 7; i < offset + 7; i++) {
            cells[i] = generateCell(inflater, grid, null, false, false);
            grid.addView(cells[i]);
        }

        // The first day cell, at index offset + 7, gets day 1 from i - 6 - offset.
        for (i = offset + 7; i < cells.length && i < daysInMonth + 7 + offset; i++) {
            boolean isToday = false;
            int day = i - 6 - offset;
            // Today is marked only when day, month and year all match the stored today.
            if (today.get(Calendar.DAY_OF_MONTH) == day && today.get(Calendar.MONTH) == month && today.get(Calendar.YEAR) == year)
                isToday = true;
            cells[i] = generateCell(inflater, grid, "" + day, false, isToday);
            grid.addView(cells[i]);
        }

        grid.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * With null text, the cell is returned as inflated, with no text and no grid layout params;
     * the blank cells use this. Otherwise the text is set, and today gets an API-level-dependent
     * text color and a visible background. A header gets the theme's colorPrimary, applied after
     * the today color. The cell gets weight 1 in both row and column, so all cells share the grid
     * evenly.
     */
    @SuppressWarnings("deprecation")
    public View generateCell(LayoutInflater inflater, ViewGroup parent, String text, boolean header, boolean today) {
        View rootView = inflater.inflate(R.layout.cell_day, parent, false);

        if (text != null) {
            TextView textViewDay = (TextView) rootView.findViewById(R.id.textViewDay);
            ImageView imageBackground = (ImageView) rootView.findViewById(R.id.background);

            textViewDay.setText(text);

            if (today) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    textViewDay.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));
                } else {
                    textViewDay.setTextColor(Color.GRAY);
                }
                imageBackground.setVisibility(View.VISIBLE);
            }

            if (header) {
                TypedValue typedValue = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                textViewDay.setTextColor(typedValue.data);
            }

            GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
            GridLayout.Spec colSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);

            GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, colSpec);

            rootView.setLayoutParams(param);
        }

        return rootView;
    }

    public void setPager(CalendarPager pager) {
        this.pager = pager;
    }

    /**
     * Runs on every CalendarFragment the pager holds, and acts only on the page showing that year
     * and one-based month; day d maps to cells[offset + 6 + d], the inverse of the day formula in
     * onCreateView.
     */
    public void setClickable(int year, int month, int day) {
        if (cells[offset + 6 + day] != null && month == this.month + 1 && year == this.year) {
            final TextView view = (TextView) cells[offset + 6 + day].findViewById(R.id.textViewDay);
            SpannableString content = new SpannableString(view.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            final SpannableString text = content;
            // The underlined text is applied 300 ms later through the view's message queue.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setText(text);
                }
            }, 300);
            // On a tap, the day is parsed back from the cell's text and passed to the pager with
            // this page's stored year and zero-based month; nothing is sent if no pager was set.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pager != null)
                        pager.onDaySelected(CalendarFragment.this.year, CalendarFragment.this.month, Integer.decode(((TextView) view).getText().toString()));
                }
            });
        }
    }

}
