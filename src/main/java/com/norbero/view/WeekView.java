/*
 * Shows an editable weekly schedule as a grid of 24 hourly toggle buttons for each of the 7 days,
 * built entirely in code into the containers of the inflated view_week layout. The header shows
 * one button per weekday, starting from the locale's first day of the week. Each hour label on the
 * left flips a whole row, and each day button flips a whole column. Grid state goes in and out as
 * seven strings of '0'/'1' characters, one string per day, through setMarkers and getMarkers.
 */
package com.norbero.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbero.cloud.R;
import com.norbero.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class WeekView extends RelativeLayout {
    private static final int ROWS = 24;
    private static final int COLS = 7;

    /**
     * Indexed [day][hour]. The day index is the Calendar day-of-week constant minus one (0 =
     * Sunday … 6 = Saturday) whatever the on-screen column order, so marker strings keep the same
     * day order in every locale.
     */
    private ToggleButton[][] toggles;
    private Calendar calendar;

    private View root;

    /**
     * Both give a cell zero width with weight 1 and a height of 48 dp, so the time column and the
     * seven day columns split each row equally; the margin variant leaves a 1-pixel gap on the
     * left where the row's dark gray background shows as a divider.
     */
    LinearLayout.LayoutParams linearLp, linearLpWithMargin;

    public WeekView(Context context) {
        super(context);
        init();
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public WeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        calendar = Calendar.getInstance();
        // With a non-null parent, inflate attaches view_week to this layout and returns this, so
        // root.findViewById finds the header and content containers that addHeader and addContent
        // fill.
        root = inflate(getContext(), R.layout.view_week, this);
        // Allocated before addContent fills it, because the click listeners built in both add
        // methods read it later.
        toggles = new ToggleButton[COLS][ROWS];
        linearLp = new LinearLayout.LayoutParams(0, Utils.dpToPx(48, getContext()), 1.0f);
        linearLpWithMargin = new LinearLayout.LayoutParams(0, Utils.dpToPx(48, getContext()), 1.0f);
        linearLpWithMargin.setMargins(1, 0, 0, 0);

        addHeader();
        addContent();
    }

    private void addHeader() {
        LinearLayout ll = (LinearLayout) root.findViewById(R.id.weekHeader);
        // The blank cell above the hour-label column keeps the seven day buttons aligned with the
        // toggle columns below.
        View empty = new View(getContext());
        empty.setLayoutParams(linearLp);
        empty.setBackgroundResource(android.R.color.background_light);
        ll.addView(empty);

        final Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // getShortWeekdays is indexed by the Calendar constants 1 (Sunday) to 7 (Saturday); index
        // 0 is unused.
        final String[] dayName = new DateFormatSymbols(conf.locale).getShortWeekdays();

        TypedValue typedValue = new TypedValue();
        // From API 21 the platform colorPrimary attribute is read; below that, the app's own
        // colorPrimary attribute is resolved instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getContext().getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        } else {
            getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        }
        final int color = typedValue.data;

        for (int i = 0; i < COLS; i++) {
            Button btn = new Button(getContext());
            btn.setMaxLines(1);
            btn.setSingleLine(true);
            btn.setEllipsize(TextUtils.TruncateAt.END);
            //Translate the day name to first letter
            btn.setText("" + dayName[(calendar.getFirstDayOfWeek() + i - 1) % COLS + 1].toUpperCase().charAt(0));
            btn.setGravity(Gravity.CENTER);
            btn.setTextColor(color);
            btn.setPadding(0, 0, 0, 0);
            btn.setBackgroundResource(R.drawable.layout_weekday_toggle);
            btn.setLayoutParams(linearLpWithMargin);
            // Display position i maps to Calendar constant (first + i - 1) % 7 + 1 for the label
            // and to that value minus one for the column. With Monday (2) first, i = 0 gives label
            // index 2 and column 1, and i = 6 gives (2 + 6 - 1) % 7 = 0, so label index 1 (Sunday)
            // and column 0.
            final int colIndex = (calendar.getFirstDayOfWeek() + i - 1) % COLS;
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If any hour of this day is unchecked, all 24 become checked; only when every
                    // hour is already checked are they all cleared, so a partly filled day fills
                    // on the first tap and empties on the second.
                    boolean check = false;
                    for (int k = 0; k < ROWS; k++) {
                        if (!toggles[colIndex][k].isChecked()) {
                            check = true;
                            break;
                        }
                    }
                    for (int k = 0; k < ROWS; k++) {
                        toggles[colIndex][k].setChecked(check);
                    }
                }
            });
            ll.addView(btn);
        }
    }

    private void addContent() {
        LinearLayout content = (LinearLayout) root.findViewById(R.id.weekContent);
        for (int i = 0; i < ROWS; i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(android.R.color.darker_gray);
            RelativeLayout.LayoutParams relativeLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            TextView tv = new TextView(getContext());
            tv.setMaxLines(1);
            tv.setSingleLine(true);
            tv.setTextSize(12);
            tv.setGravity(Gravity.RIGHT);
            Spannable span;
            // Padding keeps every label five characters long ("07.00", "13.00"), so the span over
            // characters 2 to 5 always covers ".00".
            if (i < 10) {
                span = new SpannableString("0" + i + ".00");
            } else {
                span = new SpannableString(i + ".00");
            }
            // Renders ".00" at 80% of the hour digits' size.
            span.setSpan(new RelativeSizeSpan(0.8f), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(span);
            tv.setBackgroundResource(R.drawable.layout_weekday_toggle);
            final int rowIndex = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same fill-or-clear rule as the day buttons, applied across the seven days of
                    // this hour.
                    boolean check = false;
                    for (int k = 0; k < COLS; k++) {
                        if (!toggles[k][rowIndex].isChecked()) {
                            check = true;
                            break;
                        }
                    }
                    for (int k = 0; k < COLS; k++) {
                        toggles[k][rowIndex].setChecked(check);
                    }
                }
            });
            tv.setLayoutParams(relativeLp);
            tv.setId(R.id.pin);
            RelativeLayout time = new RelativeLayout(getContext());
            time.setLayoutParams(linearLp);
            time.setBackgroundResource(android.R.color.background_light);
            time.addView(tv);
            row.addView(time);
            for (int j = 0; j < COLS; j++) {
                // Toggles are added to the row in display order, but each is stored under its
                // Calendar-based column. With Monday first, the leftmost toggle lands in column 1
                // and the rightmost in column 0 (Sunday), which matches the header buttons.
                toggles[(calendar.getFirstDayOfWeek() + j - 1) % COLS][i] = new ToggleButton(getContext());
                toggles[(calendar.getFirstDayOfWeek() + j - 1) % COLS][i].setTextOff("");
                toggles[(calendar.getFirstDayOfWeek() + j - 1) % COLS][i].setTextOn("");
                toggles[(calendar.getFirstDayOfWeek() + j - 1) % COLS][i].setBackgroundResource(R.drawable.layout_weekday_toggle);
                toggles[(calendar.getFirstDayOfWeek() + j - 1) % COLS][i].setLayoutParams(linearLpWithMargin);
                // Every cell starts unchecked; setMarkers is the way to load a saved schedule.
                toggles[(calendar.getFirstDayOfWeek() + j - 1) % COLS][i].setChecked(false);
                row.addView(toggles[(calendar.getFirstDayOfWeek() + j - 1) % COLS][i]);
            }
            content.addView(row);
            // Separators go only between rows, 23 in all: one pixel high and inset 24 raw pixels
            // (not dp) from the left.
            if (i != ROWS - 1) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(24, 0, 0, 0);
                View separator = new View(getContext());
                separator.setLayoutParams(lp);
                separator.setBackgroundResource(android.R.color.darker_gray);
                content.addView(separator);
            }
        }
    }

    /**
     * Needs exactly seven strings, index 0 = Sunday; otherwise nothing changes. Character j set to
     * '1' checks hour j and any other character clears it. Hours past the end of a short string
     * keep their state, and characters beyond 24 are ignored. For example,
     * "000000001111111100000000" checks hours 8 to 15.
     */
    public void setMarkers(String[] markers) {
        if (markers == null || markers.length != COLS || toggles == null) {
            return;
        }
        for (int i = 0; i < COLS && i < markers.length; i++) {
            for (int j = 0; j < ROWS && j < markers[i].length(); j++) {
                toggles[i][j].setChecked(markers[i].charAt(j) == '1');
            }
        }
    }

    /**
     * Returns seven 24-character strings in the same layout that setMarkers reads, so passing the
     * result back restores the grid exactly.
     */
    public String[] getMarkers() {
        String[] ret;
        if (toggles == null) {
            ret = null;
        } else {
            ret = new String[COLS];
            for (int i = 0; i < COLS; i++) {
                ret[i] = "";
                for (int j = 0; j < ROWS; j++) {
                    ret[i] += toggles[i][j].isChecked() ? "1" : "0";
                }
            }
        }
        return ret;
    }

    /**
     * Returning true claims every touch that no child handled, so such touches are not passed to
     * the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
