/*
 * Shows a paged mosaic of 32 live video cells, each a RelativeLayout built in onCreate with a
 * VideoView, progress bar, red error overlay, plus icon and REC marker as children 0 to 4. Device
 * UIDs and channels are kept in arrays indexed by each cell's view id, while the cells array and
 * cellStreams are indexed by on-screen position, so a swap reorders positions without moving
 * device data. A FragmentPagerAdapter holds 32 page fragments, and toggleLayoutInternal rebuilds
 * every fragment's grid for the current cells-per-page count and orientation; resume, rotation,
 * layout picks and removals all end in it. Toolbar buttons and the in-video settings overlay drive
 * snapshot, recording, audio, stream, preset and layout actions on the current page's selected
 * cell, and the arrangement can be saved to and reloaded from the local database.
 */
package com.norbero.nvr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.VideoView;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;
import com.norbero.view.InVideoSettingsView;
import com.norbero.view.VideoButtonsView;

/**
 * Serves as listener for its own page fragments (cell swaps and cell selection) and for the video
 * button bar; every callback works on the shared per-cell arrays declared below.
 */
public class NvrPlayerActivity extends AppCompatActivity implements NvrPlayerPageFragment.SwapCellsListener, NvrPlayerPageFragment.SelectedCellListener, VideoButtonsView.VideoButtonListener {

    /**
     * Intent extra keys for MosaicSelectionActivity: the "already used" pair sends the current
     * cell UIDs and channels out, and the "selected" pair carries the user's picks back into
     * onActivityResult.
     */
    public static final String EXTRA_UID_SELECTED = "com.norbero.cloud.UID_SELECTED";
    public static final String EXTRA_UID_ALREADY_USED = "com.norbero.cloud.UID_USED";
    public static final String EXTRA_CHANNEL_SELECTED = "com.norbero.cloud.CHANNEL_SELECTED";
    public static final String EXTRA_CHANNEL_ALREADY_USED = "com.norbero.cloud.CHANNEL_USED";
    /**
     * Total cells across all pages. The page count is cellsNO / lastCount with integer division,
     * so 6 per page gives 5 pages and 9 per page gives 3.
     */
    private static final int cellsNO = 32;
    protected InVideoSettingsView overlay;
    private Toolbar toolbar;
    private Handler handler;
    private ActionBar actionBar;
    /**
     * Self-reference for anonymous classes and for the adapter, which registers it on every
     * fragment; onCreate sets it before the adapter is built.
     */
    private NvrPlayerActivity activity = null;
    /**
     * Stream choice per position in cells, not per view id; starts at 2 for every cell and is
     * handed to each fragment's initGrid.
     */
    private int[] cellStreams;
    /**
     * UID and channel per cell view id, so index = cells[pos].getId(). A null UID marks an empty
     * cell, which onActivityResult's fill loop relies on.
     */
    private String[] cellUIDs;
    private int[] cellChannels;
    /**
     * Cells in on-screen order: the index is the position, getId() the cell id. onSwap exchanges
     * entries here, and onSaveInstanceState records the id order so onCreate can rebuild it.
     */
    private RelativeLayout[] cells;
    /**
     * True while MosaicSelectionActivity is in front, so the onPause this causes does not finish
     * the activity.
     */
    private boolean waitForActivityResult = false;
    private int lastCount = 4; // Layout cells # used
    private int countPrevFullscreen = -1; // Layout cells # before the fullscreen was toggled
    private NvrPlayerPager viewPager;
    private NvrFragmentPagerAdapter pageAdapter = null;
    /**
     * Index of the page on screen, kept current by onPageSelected; every button action uses it to
     * pick the fragment that holds the selected cell.
     */
    private int currentPage = 0;
    private LinearLayout layoutPageIndicator;

    private ImageButton buttonRec;
    private ToggleButton buttonListen;
    private VideoButtonsView videoButtons;

    /**
     * Index last chosen in the zoom/focus/iris overlay, exposed through getZoomFocusIrisSelected.
     */
    private int zoomFocusIrisSelected = 0;

    /**
     * One dialog created in onCreate and reused for the delete-all confirmation; dismissed in
     * onDestroy.
     */
    private AlertDialog confirmDialog;
    /**
     * Orientation the device is taken to have at rotation 0, derived once in onCreate; it decides
     * how raw sensor angles map to mOrientation.
     */
    private int naturalOrientation;

    /**
     * Set and cleared by rec; while true, layout, stream, remove and audio actions are refused
     * with a toast, and onPause or a confirmed delete-all stop recording in all 32 fragments.
     */
    private boolean isRecording = false;

    /**
     * The 32 fragments are created once and kept for the adapter's lifetime; only the page count
     * follows lastCount, so any change of lastCount must be followed by notifyDataSetChanged.
     */
    private class NvrFragmentPagerAdapter extends FragmentPagerAdapter {
        public NvrPlayerPageFragment[] fragments = new NvrPlayerPageFragment[cellsNO];

