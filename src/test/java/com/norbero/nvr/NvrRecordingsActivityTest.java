/*
 * Drives NvrRecordingsActivity for channel 1 of a four-channel NvrServer. It checks which calendar
 * days are underlined against NvrServer.recordings, then opens a day into VideoActivity playback.
 * There it checks the timeline bars, the starting playback time and a seek made by scrolling the
 * timeline. Calendar cells are found by reflection on the CalendarFragment fields month, year,
 * cells and offset. Playback time is read from the timelineDate text as H:MM:SS. A last test hosts
 * a TimelineView alone in a bare Activity to check that it follows playback again after a drag.
 */
package com.norbero.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbero.calendar.CalendarFragment;
import com.norbero.calendar.CalendarPager;
import com.norbero.cloud.R;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.VideoView;
import com.norbero.testing.Stage;
import com.norbero.view.TimelineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.nvr.NvrServer;

/**
 * An NVR channel's recordings: the month calendar, then playback on the day's timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class NvrRecordingsActivityTest {
    private static final String UID = "NVRRECAAAAAAAAAAAAA1";
    private static final int CHANNEL = 1;
    /**
     * Controllers in opening order; tearDown destroys them newest first, then Stage.end closes the
     * server.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        Stage.nvr(UID, "127.0.0.112", 9000, "1234", 4);
    }

    @After
    public void tearDown() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        Stage.end();
    }

    private static boolean underlined(TextView day) {
        CharSequence text = day.getText();
        // A marked day carries an UnderlineSpan; plain, unspanned text counts as unmarked.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), UnderlineSpan.class).length > 0;
    }

    /** The calendar's cell of the date. */
    private static TextView cell(NvrRecordingsActivity activity, LocalDate date) {
        // Only a fragment showing the date's month and year is used; the fragment's month is
        // zero-based, hence getMonthValue() - 1.
        for (Object f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarFragment && (int) ReflectionHelpers.getField(f, "month") == date.getMonthValue() - 1
                    && (int) ReflectionHelpers.getField(f, "year") == date.getYear()) {
                View[] cells = ReflectionHelpers.getField(f, "cells");
                int offset = ReflectionHelpers.getField(f, "offset");
                // Index is offset + 6 + day: with offset 2, day 1 sits at cells[9]. Returns null
                // below when no fragment shows that month.
                return cells[offset + 6 + date.getDayOfMonth()].findViewById(R.id.textViewDay);
            }
        return null;
    }

    /** Waits until the cell's day is marked as recorded. */
    private static void marked(TextView cell) {
        Stage.waitFor("the marked days", () -> {
            // Each poll advances 300 ms of looper time so that the calendar's posted updates can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return underlined(cell);
        });
    }

    /** "H:MM:SS" as seconds of the day. */
    private static int seconds(CharSequence time) {
        String[] f = time.toString().split(":");
        // For example, "1:02:03" gives 3600 + 120 + 3 = 3723; a text without three fields throws.
        return Integer.parseInt(f[0]) * 3600 + Integer.parseInt(f[1]) * 60 + Integer.parseInt(f[2]);
    }

    /** The calendar of the NVR's channel. */
    private ActivityController<NvrRecordingsActivity> calendar() {
        // Stage.add waits for READY and returns the device's index in the app's list, which the
        // intent carries together with CHANNEL.
        int index = Stage.add(UID, "nvr", "1234", 9000, Device.State.READY);
        ActivityController<NvrRecordingsActivity> controller = Robolectric.buildActivity(NvrRecordingsActivity.class,
                new Intent(Stage.app(), NvrRecordingsActivity.class).putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", index)
                        .putExtra("it.csp.urmetplayer.NVR_CHANNEL_MESSAGE", CHANNEL)).setup();
        screens.add(controller);
        return controller;
    }

    @Test
    public void recordedDaysAreMarkedAndADayPlaysOnItsTimeline() {
        NvrRecordingsActivity activity = calendar().get();
        LocalDate today = LocalDate.now();
        // Waiting on today's cell lets the month's marks arrive, and it requires today to have a
        // recording.
        marked(cell(activity, today));
        for (int d = 1; d <= today.lengthOfMonth(); d++) {
            TextView cell = cell(activity, today.withDayOfMonth(d));
            // Each day's underline must match whether the server lists channel-1 recordings for
            // that date.
            assertEquals("day " + d, !NvrServer.recordings(CHANNEL, today.withDayOfMonth(d)).isEmpty(), underlined(cell));
        }

        // Yesterday's recordings are whole at any hour of today: its month is turned to, and it plays.
        LocalDate day = today.minusDays(1);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -1);
        ((CalendarPager) activity.findViewById(R.id.calendarPager)).setDate(date);
        TextView dayCell = cell(activity, day);
        marked(dayCell);
        dayCell.performClick();
        // Clicking the day starts VideoActivity, which is built from that intent.
        ActivityController<VideoActivity> playback = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        screens.add(playback);
        VideoActivity video = playback.get();
        VideoView view = video.findViewById(R.id.video);
        // Robolectric creates no surface, so the callback is invoked by hand.
        view.surfaceCreated(view.getHolder());
        Stage.showing(view, NvrServer.color(CHANNEL, true));

        List<int[]> recordings = NvrServer.recordings(CHANNEL, day);
        ViewGroup bars = video.findViewById(R.id.timelineScrollContent);
        // The timeline must have more than 49 children before it is counted; its TextView children
        // are skipped and the rest are bars.
        Stage.waitFor("the timeline", () -> bars.getChildCount() > 49);
        int alarms = 0, found = 0;
        for (int i = 0; i < bars.getChildCount(); i++) {
            View bar = bars.getChildAt(i);
            if (bar instanceof TextView) continue;
            found++;
            // Bars drawn in the accent colour count as alarms, which must match the recordings
            // whose type is not TYPE_CONTINUOUS.
            if (((ColorDrawable) bar.getBackground()).getColor() == activity.getResources().getColor(R.color.accentColor)) alarms++;
        }
        int expectedAlarms = 0;
        for (int[] r : recordings) if (r[0] != NvrServer.TYPE_CONTINUOUS) expectedAlarms++;
        assertEquals(recordings.size(), found);
        assertEquals(expectedAlarms, alarms);
        TextView time = video.findViewById(R.id.timelineDate);
        Stage.waitFor("the playback time", () -> seconds(time.getText()) > 0);
        // Playback starts near the beginning: above 0 s and under 30 s.
        assertTrue(time.getText().toString(), seconds(time.getText()) < 30);

        // A drag on the timeline seeks: one dp is 36 s at the default zoom.
        int[] last = recordings.get(recordings.size() - 1);
        // For example, last = {t, 3600, 7200} gives min(3660 / 36 + 1, 200) = 102 dp, which is a
        // target of 3672 s.
        int dp = Math.min((last[1] + 60) / 36 + 1, last[2] / 36);
        // Scrolls in steps of 5 dp ending at dp, like a drag.
        for (int x = dp - 10; x <= dp; x += 5) video.findViewById(R.id.timelineScroll).scrollTo(x, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Stage.waitFor("the seek", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The seek is taken once the shown time passes dp * 36 + 1 s, and it must stay within
            // 30 s of the target.
            return seconds(time.getText()) > dp * 36 + 1;
        });
        assertTrue(time.getText().toString(), seconds(time.getText()) < dp * 36 + 30);
    }

    @Test
    public void aRecreatedCalendarStillOpensADay() {
        // The screen is recreated right after setup; its restored calendar must still mark today
        // and open a day.
        ActivityController<NvrRecordingsActivity> controller = calendar().recreate();
        TextView today = cell(controller.get(), LocalDate.now());
        marked(today);
        today.performClick();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aTimelineDraggedWithoutAListenerFollowsPlaybackAgain() {
        // A bare Activity hosts the TimelineView, so no playback listener is attached.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        screens.add(host);
        TimelineView timeline = new TimelineView(host.get());
        host.get().setContentView(timeline);
        shadowOf(Looper.getMainLooper()).idle();
        timeline.findViewById(R.id.timelineScroll).scrollTo(100, 0);
        // Four seconds pass after the scroll with nobody handling the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        timeline.updatePosition(2, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The position update must show again once the drag is over.
        assertEquals("2:00:00", ((TextView) timeline.findViewById(R.id.timelineDate)).getText().toString());
    }
}
