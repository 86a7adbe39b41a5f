/*
 * Draws a scrollable 24-hour timeline in which hour labels and colored event bars share one
 * RelativeLayout inside a horizontal scroll view, and each hour spans hourStep dp. Scrolling turns
 * the offset back into a time, which is shown in the label and passed to the position listener
 * when the scroll stops. updatePosition works the other way, moving the timeline to a given time
 * unless the user is dragging. Each rebuild, whether from a zoom or from a width change in
 * onMeasure, clears the content, so addMarkers is followed by redrawing the stored events.
 */
package com.norbero.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbero.cloud.R;
import com.norbero.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimelineView extends RelativeLayout {

    /**
     * Left inset in dp before the 0:00 label; labels, event bars and the filler all add it so
     * their positions line up.
     */
    private static final int PADDING = 16;
    /**
     * Width in dp of one hour; it starts at 100 (shown as 1x), and the zoom buttons keep it at 25,
     * 50, 100, 200 or 400.
     */
    private int hourStep = 100;

    public interface TimelinePositionChangedListener {
        void onPositionChanged(int hour, int minutes, int seconds);
    }

    /**
     * Every event that addDate managed to draw, kept so it can be replayed after each rebuild,
     * because addMarkers removes the bars along with the labels.
     */
    private List<Event> events;

    private View root;
    private TimelineHScrollView scrollView;
    private RelativeLayout scrollContent;
    private TextView timelineDate, timelineZoom;
    private ImageButton zoomIn, zoomOut;
    /**
     * Last width seen in onMeasure; it stays 0 until the first measure, and while it is 0
     * addMarkers adds no filler.
     */
    private int width = 0;
    /**
     * True during a drag and for 2 s after it ends; updatePosition checks it both when called and
     * in its posted runnable.
     */
    private boolean isScrolling;
    private TimelinePositionChangedListener timelinePositionChangedListener;

    public TimelineView(Context context) {
        super(context);
        init();
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()  {
        events = new ArrayList<>();
        // inflate with this as root attaches the layout to this view and returns this view, so
        // findViewById on root searches the whole inflated tree.
        root = inflate(getContext(), R.layout.view_timeline, this);
        timelineDate = (TextView) root.findViewById(R.id.timelineDate);
        timelineDate.setText("00:00:00");
        timelineZoom = (TextView) root.findViewById(R.id.timelineZoom);

        scrollView = (TimelineHScrollView)root.findViewById(R.id.timelineScroll);
        scrollView.setOnScrollListener(new TimelineHScrollView.OnScrollListener() {
            @Override
            public void onScrollStop(int x) {
                if (timelinePositionChangedListener != null) {
                    // Scroll offset divided by hourStep gives fractional hours. For example, x =
                    // 250 with hourStep 100 gives 2.5 h, which is 2:30:00.
                    double doubleH = (double) x/hourStep;
                    int hours = (int)doubleH;
                    double doubleM = doubleH - hours;
                    int minutes = (int)(60*doubleM);
                    double doubleS = 60*doubleM - minutes;
                    int seconds = (int)(60*doubleS);

                    timelinePositionChangedListener.onPositionChanged(hours, minutes, seconds);
                }

                // isScrolling keeps updatePosition from moving the timeline under the user's
                // finger. It is cleared 2 s after the scroll stops.
                TimelineView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isScrolling = false;
                    }
                }, 2000);
            }

            @Override
            public void onScroll(int x) {
                // Set on every scroll step, so a position update that arrives mid-drag is dropped.
                isScrolling = true;
                double doubleH = (double) x/hourStep;
                int hours = (int)doubleH;
                double doubleM = doubleH - hours;
                int minutes = (int)(60*doubleM);
                double doubleS = 60*doubleM - minutes;
                int seconds = (int)(60*doubleS);

                // Hours are not zero-padded; for example, x = 925 at hourStep 100 reads 9:15:00.
                String time = hours + ":";
                if (minutes < 10) {
                    time += "0" + minutes;
                } else {
                    time += minutes;
                }
                if (seconds < 10) {
                    time += ":0" + seconds;
                } else {
                    time += ":" + seconds;
                }

                timelineDate.setText(time);
            }
        });

        zoomIn = (ImageButton) root.findViewById(R.id.timelineZoomIn);
        zoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Doubling stops at 400: 100 goes to 200 and then to 400, after which the button
                // is made unclickable.
                if (hourStep < 400) {
                    int scrollX = scrollView.getScrollX();
                    int scrollY = scrollView.getScrollY();
                    hourStep = hourStep * 2;
                    addMarkers();
                    for(Event event : events) {
                        drawEvent(event.startTime, event.endTime, event.alarm);
                    }
                    // The doubled offset is applied in a post so that it runs after the rebuilt,
                    // wider content has been laid out; doubling keeps the same time in view.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(scrollX*2, scrollY, true);
                        }
                    });
                }
                if (hourStep >= 400) zoomIn.setClickable(false);
                zoomOut.setClickable(true);
                // Labels read 0.25x and 0.5x below 100 and whole numbers (1x, 2x, 4x) from 100 up.
                if (hourStep < 100) timelineZoom.setText((hourStep/100.0) + "x");
                else timelineZoom.setText((hourStep/100) + "x");
            }
        });

        zoomOut = (ImageButton) root.findViewById(R.id.timelineZoomOut);
        zoomOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Halving stops at 25: 100 goes to 50 and then to 25.
                if (hourStep > 25) {
                    int scrollX = scrollView.getScrollX();
                    int scrollY = scrollView.getScrollY();
                    hourStep = hourStep / 2;
                    addMarkers();
                    for(Event event : events) {
                        drawEvent(event.startTime, event.endTime, event.alarm);
                    }
                    // Halving the offset keeps the same time in view; for example, 1000 at
                    // hourStep 200 becomes 500 at hourStep 100.
                    scrollView.scrollTo(scrollX / 2, scrollY, true);
                }
                if (hourStep <= 25) zoomOut.setClickable(false);
                zoomIn.setClickable(true);
                if (hourStep < 100) timelineZoom.setText((hourStep/100.0) + "x");
                else timelineZoom.setText((hourStep/100) + "x");
            }
        });

        scrollContent = (RelativeLayout) root.findViewById(R.id.timelineScrollContent);
        // This first build runs with width 0, so the filler only appears once onMeasure knows the
        // width.
        addMarkers();
    }

    /**
     * Rebuilds the content from scratch with one label per half hour from 0:00 to 24:00 (i counts
     * half hours over 49 slots), then adds a filler that sets the scrollable width.
     */
    private void addMarkers() {

        scrollContent.removeAllViews();
        int lastHalfStringLength = 0;

        for(int i=0; i<49; i++) {
            // Below 100 dp per hour only full hours are labelled, and below 50 only every second
            // hour (i a multiple of 4).
            if (!(i%2==0) && (hourStep < 100)) continue;
            if (!(i%4==0) && (hourStep < 50)) continue;
            TextView hourView = new TextView(getContext());
            if(i%2==0) hourView.setText((i/2) + ":00");
            else hourView.setText((i/2) + ":30");

            // Holds the pixel width of each character of the label, used below to shift the label
            // so that its colon, not its left edge, sits on the time.
            float widths[] = new float[hourView.getText().length()];

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL, TRUE);
            hourView.setLayoutParams(lp);
            hourView.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));

            hourView.getPaint().getTextWidths(hourView.getText(), 0, hourView.getText().length(), widths);

            // Half hour i sits at hourStep*i/2 dp; for example, i = 21 at hourStep 100 is 10:30 at
            // 1050 + 16 dp.
            int padding = Utils.dpToPx(hourStep*i/2 + PADDING, getContext());
            // center the ':' character on the marker position
            if (i < 20 && widths.length == 4)
                padding -= widths[0] + widths[1]/2f;
            else if (i >= 20 && widths.length == 5)
                padding -= widths[0] + widths[1] + widths[2]/2f;

            // No horizontal rule is set, so every label starts at the container's left edge and
            // only this padding places it.
            hourView.setPadding(padding, 0, 0, 0);

            scrollContent.addView(hourView);
            // For 24:00 this keeps the width right of the colon's centre (half the colon plus the
            // two zeros), so the scroll range also covers the last label's tail.
            if (i==48) lastHalfStringLength = (int)(widths[2]/2 + widths[3] + widths[4]);
        }

        if (width != 0)
            addFiller(width, Utils.dpToPx(hourStep*24 + PADDING, getContext())+lastHalfStringLength);

    }

    /**
     * The filler is an empty view whose width is the view width plus the content width, less
     * PADDING and a ':00' tail measured with a fresh TextView's paint. These extras roughly
     * cancel, leaving a maximum scroll offset of about the 24-hour span, which is what onScroll
     * reads as 24:00.
     */
    private void addFiller(int timelineViewWidth, int scrollableContentWidth) {
        TextView filler = new TextView(getContext());
        float widths[] = new float[3];
        filler.getPaint().getTextWidths(":00", 0, 3, widths);
        int diffWidth = Utils.dpToPx(PADDING, getContext()) + (int)(widths[0]/2 + widths[1] + widths[2]);
        filler.setLayoutParams(new RelativeLayout.LayoutParams(timelineViewWidth + scrollableContentWidth - diffWidth, getHeight()));
        scrollContent.addView(filler);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // rebuild the markers, with the filler of the new width, whenever the width changes
        if (width != getWidth() && scrollContent != null) {
            width = getWidth();
            addMarkers();
            for(Event event : events) {
                drawEvent(event.startTime, event.endTime, event.alarm);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches this view itself, so it does not pass to views behind
        // it; dragging is handled by the scroll view child.
        return true;
    }

    public void updatePosition(final int hour, final int minute, final int second) {
        // The call is ignored during a drag and for 2 s after it, so external position updates
        // don't pull the timeline away from the user.
        if (isScrolling) return;

        // Integer divisions below drop fractions. For example, 10:30:00 at hourStep 100 gives
        // 1000 + 50 = 1050 dp.
        double position = hourStep * hour;
        //position of minutes in current hour
        position += (hourStep * minute)/60;
        //position of seconds in current hour
        final int pos = Utils.dpToPx((int)Math.round(position + (hourStep * second)/3600), getContext());

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because a drag may begin between the post and the run.
                if (!isScrolling) {
                    scrollView.scrollTo(pos, scrollView.getScrollY(), true);
                    String time = hour + ":";
                    if (minute < 10) {
                        time += "0" + minute;
                    } else {
                        time += minute;
                    }
                    if (second < 10) {
                        time += ":0" + second;
                    } else {
                        time += ":" + second;
                    }
                    timelineDate.setText(time);
                }
            }
        });
    }

    private boolean drawEvent(Calendar startTime, Calendar endTime, boolean alarm) {
        // Null times draw nothing and return false, so addDate does not store them.
        if (startTime == null || endTime == null) return false;
        double width, marginLeft;
        // For example, 10:00:00 to 10:30:00 at hourStep 100 gives 50 dp, at a left margin of 1000
        // + PADDING dp.
        width = (endTime.get(Calendar.HOUR_OF_DAY) - startTime.get(Calendar.HOUR_OF_DAY))*hourStep;
        // Minute and second terms use integer division, and a negative minute difference offsets
        // the hour term: 10:50 to 11:10 at hourStep 100 gives 100 + (-4000/60 = -66) = 34 dp.
        width += (endTime.get(Calendar.MINUTE) - startTime.get(Calendar.MINUTE))*hourStep/60;
        width += (endTime.get(Calendar.SECOND) - startTime.get(Calendar.SECOND))*hourStep/3600;

        // PADDING is added in dp before conversion, matching the label positions.
        marginLeft = startTime.get(Calendar.HOUR_OF_DAY)*hourStep + PADDING;
        marginLeft += (startTime.get(Calendar.MINUTE)*hourStep)/60;
        marginLeft += (startTime.get(Calendar.SECOND)*hourStep)/3600;

        // Only hour, minute and second are read, so an end earlier in the day than the start gives
        // a negative width and the event is rejected; equal times get 1 dp so the bar stays
        // visible.
        if (width < 0) return false;
        else if (width == 0) width++;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dpToPx((int)Math.round(width), getContext()), LayoutParams.MATCH_PARENT);
        lp.setMargins(Utils.dpToPx((int)Math.round(marginLeft), getContext()), 0, 0, 0);

        View view = new View(getContext());
        view.setLayoutParams(lp);
        if (alarm) view.setBackgroundColor(getResources().getColor(R.color.accentColor));
        else view.setBackgroundColor(getResources().getColor(R.color.primaryColorDark));
        // Inserted at index 0 so the bar is drawn first, beneath the hour labels.
        scrollContent.addView(view, 0);

        return true;
    }

    public void addDate(Calendar startTime, Calendar endTime, boolean alarm) {
        if (drawEvent(startTime, endTime, alarm)) {
            events.add(new Event(startTime, endTime, alarm));
        }
    }

    /**
     * Holds the arguments of a successful addDate by reference for redrawing after rebuilds.
     */
    private class Event {
        public Calendar startTime, endTime;
        public boolean alarm;

        public Event(Calendar startTime, Calendar endTime, boolean alarm) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.alarm = alarm;
        }
    }

    /**
     * The listener is called only when a scroll stops; null turns the callback off.
     */
    public void setTimelinePositionChangedListener(TimelinePositionChangedListener listener) {
        this.timelinePositionChangedListener = listener;
    }

}