        public NvrFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i = 0; i < cellsNO; i++) {
                // Each fragment gets the pager and this activity as swap and selection listener,
                // so viewPager and activity must already be assigned, which onCreate does before
                // creating the adapter.
                fragments[i] = new NvrPlayerPageFragment();
                fragments[i].setViewPager(viewPager);
                fragments[i].setSwapCellsListener(activity);
                fragments[i].setSelectedCellListener(activity);
            }
        }

        @Override
        public Fragment getItem(int index) {
            return fragments[index];
        }

        @Override
        public int getCount() {
            // Integer division: 4 per page gives 8 pages, 16 gives 2, and the single-cell
            // fullscreen layout gives 32.
            return cellsNO / lastCount;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used for the 50 ms delayed relayouts in onResume and changeRotation.
        handler = new Handler();
        WindowManager wm = ((WindowManager) getSystemService(WINDOW_SERVICE));
        // Read before the rotation lock: a display rotation of 90 or 270 sets naturalOrientation
        // to landscape, anything else to portrait.
        int degRot = wm.getDefaultDisplay().getRotation();
        naturalOrientation = (degRot == Surface.ROTATION_90 || degRot == Surface.ROTATION_270) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // With rotation locked, the activity never recreates on turning; the sensor listener in
        // onResume rotates the videos and hides the bars instead.
        Utils.lockScreenRotation(this);
        setContentView(R.layout.activity_player_nvr);

        activity = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //ActionBar
        actionBar = getSupportActionBar();

        actionBar.setTitle(getString(R.string.mosaic));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        confirmDialog = new AlertDialog.Builder(this).create();

        // Cell id order from a previous instance if one was saved, otherwise the identity order
        // 0..31; position i then gets cell id orders[i].
        int[] orders = null;
        if (savedInstanceState != null) {
            orders = savedInstanceState.getIntArray("ViewIds");
        }
        if (orders == null) {
            orders = new int[cellsNO];
            for (int i = 0; i < cellsNO; i++) {
                orders[i] = i;
            }
        }

        // All cells start empty; the database rows loaded further down and onActivityResult fill
        // them.
        cellUIDs = new String[cellsNO];
        cellChannels = new int[cellsNO];
        cellStreams = new int[cellsNO];

        overlay = (InVideoSettingsView) findViewById(R.id.overlaySettings);
        overlay.setOnSettingChangedListener(new InVideoSettingsView.OnSettingChangedListener() {
            @Override
            public void onChange(int previousValue, final int newValue, InVideoSettingsView.LiveSettings parameter) {
                if(newValue != previousValue) {
                    if(parameter == InVideoSettingsView.LiveSettings.STREAM) {
                        toggleStreamInternal(newValue);
                    } else if(parameter == InVideoSettingsView.LiveSettings.LAYOUT) {
                        // Maps the option index back to cells per page, the inverse of
                        // toggleLayout's table: 1→6, 2→8, 3→9, 4→16, and 0 or anything else keeps
                        // the default 4.
                        int count = 4;
                        switch (newValue) {
                            case 1:
                                count = 6;
                                break;
                            case 2:
                                count = 8;
                                break;
                            case 3:
                                count = 9;
                                break;
                            case 4:
                                count = 16;
                                break;
                        }
                        toggleLayoutInternal(count);
                    } else if(parameter == InVideoSettingsView.LiveSettings.ZOOM_FOCUS_IRIS) {
                        zoomFocusIrisSelected = newValue;
                    } else if(parameter == InVideoSettingsView.LiveSettings.PRESET) {
                        // The preset call runs on a background thread against the current page's
                        // fragment, keeping it off the UI thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            public Void doInBackground(Void... voids) {
                                pageAdapter.fragments[currentPage].invokePresetOnSelected(newValue);
                                return null;
                            }
                        }.execute();
                    }
                    overlay.setVisibility(View.INVISIBLE);
                }
            }
        });

        cells = new RelativeLayout[cellsNO];

        // Children are added in a fixed order that other methods address by index: 0 VideoView, 1
        // progress bar, 2 error overlay, 3 plus icon, 4 REC marker. Changing this order breaks
        // changeRotation, removeVideo and onDestroy.
        for (int i = 0; i < cellsNO; i++) {
            // Every position starts on stream 2, which toggleStream then shows as the common
            // selection.
            cellStreams[i] = 2;
            // Init cells
            cells[i] = new RelativeLayout(this);
            // The view id is the cell id that keys cellUIDs and cellChannels, so device data stays
            // with the cell when its position changes.
            cells[i].setId(orders[i]);
            cells[i].setBackgroundResource(R.drawable.player_border_null);

            // Add video general view
            VideoView vv = new VideoView(this);
            // The shared id R.id.video lets the REC marker align to the video within the same
            // cell; the video starts 1x1 and hidden.
            vv.setId(R.id.video);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            vv.setLayoutParams(lp);
            vv.setVisibility(View.GONE);
            cells[i].addView(vv);

            ProgressBar progressBar = new ProgressBar(this);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(progressParams);
            progressBar.setVisibility(View.GONE);
            cells[i].addView(progressBar);

            // Translucent red overlay covering the whole cell, hidden until something shows it.
            View errorOverlay = new View(this);
            RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            errorOverlay.setLayoutParams(errorParams);
            errorOverlay.setBackgroundColor(Color.parseColor("#66ff0000"));
            errorOverlay.setVisibility(View.GONE);
            cells[i].addView(errorOverlay);

            // Add plus icon
            ImageView add = new ImageView(this);
            RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
                    Utils.dpToPx(32, this), Utils.dpToPx(32, this));
            addParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            add.setLayoutParams(addParams);
            add.setImageResource(R.drawable.plus);
            add.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            add.setVisibility(View.VISIBLE);

            // The request code is the creation index i; onActivityResult treats it as a cell id
            // when looking for the position to start filling from.
            final int cell = i;
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks a pending result so onPause leaves the activity alive while the
                    // selection screen runs; the current UIDs and channels go along as the
                    // already-used lists.
                    waitForActivityResult = true;
                    Intent intent = new Intent(activity, MosaicSelectionActivity.class);
                    intent.putExtra(NvrPlayerActivity.EXTRA_UID_ALREADY_USED, cellUIDs);
                    intent.putExtra(NvrPlayerActivity.EXTRA_CHANNEL_ALREADY_USED, cellChannels);

                    startActivityForResult(intent, cell);
                }
            });
            cells[i].addView(add);

            // REC marker placed at the video's top right, the same spot changeRotation uses for
            // orientation 1.
            ImageView recCircle = new ImageView(this);
            recCircle.setImageResource(R.drawable.rec);
            recCircle.setVisibility(View.GONE);
            RelativeLayout.LayoutParams recParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            recParams.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
            recParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
            recCircle.setLayoutParams(recParams);
            cells[i].addView(recCircle);
        }

        viewPager = (NvrPlayerPager) findViewById(R.id.nvrPlayerActivityPager);
        // Built after the cell loop and after viewPager is found, since the adapter constructor
        // hands viewPager to every fragment.
        pageAdapter = new NvrFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);

        layoutPageIndicator = (LinearLayout) findViewById(R.id.nvrPlayerCurrentPage);
        // Draws the first dots with the default count; they are redrawn once the saved layout is
        // applied by the relayout in onResume.
        setPageIndicators();


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // currentPage still holds the old page here, so this is the fragment being left.
                NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];

                // Stop the audio in the previously selected page if playing
                boolean audioOn = fragment.isAudioOn();
                if(audioOn) {
                    fragment.stopAudio();
                }

                currentPage = position;

                for (int i = 0; i < layoutPageIndicator.getChildCount(); i++) {
                    ImageView pageIndicatorView = (ImageView) layoutPageIndicator.getChildAt(i);

                    if (i == position) {
                        pageIndicatorView.setBackgroundResource(R.drawable.primarycol_circle);
                    } else {
                        pageIndicatorView.setBackgroundResource(R.drawable.gray_circle);
                    }
                }

                fragment = pageAdapter.fragments[currentPage];
                if (audioOn) {
                    fragment.startAudio();
                }
                // Shows the device of the new page's selected cell in the toolbar subtitle.
                onCellSelected(fragment.getSelectedCell());
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // Loads the saved mosaic: each row's cell id, UID and channel go into the arrays, and a
        // positive saved count becomes lastCount. Grids are not built here; onResume's delayed
        // toggleLayoutInternal does that with these values.
        DB db = new DB(getApplication()).open();
        Cursor cursor = db.selectMosaicLayout();
        while (cursor.moveToNext()) {
            saveCell(DB.getCellId(cursor), DB.getUid(cursor), DB.getChannel(cursor));
        }
        int dbCellCount = db.getSettingsMosaicLayout();
        if (dbCellCount > 0) {
            lastCount = dbCellCount;
        }
        // Makes the pager re-read getCount after lastCount may have changed.
        pageAdapter.notifyDataSetChanged();
        db.close();

        videoButtons = (VideoButtonsView) findViewById(R.id.videoButtons);
        // One app flavour gets five buttons, without zoom/focus/iris and stream; every other
        // flavour gets all seven.
        if(((MyApplication)getApplication()).getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
            videoButtons.setButtons(this, VideoButtonsView.ButtonType.SNAPSHOT, VideoButtonsView.ButtonType.REC, VideoButtonsView.ButtonType.LISTEN, VideoButtonsView.ButtonType.LAYOUT, VideoButtonsView.ButtonType.REMOVE);
        } else {
            videoButtons.setButtons(this, VideoButtonsView.ButtonType.SNAPSHOT, VideoButtonsView.ButtonType.REC, VideoButtonsView.ButtonType.LISTEN, VideoButtonsView.ButtonType.LAYOUT, VideoButtonsView.ButtonType.ZOOM_FOCUS_IRIS, VideoButtonsView.ButtonType.STREAM, VideoButtonsView.ButtonType.REMOVE);
        }

        // REC and LISTEN references are kept only when the returned views have the expected widget
        // types; otherwise they stay null, which is why every later update checks for null.
        View buttonView = videoButtons.getButton(VideoButtonsView.ButtonType.REC);
        if(buttonView != null && buttonView instanceof ImageButton) {
            buttonRec = (ImageButton)buttonView;
        }

        buttonView = videoButtons.getButton(VideoButtonsView.ButtonType.LISTEN);
        if(buttonView != null && buttonView instanceof ToggleButton) {
            buttonListen = (ToggleButton)buttonView;
        }
    }

    /**
     * Redraws the page dots: none in the single-cell layout, otherwise one 12dp dot with 2dp
     * margins per page, the current page highlighted; e.g. 8 per page gives 4 dots. Must run after
     * lastCount changes, since it reads getCount.
     */
    private void setPageIndicators() {
        layoutPageIndicator.removeAllViews();
        if(lastCount != 1) {
            LinearLayout.LayoutParams lpPageIndicator = new LinearLayout.LayoutParams(Utils.dpToPx(12, this), Utils.dpToPx(12, this));
            lpPageIndicator.setMargins(Utils.dpToPx(2, this), Utils.dpToPx(2, this), Utils.dpToPx(2, this), Utils.dpToPx(2, this));

            for (int i = 0; i < pageAdapter.getCount(); i++) {
                ImageView pageIndicatorView = new ImageView(this);
                pageIndicatorView.setLayoutParams(lpPageIndicator);

                if (i == currentPage) {
                    pageIndicatorView.setBackgroundResource(R.drawable.primarycol_circle);
                } else {
                    pageIndicatorView.setBackgroundResource(R.drawable.gray_circle);
                }

                layoutPageIndicator.addView(pageIndicatorView);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cleared for every result, cancels included, so the next onPause finishes the activity
        // again.
        waitForActivityResult = false;
        if (resultCode == RESULT_OK && data != null) {
            // Get the result list of string
            String[] uids = data.getStringArrayExtra(EXTRA_UID_SELECTED);
            int[] channels = data.getIntArrayExtra(EXTRA_CHANNEL_SELECTED);
            // Acts only when both arrays exist with equal length, since UIDs and channels are
            // paired by index.
            if (uids != null && channels != null && uids.length == channels.length) {
                // Finds the position now showing the requested cell id; if no cell has it, the
                // request code itself is used as the position.
                int cellId = requestCode;
                int position = cellId;
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i].getId() == cellId) {
                        position = i;
                        break;
                    }
                }
                // Fills free cells from that position forward, skipping occupied ones: starting at
                // 5 with 6 taken, three picks land in 5, 7 and 8. Picks past position 31 are
                // dropped. Only data is stored here; onResume's delayed relayout rebuilds the
                // grids.
                for (int i = 0; i < uids.length; i++) {
                    while (position < cells.length && getCellUID(cells[position].getId()) != null) {
                        position += 1;
                    }

                    if (position >= cellsNO) {
                        // No spaces left
                        break;
                    }
                    saveCell(cells[position].getId(), uids[i], channels[i]);
                }
            }
        }
    }

    /**
     * Created on the first resume only, enabled on each resume when the sensor can report
     * orientation, disabled in onPause.
     */
    private OrientationEventListener orientationEventListener;
    // 1: portrait, 3 and 4: landscape with the video rotated by 90 and 270 degrees
    private int mOrientation = 1;

    @Override
    public void onResume() {
        super.onResume();
        if(orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Angles are 0..359. With a portrait natural orientation, [225,315) gives 3,
                    // (45,135) gives 4, below 45 or from 315 gives 1; exactly 45 and [135,225)
                    // keep the previous value. E.g. 270 gives 3, rotating the videos by 90.
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    int lastOrientation = mOrientation;
                    if(naturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        if ((orientation < 315) && (orientation >= 45)) {
                            if ((orientation < 315) && (orientation >= 225)) {
                                if (mOrientation != 3) {
                                    mOrientation = 3;
                                }
                            } else if ((orientation < 135) && (orientation > 45)) {
                                if (mOrientation != 4) {
                                    mOrientation = 4;
                                }
                            }
                        } else {
                            if (mOrientation != 1) {
                                mOrientation = 1;
                            }
                        }
                    } else if(naturalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if ((orientation < 315) && (orientation >= 45)) {
                            if ((orientation < 135) && (orientation >= 45)) {
                                if (mOrientation != 1) {
                                    mOrientation = 1;
                                }
                            } else if ((orientation < 225) && (orientation > 135)) {
                                if (mOrientation != 4) {
                                    mOrientation = 4;
                                }
                            }
                        } else {
                            if (mOrientation != 3) {
                                mOrientation = 3;
                            }
                        }
                    }

                    // changeRotation runs only on an actual change, so steady sensor readings
                    // cause no relayouts.
                    if (lastOrientation != mOrientation) {
                        changeRotation(mOrientation);
                    }
                }
            };
        }
        if(orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

        // Rebuilds all grids 50 ms later with the current layout and orientation. onCreate never
        // calls toggleLayoutInternal, so this is also the first layout of the cells.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleLayoutInternal(lastCount);
            }
        }, 50);
    }

    @Override
    public void onPause() {
        // Recording and audio do not outlive the screen: all fragments stop recording, audio on
        // the current page stops, and both buttons are reset.
        if (isRecording) {
            for (int i = 0; i < cellsNO; i++) {
                pageAdapter.fragments[i].stopRecording();
            }
            isRecording = false;
            if(buttonRec != null) {
                buttonRec.setImageResource(R.drawable.rec_big);
            }
        }

        NvrPlayerPageFragment playerPageFragment = pageAdapter.fragments[currentPage];
        boolean audioOn = playerPageFragment.isAudioOn();
        if (audioOn) {
            playerPageFragment.stopAudio();
            if(buttonListen != null) {
                buttonListen.setChecked(false);
            }
        }
        super.onPause();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        // Pausing for anything other than the selection screen ends the activity.
        if (!isFinishing() && !waitForActivityResult) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops each cell's video; child 0 is the VideoView made in onCreate or the replacement
        // inserted by removeVideo.
        for (int i = 0; i < cellsNO; i++) {
            if (cells[i].getChildAt(0) != null
                        && cells[i].getChildAt(0) instanceof VideoView) {
                ((VideoView) cells[i].getChildAt(0)).stopVideo(true);
            }
        }
        if(confirmDialog!=null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Stores view ids in position order so a recreated activity gives position i the same cell id.
     * If any cell is missing nothing is stored, and onCreate falls back to the identity order.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save ids cells orders
        int[] orders = new int[cellsNO];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                // Error, to avoid crash do not save
                return;
            }
            orders[i] = cells[i].getId();
        }
        savedInstanceState.putIntArray("ViewIds", orders);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_nvr_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        final int id = item.getItemId();

        if (id == R.id.action_save_mosaic) {
            // Ids are read on the UI thread so the background task writes one stable arrangement
            // even if cells are swapped meanwhile.
            final int[] ids = new int[cells.length];
            for (int i = 0; i < cells.length; i++) {
                ids[i] = cells[i].getId();
            }

            new AsyncTask<int[], Void, Void>() {
                protected Void doInBackground(int[]... params) {
                    int[] ids = params[0];
                    DB db = new DB(getApplication()).open();
                    db.beginTransaction();
                    // save normal layout number
                    if (lastCount != 1) {
                        db.insertSettingsMosaicLayout(lastCount);
                    } else {
                        db.insertSettingsMosaicLayout(countPrevFullscreen);
                    }
                    db.deleteMosaicLayout();
                    // One row per position i holding the data of the cell shown there. A fresh
                    // start uses identity order, so cell id i sits at position i and the saved
                    // arrangement reappears.
                    for (int i = 0; i < cellUIDs.length; i++) {
                        db.insertMosaicLayoutCell(i, cellUIDs[ids[i]], cellChannels[ids[i]]);
                    }
                    db.endTransaction();
                    db.close();
                    return null;
                }

                // Runs on the UI thread after the write to show the confirmation toast.
                protected void onPostExecute(Void result) {
                    Toast.makeText(activity, getString(R.string.layout_saved), Toast.LENGTH_SHORT)
                            .show();
                }
            }.execute(ids);
            return true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        boolean res = true;
        // MENU toggles the overflow menu. BACK first closes the overlay, then leaves the
        // single-cell view; failing both it falls through, with no break, to the default key
        // handling.
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (toolbar.isOverflowMenuShowing()) {
                    toolbar.hideOverflowMenu();
                } else {
                    toolbar.showOverflowMenu();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (overlay.getVisibility() == View.VISIBLE) {
                    overlay.setVisibility(View.INVISIBLE);
                    res = true;
                    break;
                }
                if (lastCount == 1) {
                    toggleFullscreen(currentPage);
                    res = true;
                    break;
                }
            default:
                res = super.onKeyUp(keycode, e);
        }
        return res;
    }

    /**
     * 1 shows bars and buttons, rotates videos by 0 and puts REC top right; 3 goes fullscreen,
     * hides them, rotates by 90 with REC bottom right; 4 is like 3 but rotates by 270 with REC top
     * left. Child index 4 is the REC marker.
     */
    private void changeRotation(int orientation) {

        switch (orientation) {
            case 1:
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                videoButtons.setVisibility(View.VISIBLE);
                layoutPageIndicator.setVisibility(View.VISIBLE);
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i] != null && cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView) {
                        ((VideoView) cells[i].getChildAt(0)).rotate(0);
                    }
                    // Move REC icon
                    if (cells[i] != null && cells[i].getChildAt(4) != null && cells[i].getChildAt(4) instanceof ImageView) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        cells[i].getChildAt(4).setLayoutParams(lp);
                    }
                }
                break;
            case 3:
                actionBar.hide();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                videoButtons.setVisibility(View.GONE);
                layoutPageIndicator.setVisibility(View.GONE);
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i] != null && cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView) {
                        ((VideoView) cells[i].getChildAt(0)).rotate(90);
                    }
                    // Move REC icon
                    if (cells[i] != null && cells[i].getChildAt(4) != null && cells[i].getChildAt(4) instanceof ImageView) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        cells[i].getChildAt(4).setLayoutParams(lp);
                    }
                }
                break;
            case 4:
                actionBar.hide();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                videoButtons.setVisibility(View.GONE);
                layoutPageIndicator.setVisibility(View.GONE);
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i] != null && cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView) {
                        ((VideoView) cells[i].getChildAt(0)).rotate(270);
                    }
                    // Move REC icon
                    if (cells[i] != null && cells[i].getChildAt(4) != null && cells[i].getChildAt(4) instanceof ImageView) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.video);
                        cells[i].getChildAt(4).setLayoutParams(lp);
                    }
                }
                break;
        }

        // The overlay turns with the videos, and the grids are rebuilt 50 ms later for the new
        // orientation.
        overlay.rotate(orientation);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleLayoutInternal(lastCount);
            }
        }, 50);
    }

    /**
     * Entering remembers the current layout and switches to one cell per page, landing on the page
     * equal to the cell's position since each page then holds a single cell. Leaving restores the
     * remembered layout unless it is itself 1.
     */
    public void toggleFullscreen(int cellId) {
        if (lastCount != 1) { // Fullscreen
            countPrevFullscreen = lastCount;

            toggleLayoutInternal(1, positionOf(cellId));
        } else {
            if (countPrevFullscreen != 1) {
                toggleLayoutInternal(countPrevFullscreen);
            }
        }
    }

    // Switch to a layout of layoutNO cells, staying on the page that shows the current cells
    private void toggleLayoutInternal(int layoutNO) {
        // Keeps the shown cells in view: currentPage × lastCount is the first position on screen,
        // divided by the new count. Page 3 at 4 per page (12–15) to 16 gives 3·2/8 = 0.75 → page 0
        // (0–15); page 1 at 16 to 4 gives 1·8/2 = 4 (16–19).
        int pageToSwitchTo = (int) (((double) currentPage * (cellsNO / (double) layoutNO)) / (cellsNO / (double) lastCount));
        toggleLayoutInternal(layoutNO, pageToSwitchTo);
    }

    /**
     * Order matters: lastCount and the adapter are updated first so the page count is right before
     * grids are rebuilt and the page selected, and the dots are redrawn afterwards. Audio is
     * stopped in all fragments only when the count really changes.
     */
    private void toggleLayoutInternal(int layoutNO, int pageToSwitchTo) {
        boolean changed = true;
        if (lastCount == layoutNO) {
            changed = false;
        }
        lastCount = layoutNO;
        pageAdapter.notifyDataSetChanged();
        for (int i = 0; i < cellsNO; i++) {
            if (changed) {
                pageAdapter.fragments[i].stopAudio();
                if(buttonListen != null) {
                    buttonListen.setChecked(false);
                }
            }
            pageAdapter.fragments[i].resetGrid();
        }
        viewPager.setOrientation(mOrientation);
        for (int i = 0; i < cellsNO; i++) {
            // Fragment i gets the cells starting at position i × layoutNO, so with 4 per page
            // fragment 2 starts at position 8.
            pageAdapter.fragments[i].initGrid(mOrientation, layoutNO, i * layoutNO, cells, cellStreams);
        }
        setPageIndicators();
        viewPager.setCurrentItem(pageToSwitchTo);

        // Refresh subtitle
        onCellSelected(pageAdapter.fragments[pageToSwitchTo].getSelectedCell());

    }

    public void toggleLayout(View view) {
        if (isRecording) {
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
        } else {
            // Index of the current layout in the option list, or -1 in the single-cell view so
            // nothing is preselected; the overlay listener maps the picked index back to a count.
            String[] layouts = new String[]{"4", "6", "8", "9", "16"};
            int selected;
            switch (lastCount) {
                case 4:
                    selected = 0;
                    break;
                case 6:
                    selected = 1;
                    break;
                case 8:
                    selected = 2;
                    break;
                case 9:
                    selected = 3;
                    break;
                case 16:
                    selected = 4;
                    break;
                default:
                    selected = -1;
                    break;
            }
            overlay.setContent(getString(R.string.change_layout), layouts, selected, InVideoSettingsView.LiveSettings.LAYOUT, mOrientation);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void removeVideo(View view) {
        if (isRecording) {
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
        } else {
            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            // When the fragment's removeSelectedVideo returns false, the user is asked whether to
            // clear the whole mosaic instead.
            if (!fragment.removeSelectedVideo()) {

                if (confirmDialog != null) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {

                            // Confirming stops any recording and the current page's audio, then
                            // empties every cell and relays out the current layout.
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // If recording, stop all the recording No matters what cloudDevice
                                    if (isRecording) {
                                        for (int i = 0; i < cellsNO; i++) {
                                            pageAdapter.fragments[i].stopRecording();
                                        }
                                        isRecording = false;
                                        if(buttonRec != null) {
                                            buttonRec.setImageResource(R.drawable.rec_big);
                                        }
                                    }

                                    NvrPlayerPageFragment playerpageFragment = pageAdapter.fragments[currentPage];

                                    boolean audioOn = playerpageFragment.isAudioOn();
                                    if (audioOn) {
                                        playerpageFragment.stopAudio();
                                        if(buttonListen != null) {
                                            buttonListen.setChecked(false);
                                        }
                                    }

                                    // Delete all the videos
                                    for (int i = 0; i < cellsNO; i++) {
                                        // A fresh 1x1 VideoView is inserted at index 0 before the
                                        // old one is removed, so the other children end up back at
                                        // indexes 1–4; the old video is stopped only after leaving
                                        // the cell, and its cell data is cleared.
                                        if (cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView) {
                                            VideoView prevVv = ((VideoView) cells[i].getChildAt(0));
                                            VideoView vv = new VideoView(activity);
                                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                                            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                            vv.setLayoutParams(lp);
                                            // These indexes still reach the original progress bar,
                                            // error overlay and plus icon, since the new video is
                                            // not added yet.
                                            cells[i].getChildAt(1).setVisibility(View.GONE);
                                            cells[i].getChildAt(2).setVisibility(View.GONE);
                                            cells[i].getChildAt(3).setVisibility(View.VISIBLE);
                                            saveCell(cells[i].getId(), null, 0);
                                            cells[i].addView(vv, 0);
                                            cells[i].removeView(prevVv);
                                            prevVv.stopVideo(false);
                                        }
                                    }
                                    toggleLayoutInternal(lastCount);
                                // No break after the positive case: it falls through so confirm
                                // and cancel both dismiss the dialog.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    dialog.dismiss();
                            }
                        }
                    };
                    confirmDialog.setCancelable(true);
                    confirmDialog.setMessage(getString(R.string.confirm_delete_all_mosaic));
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), onClickListener);
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), onClickListener);
                    confirmDialog.show();

                } else {
                    Toast.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show();
                }
            }
            // The subtitle is refreshed whichever path was taken.
            onCellSelected(fragment.getSelectedCell());
        }
    }

    /**
     * The toggle button has already flipped when this runs, so every rejected request flips it
     * back. A nonzero fragment result reverts the button, and -1 also shows the no-video-selected
     * toast.
     */
    public void toggleAudio(View view) {
        if (isRecording) {
                if(buttonListen != null) {
                    buttonListen.setChecked(!buttonListen.isChecked());
                }
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
        } else {
            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            int toggleAudioResult = fragment.toggleAudioOnSelected();
            if (toggleAudioResult != 0) {
                if(buttonListen != null) {
                    buttonListen.setChecked(!buttonListen.isChecked());
                }
                if (toggleAudioResult == -1) {
                    Toast.makeText(this, getString(R.string.no_video_selected),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Needs an SD card; the snapshot is taken from the selected cell of the current page.
     */
    public void saveSnapshot(View view) {
        if (!((MyApplication) getApplication()).isSDCardIn()) {
            Toast.makeText(this, getString(R.string.no_sd_card),
                    Toast.LENGTH_LONG).show();
        } else {
            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            if (!fragment.saveSnapshotOnSelected()) {
                Toast.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starting records only the selected cell of the current page and fails with a toast if the
     * fragment reports nothing started; stopping stops all 32 fragments.
     */
    public void rec(View view) {
        if (!((MyApplication) getApplication()).isSDCardIn()) {
            Toast.makeText(this, getString(R.string.no_sd_card),
                    Toast.LENGTH_LONG).show();
        } else {

            // Stop the things
            if (isRecording) {

                for (int i = 0; i < cellsNO; i++) {
                    pageAdapter.fragments[i].stopRecording();
                }
                if(buttonRec != null) {
                    buttonRec.setImageResource(R.drawable.rec_big);
                }
                Toast.makeText(this, getString(R.string.recording_stopped), Toast.LENGTH_SHORT).show();
                isRecording = false;

            } else {
                NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
                if (fragment.startRecordingSelected()) {

                    if(buttonRec != null) {
                        buttonRec.setImageResource(R.drawable.rec_stop_big);
                    }
                    Toast.makeText(this, getString(R.string.recording_started),
                            Toast.LENGTH_SHORT).show();
                    isRecording = true;

                } else {
                    Toast.makeText(this, getString(R.string.no_video_selected),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Applies a stream index to the selected cell's position, or to every position when nothing is
     * selected. NVR devices get the index as is; others get it mapped 0→3, 1→2, anything else→1.
     * Only READY devices are touched.
     */
    private void toggleStreamInternal(final int newStream) {
        // Find which cells to change
        int start = 0, end = cells.length;
        NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
        if (fragment.getSelectedCell() != -1) {
            start = positionOf(fragment.getSelectedCell());
            end = start + 1;
        }
        final int tlcStream;
        switch (newStream) {
            case 0:
                tlcStream = 3;
                break;
            case 1:
                tlcStream = 2;
                break;
            default:
                tlcStream = 1;
                break;
        }

        for (int i = start; i < end; i++) {
            final int ii = i;
            // Stored per position even when the cell is empty or its device is not ready.
            cellStreams[i] = newStream;
            if (cells[i] != null) {
                int id = cells[i].getId();
                // An out-of-range id ends the whole loop, not just this cell.
                if (id >= cellUIDs.length || id < 0) {
                    return;
                }
                final CloudDevice dev = ((MyApplication) getApplication()).getDevice(cellUIDs[id]);
                if (dev != null && dev.getState() == Device.State.READY) {
                    // Stop the video
                    ((VideoView) cells[i].getChildAt(0)).stopVideo(false);
                    dev.changeStream(cellChannels[id], dev instanceof Nvr ? newStream : tlcStream, new CloudDevice.ChangeStreamListener() {
                        @Override
                        public void onStreamChanged() {
                            // Restart video with the new stream
                            if(!isFinishing()) {
                                ((VideoView) cells[ii].getChildAt(0)).restartVideo();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Preselects the selected cell's stream, or with no selection the value shared by all
     * positions, or -1 when they differ; by default all are 2, so 2 is shown.
     */
    public void toggleStream(View view) {
        if (isRecording) {
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
        } else {
            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            int idx = fragment.getSelectedCell();
            int stream;
            if (idx == -1) {
                stream = cellStreams[0];
                for (int i = 1; i < cellStreams.length; i++) {
                    if (stream != cellStreams[i]) {
                        stream = -1;
                        break;
                    }
                }
            } else {
                stream = cellStreams[positionOf(idx)];
            }
            overlay.setContent(getString(R.string.button_change_channel), getResources().getStringArray(R.array.nvr_streams), stream, InVideoSettingsView.LiveSettings.STREAM, mOrientation);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the positions of the two cells with the given ids; the UID and channel arrays are
     * keyed by id, so device data follows without copying. Does nothing if either id is missing or
     * the activity is finishing.
     */
    public void onSwap(int cellIdA, int cellIdB) {
        if(!isFinishing()) {
            int first = -1, second = -1;

            for (int ii = 0; ii < cells.length; ii++) {
                if (cells[ii].getId() == cellIdA) {
                    first = ii;
                } else if (cells[ii].getId() == cellIdB) {
                    second = ii;
                }
            }

            if (first >= 0 && first < cells.length && second >= 0 && second < cells.length) {
                RelativeLayout tmp = cells[first];
                cells[first] = cells[second];
                cells[second] = tmp;
            }
        }
    }

    /**
     * The position in cells of the cell with the view id, or -1 when no cell has it.
     */
    private int positionOf(int cellId) {
        for (int i = 0; i < cells.length; i++)
            if (cells[i].getId() == cellId) return i;
        return -1;
    }

    /**
     * Ids outside the array read as null, the same as an empty cell.
     */
    public String getCellUID(int cellId) {
        return (cellUIDs.length > cellId && cellId >= 0) ? cellUIDs[cellId] : null;
    }

    /**
     * Ids outside the array read as channel 0.
     */
    public int getCellChannel(int cellId) {
        return (cellChannels.length > cellId && cellId >= 0) ? cellChannels[cellId] : 0;
    }

    public int getZoomFocusIrisSelected() {
        return zoomFocusIrisSelected;
    }

    /**
     * Out-of-range ids are ignored; a null UID with channel 0 marks the cell empty.
     */
    public void saveCell(int cellId, String uid, int channel) {
        if (cellId >= 0 && cellUIDs.length > cellId && cellChannels.length > cellId) {
            cellUIDs[cellId] = uid;
            cellChannels[cellId] = channel;
        }
    }

    @Override
    public void onCellSelected(final int cellId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cellId == -1) {
                    toolbar.setSubtitle(null);
                } else {
                    CloudDevice device = ((MyApplication) getApplication()).getDevice(cellUIDs[cellId]);
                    if (device != null) {
                        if(device instanceof Nvr) {
                            toolbar.setSubtitle(device.getName() + " [#" + (cellChannels[cellId] + 1) + "]");
                        } else {
                            toolbar.setSubtitle(device.getName());
                        }
                    } else {
                        toolbar.setSubtitle(null);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v, VideoButtonsView.ButtonType type) {
        switch (type) {
            case SNAPSHOT:
                saveSnapshot(v);
                break;
            case REC:
                rec(v);
                break;
            case LISTEN:
                toggleAudio(v);
                break;
            case LAYOUT:
                toggleLayout(v);
                break;
            case ZOOM_FOCUS_IRIS:
                overlay.setContent(getString(R.string.select_zoom_focus_iris), getResources().getStringArray(R.array.zoom_focus_iris_array), zoomFocusIrisSelected, InVideoSettingsView.LiveSettings.ZOOM_FOCUS_IRIS, mOrientation);
                overlay.setVisibility(View.VISIBLE);
                break;
            case STREAM:
                toggleStream(v);
                break;
            case REMOVE:
                removeVideo(v);
                break;
        }
    }
}
