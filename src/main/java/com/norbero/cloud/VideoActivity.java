/*
 * Plays live or recorded video from one camera or NVR channel, chosen by a device index from the
 * launching intent, and runs everything around it: snapshots, local recording, listen and speak
 * audio, in-video settings, PTZ control and a day timeline for NVR playback. The layout stays in
 * portrait. An OrientationEventListener picks a logical orientation, and changeRotation then
 * rotates and resizes the video, the buttons and the PTZ layout to match it. Two once-a-second
 * loops act on shared flags. The updateUI runnable runs on the main handler and handles dialogs,
 * errors, the blinking record dot and the stats. The VideoGuardian thread repeats held PTZ moves,
 * hides idle PTZ buttons and times out stalled loads. Video-layer callbacks mostly just set those
 * flags or post dialogs, and the activity finishes itself on pause or restart, so each instance
 * runs its lifecycle only once.
 */
package com.norbero.cloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norbero.cloud.MyApplication.AppFlavour;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.CloudDevice.ChangeStreamListener;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Device.PtzDirection;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.RSNetWrap.RSNetPtzDirection;
import com.norbero.cloudsdk.VideoListener;
import com.norbero.cloudsdk.VideoView;
import com.norbero.utils.Utils;
import com.norbero.view.InVideoSettingsView;
import com.norbero.view.InVideoSettingsView.LiveSettings;
import com.norbero.view.InVideoSettingsView.OnSettingChangedListener;
import com.norbero.view.TimelineView;
import com.norbero.view.VideoButtonsView;
import com.norbero.view.VideoButtonsView.ButtonType;
import com.norbero.view.VideoButtonsView.VideoButtonListener;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The activity is its own listener for dialog buttons, video events, stream-change completion and
 * the button bar, so all of those callbacks work on the same fields below.
 */
public class VideoActivity extends AppCompatActivity implements DialogInterface.OnClickListener, VideoListener, ChangeStreamListener, VideoButtonListener {

    private VideoView videoView;
    /**
     * Looked up once in onCreate from the application by index and never replaced; every stream,
     * PTZ and setting call goes through it.
     */
    private CloudDevice device;
    /**
     * Kept so anonymous listeners and tasks can pass the activity as a Context or listener
     * directly.
     */
    private VideoActivity activity;
    /**
     * Spinner shown while a stream is being requested; updateUI dismisses it on the first tick
     * after loading turns false.
     */
    private ProgressDialog waitDialog;
    /**
     * Spinner for setting reads and writes that run on AsyncTasks; each task dismisses it in
     * onPostExecute.
     */
    private ProgressDialog waitSettingDialog;
    /**
     * Retry dialog built once in onCreate and reused for every error; its buttons are routed to
     * onClick(DialogInterface, int).
     */
    private AlertDialog errDialog;
    /**
     * Built anew on each fatal error; its only button is the negative one, which makes the shared
     * onClick finish the activity.
     */
    private AlertDialog fatalErrDialog;
    /**
     * Recreated each time the save-recording question is asked; the field exists so onDestroy can
     * dismiss whichever one is open.
     */
    private AlertDialog saveDialog;
    /**
     * Holds the last share, quality or lock prompt shown, again so that onDestroy can dismiss it.
     */
    private AlertDialog confirmDialog;
    /**
     * Channel index from the intent, defaulting to 0; passed to every per-channel device call,
     * such as stream, size and PTZ.
     */
    private int deviceChannel;
    /**
     * True from a stream request until videoReady or videoError clears it; while it stays true the
     * guardian counts stalled seconds and waitDialog stays up.
     */
    private boolean loading;
    /**
     * Set by videoError and consumed by updateUI, which resets it the moment it shows a dialog.
     */
    private boolean error;
    /**
     * Blocks a second error dialog once one is shown; only restartVideo clears it again.
     */
    private boolean errorShowed;
    /**
     * True while a local recording runs; rec flips it, and every forced stop (pause, fatal error,
     * retry, stream change) clears it together with the record dot and icon.
     */
    private boolean recording;
    /**
     * Read from the intent. When set, leaving the screen asks whether to save a recording, errors
     * go straight to the fatal dialog, and the channel button is hidden.
     */
    private boolean isRec;
    private boolean isNvr;
    private boolean isNvrRec;
    /**
     * Set once any save question has been shown; from then on it suppresses error dialogs and the
     * automatic save prompt in updateUI for the rest of the activity.
     */
    private boolean isRecSaveShowed;
    /**
     * Free bytes on external storage measured when recording starts; toggleRecCircle compares the
     * current free space against it each second.
     */
    private long bytesAvailableBeforeRec;
    /**
     * Playback day from the intent, -1 when absent; used for the timeline query, seeks and the
     * retry path.
     */
    private int nvrRecYear;
    private int nvrRecMonth;
    private int nvrRecDay;
    private Toolbar toolbar;
    private ImageView recCircle;
    private RelativeLayout relativeLayoutInfo;
    private ImageButton imageButtonChangeChannel;
    private InVideoSettingsView overlay;
    private TimelineView timelineView;
    private LinearLayout buttonLinearLayout;
    /**
     * True while the button bar is slid out of view; makes showControls and hideControls no-ops
     * when already in the requested state.
     */
    private boolean hiddenControls;
    /**
     * Created in onCreate on the main thread, so updateUI always runs there.
     */
    private Handler handler;
    private OrientationEventListener orientationEventListener;
    private ActionBar actionBar;
    private ToggleButton audioButton;
    private ToggleButton speakButton;
    private VideoButtonsView videoButtons;
    /**
     * Remembers that listening was switched on, so turning speak off can re-check the listen
     * button.
     */
    private boolean restoreAudioOn;
    /**
     * Decided once in onCreate; every PTZ method and the guardian's PTZ work are skipped when it
     * is false.
     */
    private boolean isPtz;
    private ImageButton ptzUp;
    private ImageButton ptzRight;
    private ImageButton ptzDown;
    private ImageButton ptzLeft;
    private ImageButton ptzMore;
    private ImageButton ptzLess;
    private ImageButton ptzPreset;
    /**
     * PTZ button currently held down, or null. The touch listener writes it on the main thread,
     * and VideoGuardian reads it each second to repeat the move.
     */
    private View ptzClicked;
    private VideoGuardian videoGuardian;
    /**
     * Seconds left before the PTZ buttons hide. It is 5 after a show or a move, counted down by
     * the guardian, 0 once hidden, and -1 when there is no PTZ or the count has run past zero.
     */
    private int ptzButtonTimeout;
    private ImageButton imageButtonRec;
    private MyApplication myApp;
    //info
    TextView fpskbpsView;
    /**
     * Info panel labels; updateUI refreshes them only while the panel is visible, and the peers
     * label is hidden for NVRs.
     */
    TextView sizeView;
    TextView modeView;
    TextView peersView;
    // 1 = portrait, 3 = landscape, 4 = reversed landscape
    private int mOrientation = -1;
    /**
     * The Configuration orientation the display has at rotation 0, found in onCreate. It decides
     * which sensor angles map to which logical orientation.
     */
    private int naturalOrientation;
    /**
     * Selects what the ptzMore and ptzLess buttons drive on an NVR: 0 zoom, 1 focus, 2 iris. It
     * starts at 0 and is only changed through the ZOOM_FOCUS_IRIS setting.
     */
    private int zoomFocusIrisSelected;
    /**
     * Once-a-second tick on the main thread, first run by onStart and removed by onStop. Each pass
     * reposts itself at its end, so a thrown exception in the body would stop the loop.
     */
    private Runnable updateUI = new Runnable() {

        @Override
        public void run() {
            // videoReady and videoError only clear the flag; the dialog is dismissed here, so it
            // can linger up to one second after the stream is ready.
            if (!loading && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            // A reported error is shown at most once until restartVideo. While a save question is
            // open, error stays true and is handled on a later tick instead.
            if (error && !errorShowed && !isRecSaveShowed) {
                error = false;
                errorShowed = true;
                // Recorded mode offers no retry: the fatal dialog is used, and its OK button
                // closes the activity.
                if (isRec) {
                    videoFatalError(null);
                } else {
                    errDialog.show();
                }
            }
            // Also catches the device entering ERROR state when no videoError callback came;
            // recorded mode is left out of this check.
            if (device.getState() == Device.State.ERROR && !isRec && !errorShowed && !isRecSaveShowed) {
                error = false;
                errorShowed = true;
                errDialog.show();
            }
            // Called each second, so the record dot blinks with a two-second period and free space
            // is checked on the same beat.
            if (recording) {
                toggleRecCircle();
            }
            if (relativeLayoutInfo != null && relativeLayoutInfo.getVisibility() == View.VISIBLE) {
                // getBps is divided by 125 before being shown under the fps/kbps label; for
                // example, a value of 250000 shows as 2000.
                fpskbpsView.setText(getString(R.string.textFpsKbps) + ": " + device.getFps() + "/" + device.getBps() / 125);
                sizeView.setText(getString(R.string.textSize) + ": " + device.getWidth(deviceChannel) + "x" + device.getHeight(deviceChannel));
                modeView.setText(getString(R.string.textMode) + ": " + device.getMode());
                if (!isNvr) {
                    peersView.setText(getString(R.string.textPeers) + ": " + device.getConnectedPeers());
                }
            }
            // The frame timestamp is compared with System.nanoTime, so 4000000000L is four seconds
            // without a new frame; a zero timestamp never triggers the prompt, and isRecSaveShowed
            // limits it to one showing.
            if (!isRecSaveShowed && isRec && device.getRecLastSeenFrame() != 0 && System.nanoTime() - device.getRecLastSeenFrame() > 4000000000L) {
                isRecSaveShowed = true;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // No discards the recording and closes the screen. Yes saves it and
                            // stays on screen, unlike the home-button version, which also closes.
                            videoView.cancelRecording();
                            finish();
                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                            videoView.stopRecording(null);
                        }
                    }
                };
                saveDialog = new AlertDialog.Builder(activity).create();
                saveDialog.setMessage(getString(R.string.dialog_save_recording));
                saveDialog.setCancelable(false);
                saveDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                saveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), listener);
                saveDialog.show();
            }
            // Reposting last keeps exactly one pending copy, which onStop removes with
            // removeCallbacks.
            handler.postDelayed(updateUI, 1000);
        }
    };

    /**
     * Builds the screen for one of three modes: NVR recorded playback with a timeline, NVR live,
     * or single-device live or recorded. Each mode gets its own button set. If no device matches
     * the index, it finishes before inflating the layout.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Detect device's natural orientation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Rotation is read before the lock. A display already turned 90 or 270 degrees at this
        // point is taken to mean the natural orientation is landscape, which changes how the
        // sensor listener maps angles.
        int degRot = windowManager.getDefaultDisplay().getRotation();
        if ((degRot == Surface.ROTATION_90 || degRot == Surface.ROTATION_270)) {
            naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // Lock default orientation
        mOrientation = Configuration.ORIENTATION_PORTRAIT;
        Utils.lockScreenRotation(this);

        this.myApp = (MyApplication) getApplication();
        activity = this;
        handler = new Handler();
        Intent intent = getIntent();
        // A missing index yields -1, which is passed to getDevice as is; a null result ends the
        // activity.
        int index = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        deviceChannel = intent.getIntExtra("it.csp.urmetplayer.NVR_CHANNEL_MESSAGE", 0);
        isRec = intent.getBooleanExtra("it.csp.urmetplayer.IS_REC_MESSAGE", false);
        isNvrRec = intent.getBooleanExtra("it.csp.urmetplayer.NVR_REC_MESSAGE", false);
        isRecSaveShowed = false;
        nvrRecYear = intent.getIntExtra("it.csp.urmetplayer.NVR_REC_YEAR_MESSAGE", -1);
        nvrRecMonth = intent.getIntExtra("it.csp.urmetplayer.NVR_REC_MONTH_MESSAGE", -1);
        nvrRecDay = intent.getIntExtra("it.csp.urmetplayer.NVR_REC_DAY_MESSAGE", -1);
        device = myApp.getDevice(index);
        if (device == null) {
            finish();
        } else {
            if (device instanceof Nvr) {
                isNvr = true;
            } else {
                isNvr = false;
            }
            setContentView(R.layout.activity_video);
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.title_video_activity));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(device.getName());
            videoView = findViewById(R.id.video);

            //click on video: show controls and show/hide ptz buttons
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControls();

                    // A positive countdown means the PTZ buttons are showing, so a tap hides them.
                    // Otherwise the tap shows them and restarts the five-second countdown; without
                    // PTZ the count just becomes -1.
                    if (ptzButtonTimeout > 0) {
                        hidePtzButtons();
                    } else {
                        showPtzButtons();
                    }
                }
            });

            recCircle = findViewById(R.id.imageRecCircle);
            imageButtonChangeChannel = findViewById(R.id.buttonChangeChannel);
            overlay = findViewById(R.id.overlaySettings);
            // Every overlay choice ends in setValueOnDevice, which also hides the overlay whether
            // or not the value changed.
            overlay.setOnSettingChangedListener(new OnSettingChangedListener() {
                @Override
                public void onChange(int previousValue, int newValue, LiveSettings parameter) {
                    Log.d("VideoActivity", "Change setting[" + parameter + "]: " + previousValue + " -> " + newValue);
                    setValueOnDevice(previousValue, newValue, parameter);
                }
            });
            hiddenControls = false;
            restoreAudioOn = false;
            confirmDialog = null;

            // Try again is the positive button and reconnects in onClick. Cancel is neutral, which
            // onClick only dismisses, leaving the activity open.
            errDialog = new AlertDialog.Builder(this).create();
            errDialog.setMessage(getString(R.string.dialog_error));
            errDialog.setCancelable(true);
            errDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_try_again), this);
            errDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), this);

            // Both spinners can be cancelled with back; cancelling does not stop the underlying
            // request.
            waitDialog = new ProgressDialog(this);
            waitDialog.setCancelable(true);
            waitSettingDialog = new ProgressDialog(this);
            waitSettingDialog.setCancelable(true);
            loading = false;
            error = false;
            errorShowed = false;
            recording = false;

            videoButtons = findViewById(R.id.videoButtons);
            // NVRs get snapshot, record and listen; recorded playback also gets the timeline, and
            // live NVR video gets zoom/focus/iris for owned devices.
            if (isNvr) {
                if (isNvrRec) {
                    videoButtons.setButtons(this, ButtonType.SNAPSHOT, ButtonType.REC, ButtonType.LISTEN);
                    // Hide the change channel button on recorded videos
                    imageButtonChangeChannel.setVisibility(View.GONE);

                    timelineView = findViewById(R.id.timeline);
                    timelineView.setVisibility(View.VISIBLE);
                    ((Nvr) device).setQueryRecByDayListener(new Nvr.QueryRecByDayListener() {
                        @Override
                        public void recByDay(final int type, int startYear, int startMonth, int startDay, int startHour, int startMinute, int startSecond, int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond) {
                            final Calendar startTime = Calendar.getInstance();
                            startTime.set(startYear, startMonth, startDay, startHour, startMinute, startSecond);
                            final Calendar endTime = Calendar.getInstance();
                            endTime.set(endYear, endMonth, endDay, endHour, endMinute, endSecond);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A type of 1 is passed as false and any other type as true.
                                    timelineView.addDate(startTime, endTime, type != 1);
                                }
                            });
                        }
                    });
                    ((Nvr) device).queryRecByDay(deviceChannel, true, true, nvrRecYear, nvrRecMonth, nvrRecDay);
                    timelineView.setTimelinePositionChangedListener(new TimelineView.TimelinePositionChangedListener() {
                        @Override
                        public void onPositionChanged(final int hour, final int minute, final int second) {
                            // Seeking is refused while recording. Otherwise the move runs on an
                            // AsyncTask, and loading clears when it returns so updateUI can drop
                            // the spinner.
                            if (!isFinishing()) {
                                if (recording) {
                                    Toast.makeText(activity, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
                                } else {
                                    loading = true;
                                    waitDialog.show();
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            ((Nvr) device).moveVideoPlayback(deviceChannel, nvrRecYear, nvrRecMonth, nvrRecDay, hour, minute, second);
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void v) {
                                            loading = false;
                                        }
                                    }.execute();
                                }
                            }
                        }
                    });
                } else {
                    if (device.isMine()) {
                        videoButtons.setButtons(this, ButtonType.SNAPSHOT, ButtonType.REC, ButtonType.LISTEN, ButtonType.ZOOM_FOCUS_IRIS);
                    } else {
                        videoButtons.setButtons(this, ButtonType.SNAPSHOT, ButtonType.REC, ButtonType.LISTEN);
                    }
                }
                // Frame timestamps move the timeline cursor only during NVR playback; live NVR
                // frames are ignored.
                device.setVideoFrameTimestampListener(new CloudDevice.VideoFrameTimestampListener() {
                    @Override
                    public void onFrameReceived(int year, int month, int day, int hour, int minute, int second) {
                        // Update view
                        if (isNvrRec) {
                            timelineView.updatePosition(hour, minute, second);
                        }
                    }
                });
            } else {
                // A recorded clip from a single device only allows snapshots, and switching
                // channel is hidden.
                if (isRec) {//not isNvr, but isRec
                    videoButtons.setButtons(this, ButtonType.SNAPSHOT);
                    imageButtonChangeChannel.setVisibility(View.GONE);
                } else {//not isNvr and not isRec
                    // The full settings bar is only for owned devices on flavours other than the
                    // two named here; everything else gets the basic four buttons.
                    if (device.isMine() && myApp.getFlavour() != AppFlavour.NORBERO_CLOUD_LITE && myApp.getFlavour() != AppFlavour.BITRONVIDEO_CLOUD) {
                        videoButtons.setButtons(this, ButtonType.SNAPSHOT, ButtonType.REC, ButtonType.LISTEN, ButtonType.SPEAK, ButtonType.QUALITY, ButtonType.EXPOSURE, ButtonType.NIGHT_EXPOSURE, ButtonType.ICR_LED, ButtonType.AUTO_IRIS, ButtonType.GPOUT, ButtonType.PRIVACY);
                    } else {
                        videoButtons.setButtons(this, ButtonType.SNAPSHOT, ButtonType.REC, ButtonType.LISTEN, ButtonType.SPEAK);
                        if (myApp.getFlavour() == AppFlavour.BITRONVIDEO_CLOUD) {
                            imageButtonChangeChannel.setVisibility(View.GONE);
                        }
                    }
                }
            }
            //first time overlay set
            overlay.setContent(getString(R.string.button_change_channel), getResources().getStringArray(R.array.streams), device.getStream(deviceChannel), LiveSettings.STREAM, mOrientation);

            ptzUp = findViewById(R.id.ptzUp);
            ptzRight = findViewById(R.id.ptzRight);
            ptzDown = findViewById(R.id.ptzDown);
            ptzLeft = findViewById(R.id.ptzLeft);
            ptzMore = findViewById(R.id.ptzMore);
            ptzLess = findViewById(R.id.ptzLess);
            ptzPreset = findViewById(R.id.ptzPreset);
            // PTZ needs live video, ownership and a PTZ-capable channel, so recorded modes never
            // show the controls.
            isPtz = !isRec && !isNvrRec && device != null && device.isMine() && device.isPtz(deviceChannel);
            if (isPtz) {
                // Create a single OnTouchListener for all ptz buttons
                View.OnTouchListener ptzListener = new View.OnTouchListener() {

                    // On a press, the button is highlighted and stored in ptzClicked, and the
                    // guardian repeats its move every second. A release inside the bounds sends
                    // one more move. Sliding out or a cancel ends the hold. Dimmed alpha is 0.6
                    // and pressed alpha is 1. Returning false leaves the event to the button's own
                    // handling.
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Coordinates are relative to the button, so a release at x = -5 or
                            // beyond its width counts as outside and sends nothing.
                            if (ptzClicked != null && view != null && event != null &&
                                    event.getX() > 0 && event.getX() < view.getWidth() && event.getY() > 0 && event.getY() < view.getHeight()) {
                                // Send PTZ command if finger is still on the button
                                ptzMove(view);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ptzClicked != null) {
                                ptzClicked.setAlpha(0.6f);
                            }
                            ptzClicked = null;
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // A previously held button, if any, is dimmed before the new one takes
                            // its place.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ptzClicked != null) {
                                ptzClicked.setAlpha(0.6f);
                            }
                            ptzClicked = view;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                ptzClicked.setAlpha(1f);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ptzClicked != null) {
                                ptzClicked.setAlpha(0.6f);
                            }
                            ptzClicked = null;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Movement only matters once the finger leaves the button; the hold
                            // then ends, and the guardian stops repeating.
                            if (!(view == null || event == null || event.getX() < 0 || event.getX() > view.getWidth()
                                    || event.getY() < 0 || event.getY() > view.getHeight())) {
                                // Do nothing if finger is still on the button
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ptzClicked != null) {
                                    ptzClicked.setAlpha(0.6f);
                                }
                                ptzClicked = null;
                            }
                        }
                        return false;
                    }
                };
                ptzUp.setOnTouchListener(ptzListener);
                ptzRight.setOnTouchListener(ptzListener);
                ptzDown.setOnTouchListener(ptzListener);
                ptzLeft.setOnTouchListener(ptzListener);
                ptzMore.setOnTouchListener(ptzListener);
                ptzLess.setOnTouchListener(ptzListener);
                ptzPreset.setOnTouchListener(ptzListener);
                ptzClicked = null;
                // PTZ devices start with the arrows visible and the five-second hide countdown
                // running.
                showPtzButtons();
            }

            relativeLayoutInfo = findViewById(R.id.relativeLayoutInfo);
            fpskbpsView = findViewById(R.id.textViewFpsBps);
            sizeView = findViewById(R.id.textViewSize);
            modeView = findViewById(R.id.textViewMode);
            peersView = findViewById(R.id.textViewPeers);
            if (isNvr) {
                peersView.setVisibility(View.GONE);
            }


            //reference for views to animate rec and audio
            View button = videoButtons.getButton(ButtonType.REC);
            if (button != null && button instanceof ImageButton) {
                imageButtonRec = (ImageButton) button;
            }
            button = videoButtons.getButton(ButtonType.LISTEN);
            if (button != null && button instanceof ToggleButton) {
                audioButton = (ToggleButton) button;
            }
            button = videoButtons.getButton(ButtonType.SPEAK);
            if (button != null && button instanceof ToggleButton) {
                speakButton = (ToggleButton) button;
            }
            // Kept for rotateButtons, which rotates every child of this layout.
            buttonLinearLayout = videoButtons.getLinearLayout();
        }

    }

    /**
     * Starts both once-a-second loops and shows the spinner; the stream itself starts in onResume.
     * Running updateUI directly also schedules its next tick.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateUI.run();
        videoGuardian = new VideoGuardian();
        videoGuardian.start();
        waitDialog.show();
        // Setting the content after show replaces the dialog's default body with a bare
        // ProgressBar.
        waitDialog.setContentView(new ProgressBar(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uncheck the speak button
        if (speakButton != null) {
            speakButton.setChecked(false);
        }
        // The listener is created once and reused; onPause disables it and this method re-enables
        // it.
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Sensor angles are split into 90-degree sectors. An angle in an unmapped
                    // sector, or on an excluded border such as exactly 45, keeps the current
                    // orientation. Example on a natural-portrait device: 270 lies in [225, 315)
                    // and selects ORIENTATION_LANDSCAPE_NORMAL, while 180 changes nothing, so
                    // upside-down portrait is never entered.
                    if (orientation != ORIENTATION_UNKNOWN) {
                        int lastOrientation = mOrientation;
                        if (naturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (orientation >= 315 || orientation < 45) {
                                if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
                                    mOrientation = Configuration.ORIENTATION_PORTRAIT;
                                }
                            } else if (orientation < 315 && orientation >= 225) {
                                if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                                    mOrientation = MyApplication.ORIENTATION_LANDSCAPE_NORMAL;
                                }
                            } else if (orientation < 135 && orientation > 45) {
                                if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                                    mOrientation = MyApplication.ORIENTATION_LANDSCAPE_INVERTED;
                                }
                            }
                        } else if (naturalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (orientation >= 315 || orientation < 45) {
                                if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                                    mOrientation = MyApplication.ORIENTATION_LANDSCAPE_NORMAL;
                                }
                            } else if (orientation < 135 && orientation >= 45) {
                                if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
                                    mOrientation = Configuration.ORIENTATION_PORTRAIT;
                                }
                            } else if (orientation < 225 && orientation > 135) {
                                if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                                    mOrientation = MyApplication.ORIENTATION_LANDSCAPE_INVERTED;
                                }
                            }
                        }
                        // changeRotation only runs on a real change, because it restarts
                        // animations and re-lays out the video.
                        if (lastOrientation != mOrientation) {
                            changeRotation(mOrientation, lastOrientation);
                        }
                    }
                }
            };
        }
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

        // Adjust playback timeout in case of recording
        if (isNvrRec) {
            videoView.setVideoTimeout(60);
        }
        // initView runs on every resume with the full screen size in pixels and isRec for two of
        // its flags; restartVideo then starts the stream.
        videoView.initView(activity, device, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, deviceChannel, isRec, isRec, true);
        videoView.restartVideo();
    }

    /**
     * Slides the bar up from its own height below into place over 500 ms, decelerating.
     */
    private void showControls() {
        if (hiddenControls) {
            videoButtons.setVisibility(View.VISIBLE);
            TranslateAnimation animate = new TranslateAnimation(0, 0, videoButtons.getHeight(), 0);
            animate.setInterpolator(new DecelerateInterpolator());
            animate.setDuration(500);
            animate.setFillAfter(false);
            videoButtons.startAnimation(animate);
            hiddenControls = false;
        }
    }

    /**
     * Slides the bar down by its height over 500 ms. INVISIBLE, not GONE, keeps its space so the
     * video layout does not shift.
     */
    private void hideControls() {
        if (!hiddenControls) {
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, videoButtons.getHeight());
            animate.setInterpolator(new AccelerateInterpolator());
            animate.setDuration(500);
            animate.setFillAfter(false);
            videoButtons.startAnimation(animate);
            videoButtons.setVisibility(View.INVISIBLE);
            hiddenControls = true;
        }
    }

    /**
     * Applies a logical orientation without a configuration change. The video view is rotated and
     * resized inside the portrait layout. The action bar, button bar, channel button and
     * fullscreen flag are toggled, and the record dot is pinned to a corner chosen per
     * orientation. The buttons, overlay and PTZ layout then follow, the info panel closes, and the
     * video view is told the screen size.
     */
    private void changeRotation(int orientation, int lastOrientation) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        // The record dot gets fresh parameters each time, so alignment rules from the previous
        // orientation do not linger.
        RelativeLayout.LayoutParams recCircleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                videoView.rotate(0);
                calculateViewSize(screenWidth, screenHeight, device.getWidth(deviceChannel), device.getHeight(deviceChannel), lp, false);
                videoView.setLayoutParams(lp);
                actionBar.show();
                showControls();
                // The channel button only comes back in portrait for live video, and not on the
                // flavour that hides it in onCreate.
                if (!isRec && !isNvrRec && myApp.getFlavour() != AppFlavour.BITRONVIDEO_CLOUD) {
                    imageButtonChangeChannel.setClickable(true);
                    imageButtonChangeChannel.setVisibility(View.VISIBLE);
                }
                recCircleLp.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                recCircleLp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                recCircle.setLayoutParams(recCircleLp);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                videoView.rotate(90);
                calculateViewSize(screenWidth, screenHeight, device.getWidth(deviceChannel), device.getHeight(deviceChannel), lp, true);
                videoView.setLayoutParams(lp);
                actionBar.hide();
                hideControls();
                // Recorded single-device screens already hid the button in onCreate, so only the
                // other modes hide it here.
                if (!isRec) {
                    imageButtonChangeChannel.setClickable(false);
                    imageButtonChangeChannel.setVisibility(View.GONE);
                }
                recCircleLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                recCircleLp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                recCircle.setLayoutParams(recCircleLp);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                videoView.rotate(270);
                calculateViewSize(screenWidth, screenHeight, device.getWidth(deviceChannel), device.getHeight(deviceChannel), lp, true);
                videoView.setLayoutParams(lp);
                actionBar.hide();
                hideControls();
                if (!isRec) {
                    imageButtonChangeChannel.setClickable(false);
                    imageButtonChangeChannel.setVisibility(View.GONE);
                }
                recCircleLp.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                recCircleLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.video);
                recCircle.setLayoutParams(recCircleLp);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
        // The previous orientation is passed along so the buttons animate from their old angle
        // instead of snapping.
        rotateButtons(orientation, lastOrientation);
        overlay.rotate(orientation);
        adjustPositionOfPtzButtons(orientation);
        // The info panel closes on every rotation; the user reopens it from the menu.
        relativeLayoutInfo.setVisibility(View.INVISIBLE);
        // The playback timeout is reapplied after each rotation, as in onResume.
        if (isNvrRec) {
            videoView.setVideoTimeout(60);
        }
        videoView.resize(screenWidth, screenHeight);
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio, and writes the result into
     * lp. For landscape, the screen is measured as if turned and the result is swapped back,
     * because the view is then rotated 90 degrees inside the portrait frame. Example with screen
     * 1080x1920 and video 1280x720: in portrait, 0.5625 is not above 1.78, giving 1080x607. In
     * landscape, the ratios are equal, giving 1920x1080, which is stored as width 1080 and height
     * 1920.
     */
    @SuppressWarnings("SameParameterValue")
    private void calculateViewSize(int screenWidth, int screenHeight, int videoWidth, int videoHeight, RelativeLayout.LayoutParams lp, boolean landscape) {
        if (landscape) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        // An unknown (zero) video dimension makes the view fill the screen, which also avoids
        // dividing by zero.
        if (videoWidth != 0 && videoHeight != 0) {
            if (((float) screenWidth) / screenHeight > ((float) videoWidth) / videoHeight) {
                lp.height = screenHeight;
                // Integer division truncates, so the derived side can be up to one pixel short.
                lp.width = lp.height * videoWidth / videoHeight;
            } else {
                lp.width = screenWidth;
                lp.height = lp.width * videoHeight / videoWidth;
            }
        } else {
            lp.width = screenWidth;
            lp.height = screenHeight;
        }
        if (landscape) {
            int temp = lp.width;
            lp.width = lp.height;
            lp.height = temp;
        }
    }

    /**
     * Animates each bar button and the channel button from the previous orientation's angle to the
     * new one: portrait 0, normal landscape 90, inverted -90, and 0 for any other value. Example:
     * portrait to normal landscape turns each button from 0 to 90 degrees over 300 ms.
     */
    private void rotateButtons(int orientation, int lastOrientation) {
        int degrees = 0;
        int previousDegrees = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                degrees = 0;
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                degrees = 90;
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                degrees = -90;
                break;
            default:
                break;
        }
        switch (lastOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                previousDegrees = 0;
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                previousDegrees = 90;
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                previousDegrees = -90;
                break;
            default:
                break;
        }
        for (int i = 0; i < buttonLinearLayout.getChildCount(); i++) {
            rotateView(buttonLinearLayout.getChildAt(i), degrees, previousDegrees);
        }
        rotateView(imageButtonChangeChannel, degrees, previousDegrees);
    }

    private void rotateView(View view, int degrees, int previousDegrees) {
        rotateView(view, degrees, previousDegrees, 300);
    }

    private void rotateView(View view, int degrees, int previousDegrees, int duration) {
        RotateAnimation animation = new RotateAnimation(previousDegrees, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // fillAfter keeps the final angle. Because this is a view animation, only the drawing
        // turns, while the layout bounds stay as they were.
        animation.setFillAfter(true);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * A stopped instance is never resumed; it finishes instead, in line with onPause finishing it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    @Override
    protected void onPause() {
        // An active recording is stopped and saved before leaving, and the record UI is reset to
        // match.
        if (recording) {
            videoView.stopRecording(null);
            recording = false;
            recCircle.setVisibility(View.INVISIBLE);
            if (imageButtonRec != null) {
                imageButtonRec.setImageResource(R.drawable.rec_big);
            }
        }
        videoView.stopSpeaker();
        super.onPause();
        // The listener always exists here, because onResume created it before any pause.
        orientationEventListener.disable();
        // The activity finishes whenever it is paused, so onStop and onDestroy follow.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Ends both loops. The guardian only sees the stop flag after its current sleep, up to
        // about a second later.
        handler.removeCallbacks(updateUI);
        videoGuardian.stopThread();
        videoGuardian = null;
        // A thumbnail is saved only for live video, before the stream is stopped.
        if (!isRec && !isNvrRec) {
            videoView.saveThumbnail(null);
        }
        videoView.stopVideo(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Any dialog still held is dismissed so none outlives the window.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        if (errDialog != null) {
            errDialog.dismiss();
        }
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
        if (fatalErrDialog != null) {
            fatalErrDialog.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_video, menu);
        return true;
    }

    @Override
    public void videoReady(VideoView v) {
        loading = false;
    }

    @Override
    public void videoError(VideoView v) {
        loading = false;
        error = true;
    }

    /**
     * Restarts the stream and re-arms error reporting, so a later failure can show the retry
     * dialog again. onStreamChanged calls it after every changeStream.
     */
    public void restartVideo() {
        videoView.restartVideo();
        errorShowed = false;
        error = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (isRec) {
                isRecSaveShowed = true;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            videoView.cancelRecording();
                            finish();
                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                            videoView.stopRecording(null);
                            finish();
                        }
                    }
                };
                saveDialog = new AlertDialog.Builder(this).create();
                saveDialog.setMessage(getString(R.string.dialog_save_recording));
                saveDialog.setCancelable(false);
                saveDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                saveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), listener);
                saveDialog.show();
            } else {
                finish();
            }
        } else if (id == R.id.action_info_video) {
            if (relativeLayoutInfo.getVisibility() == View.VISIBLE) {
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -relativeLayoutInfo.getHeight());
                animate.setInterpolator(new AccelerateInterpolator());
                animate.setDuration(500);
                animate.setFillAfter(false);
                relativeLayoutInfo.startAnimation(animate);
                relativeLayoutInfo.setVisibility(View.INVISIBLE);
            } else {
                relativeLayoutInfo.setVisibility(View.VISIBLE);
                TranslateAnimation animate = new TranslateAnimation(0, 0, -relativeLayoutInfo.getHeight(), 0);
                animate.setInterpolator(new DecelerateInterpolator());
                animate.setDuration(500);
                animate.setFillAfter(false);
                relativeLayoutInfo.startAnimation(animate);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Offers to share the saved JPEG. The dialog is built inside runOnUiThread, so the callback
     * may arrive on any thread, and No only dismisses it.
     */
    @Override
    public void snapshotSaved(final Uri uri) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // No action
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Share the image
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.photo_share_title));
                    // The chooser only starts when some app handles ACTION_SEND for image/jpeg, so
                    // an empty match shows nothing instead of throwing.
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooserIntent);
                    }
                }
            }
        };
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmDialog = new AlertDialog.Builder(activity).create();
                confirmDialog.setMessage(getString(R.string.photo_share_confirm));
                confirmDialog.setCancelable(false);
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), listener);
                confirmDialog.show();
            }
        });
    }

    @Override
    public void recordingSaved(final Uri uri) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (isRec) {
                        finish();
                    }
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Share the video
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.video_share_title));
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        // The chooser is launched as a new task.
                        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chooserIntent);
                    }
                }
            }
        };
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmDialog = new AlertDialog.Builder(activity).create();
                confirmDialog.setMessage(getString(R.string.video_share_confirm));
                confirmDialog.setCancelable(false);
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), listener);
                if (!activity.isFinishing()) {
                    confirmDialog.show();
                }
            }
        });
    }

    /**
     * Exposes the device this screen plays, for code holding the activity.
     */
    public CloudDevice getDevice() {
        return device;
    }

    /**
     * Stops any recording, then shows a dialog whose single OK button (negative) makes onClick
     * finish. errorShowed keeps updateUI from also opening the retry dialog. updateUI calls this
     * with a null view in recorded mode.
     */
    @Override
    public void videoFatalError(VideoView v) {
        errorShowed = true;
        if (recording) {
            v.stopRecording(null);
            recording = false;
            recCircle.setVisibility(View.INVISIBLE);
            if (imageButtonRec != null) {
                imageButtonRec.setImageResource(R.drawable.rec_big);
            }
        }
        fatalErrDialog = new AlertDialog.Builder(this).create();
        fatalErrDialog.setMessage(getString(R.string.dialog_error));
        fatalErrDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_OK), this);
        if (!isFinishing()) {
            fatalErrDialog.show();
        }
    }

    /**
     * Needs the SD card and at least 1000000 free bytes on external storage; below that it only
     * warns. Older API levels widen both int values to long before multiplying, so large cards do
     * not overflow int.
     */
    @SuppressLint("NewApi")
    public void saveSnapshot(View view) {
        if (!myApp.isSDCardIn()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();
        } else {
            long bytesAvailable;
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection deprecation
                bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            } else {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            }
            if (bytesAvailable < 1000000) {
                Toast.makeText(this, getString(R.string.sd_full), Toast.LENGTH_LONG).show();
            } else {
                if (videoView.saveSnapshot(null)) {
                    Toast.makeText(this, getString(R.string.toast_saved_snapshot), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.toast_error_snapshot), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Toggles recording. A start needs the SD card and 1000000 free bytes, and remembers the free
     * bytes for the check in toggleRecCircle. A refused start returns before the flag flips. view
     * is null when toggleRecCircle stops recording, and the icon update is then skipped.
     */
    @SuppressLint("NewApi")
    public void rec(View view) {
        if (!myApp.isSDCardIn()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();
        } else {
            if (recording) {
                videoView.stopRecording(null);
                recCircle.setVisibility(View.INVISIBLE);
                if (view != null) {
                    ((ImageButton) view).setImageResource(R.drawable.rec_big);
                }
                Toast.makeText(this, getString(R.string.recording_stopped), Toast.LENGTH_SHORT).show();
            } else {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //noinspection deprecation
                    bytesAvailableBeforeRec = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
                } else {
                    bytesAvailableBeforeRec = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                }
                if (bytesAvailableBeforeRec < 1000000) {
                    Toast.makeText(this, getString(R.string.sd_full), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    videoView.startRecording();
                    if (view != null) {
                        ((ImageButton) view).setImageResource(R.drawable.rec_stop_big);
                    }
                    Toast.makeText(this, getString(R.string.recording_started), Toast.LENGTH_SHORT).show();
                }
            }
            // Reached after any stop and after a successful start; an absent SD card leaves the
            // flag unchanged.
            recording = !recording;
        }
    }

    /**
     * Opens the overlay on the stream list. NVRs use their own list and the channel's current
     * stream, while single devices use stream 0. It is refused while recording.
     */
    public void changeChannel(View view) {
        if (recording) {
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
        } else {
            if (isNvr) {
                overlay.setContent(getString(R.string.button_change_channel), getResources().getStringArray(R.array.nvr_streams), device.getStream(deviceChannel), LiveSettings.STREAM, mOrientation);
            } else {
                overlay.setContent(getString(R.string.button_change_channel), getResources().getStringArray(R.array.streams), device.getStream(0), LiveSettings.STREAM, mOrientation);
            }
            // Shown while holding the videoView monitor, as every overlay opening in this class
            // does.
            synchronized (videoView) {
                overlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shared handler for errDialog and fatalErrDialog. Negative (the fatal OK) closes the
     * activity, positive (Try again) reconnects, and neutral (Cancel) only dismisses.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            finish();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            if (recording) {
                videoView.stopRecording(null);
                recording = false;
                recCircle.setVisibility(View.INVISIBLE);
                if (imageButtonRec != null) {
                    imageButtonRec.setImageResource(R.drawable.rec_big);
                }
            }
            waitDialog.show();
            // The reconnect runs on a plain thread. It stops the video and sets loading so the
            // guardian can time out a stall. NVR playback is re-prepared from 00:00:00 of the
            // chosen day, and the same stream is requested again; onStreamChanged then restarts
            // the view.
            new Thread() {
                public void run() {
                    videoView.stopVideo(false);
                    loading = true;
                    if (isNvrRec) {
                        device.prepareVideoPlayback(nvrRecYear, nvrRecMonth, nvrRecDay, 0, 0, 0);
                    }
                    device.changeStream(deviceChannel, device.getStream(deviceChannel), activity);
                }
            }.start();
        }
    }

    /**
     * Back first closes an open overlay. In recorded mode it then asks to save, where Yes saves
     * and stays and No discards and finishes. Otherwise it falls back to the default handling.
     * Menu toggles the toolbar's overflow menu.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (overlay.getVisibility() == View.VISIBLE) {
                overlay.setVisibility(View.INVISIBLE);
                return true;
            } if (isRec) {
                isRecSaveShowed = true;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            videoView.cancelRecording();
                            finish();
                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                            videoView.stopRecording(null);
                        }
                    }
                };
                saveDialog = new AlertDialog.Builder(this).create();
                saveDialog.setMessage(getString(R.string.dialog_save_recording));
                saveDialog.setCancelable(false);
                saveDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                saveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), listener);
                saveDialog.show();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (toolbar.isOverflowMenuShowing()) {
                toolbar.hideOverflowMenu();
                return true;
            } else {
                toolbar.showOverflowMenu();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs each second while recording: it checks free space, then blinks the dot. Recording stops
     * when the bytes used since the start exceed the bytes still free plus 1000000, roughly half
     * the starting free space. Example: 100000000 free at the start and 49000000 now means
     * 51000000 used against 50000000, so recording stops.
     */
    @SuppressLint("NewApi")
    private void toggleRecCircle() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        //check free space
        long bytesAvailable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection deprecation
            bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        } else {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        if (bytesAvailableBeforeRec - bytesAvailable > 1000000 + bytesAvailable) {
            Toast.makeText(this, getString(R.string.sd_full), Toast.LENGTH_LONG).show();
            // rec(null) takes its stop branch because recording is true; the null view skips the
            // icon change.
            rec(null);
            return;
        }
        if (recCircle.getVisibility() == View.INVISIBLE) {
            recCircle.setVisibility(View.VISIBLE);
        } else {
            recCircle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The toggle has already flipped when this runs. On the lite flavour it is forced off with an
     * upgrade prompt. While recording it is flipped back. Otherwise its new state starts or stops
     * listening and is remembered in restoreAudioOn.
     */
    public void toggleAudio(View view) {
        if (this.myApp.getFlavour() == AppFlavour.NORBERO_CLOUD_LITE) {
            MyApplication.showAlertBuyFull(this);
            ((ToggleButton) view).setChecked(false);
        } else if (recording) {
            ((ToggleButton) view).setChecked(!((ToggleButton) view).isChecked());
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
        } else {
            boolean on = ((ToggleButton) view).isChecked();
            if (on) {
                videoView.startAudio();
                restoreAudioOn = true;
            } else {
                restoreAudioOn = false;
                videoView.stopAudio();
            }
        }
    }

    /**
     * Request code 0 is the one toggleSpeak uses for RECORD_AUDIO. On a grant, the speak toggle's
     * current state is applied exactly as toggleSpeak does. On a denial or an empty result array,
     * the speak button is unchecked and disabled for the rest of this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (speakButton != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        boolean on = speakButton.isChecked();
                        if (on) {
                            videoView.startSpeaker();
                            if (audioButton != null) {
                                audioButton.setEnabled(false);
                                audioButton.setChecked(false);
                            }
                        } else {
                            videoView.stopSpeaker();
                            if (audioButton != null) {
                                audioButton.setEnabled(true);
                                if (restoreAudioOn) {
                                    audioButton.setChecked(true);
                                }
                            }
                        }
                    } else {
                        speakButton.setChecked(false);
                        speakButton.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Uses the same flavour and recording gating as toggleAudio. Without RECORD_AUDIO it asks for
     * it, first explaining why when the platform requests a rationale, and the outcome lands in
     * onRequestPermissionsResult. Speaking and listening exclude each other: speak on disables and
     * unchecks listen, and speak off re-enables it and re-checks it if restoreAudioOn is set.
     */
    public void toggleSpeak(View view) {
        if (this.myApp.getFlavour() == AppFlavour.NORBERO_CLOUD_LITE) {
            MyApplication.showAlertBuyFull(this);
            ((ToggleButton) view).setChecked(false);
        } else if (recording) {
            ((ToggleButton) view).setChecked(!((ToggleButton) view).isChecked());
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog d = new AlertDialog.Builder(activity).create();
                    d.setCancelable(true);
                    d.setMessage(getString(R.string.audio_rec_permission_rationale));
                    d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Second try
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    0);
                        }
                    });
                    d.show();
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            0);
                }
            } else {
                boolean on = ((ToggleButton) view).isChecked();
                if (on) {
                    videoView.startSpeaker();
                    if (audioButton != null) {
                        audioButton.setEnabled(false);
                        audioButton.setChecked(false);
                    }
                } else {
                    videoView.stopSpeaker();
                    if (audioButton != null) {
                        audioButton.setEnabled(true);
                        if (restoreAudioOn) {
                            audioButton.setChecked(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards straight to the device's pauseVideoRec with no UI change.
     */
    public void pause(View view) {
        device.pauseVideoRec();
    }

    /**
     * Repositions the PTZ buttons around the rotated video. In landscape the arrows get 50dp top
     * or bottom margins. The more, less and preset buttons move to other corners and turn with the
     * picture. addRule with 0 clears an alignment left over from the previous orientation, so each
     * case sets all four alignments. Nothing happens without PTZ.
     */
    private void adjustPositionOfPtzButtons(int orientation) {
        if (isPtz) {
            RelativeLayout.LayoutParams lpPtz;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    {
                        lpPtz = (RelativeLayout.LayoutParams) ptzUp.getLayoutParams();
                        lpPtz.setMargins(0, 0, 0, 0);
                        ptzUp.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzDown.getLayoutParams();
                        lpPtz.setMargins(0, 0, 0, 0);
                        ptzDown.setLayoutParams(lpPtz);

                        lpPtz = (RelativeLayout.LayoutParams) ptzMore.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        lpPtz.setMargins(0, Utils.dpToPx(10, this), Utils.dpToPx(20, this), 0);
                        ptzMore.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzLess.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                        lpPtz.setMargins(0, 0, Utils.dpToPx(20, this), Utils.dpToPx(10, this));
                        ptzLess.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzPreset.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                        lpPtz.setMargins(Utils.dpToPx(10, this), 0, 0, Utils.dpToPx(20, this));
                        ptzPreset.setLayoutParams(lpPtz);

                        // setRotation needs API 11; older levels keep these buttons unrotated.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ptzMore.setRotation(0);
                            ptzLess.setRotation(0);
                            ptzPreset.setRotation(0);
                        }
                    }
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                    {
                        lpPtz = (RelativeLayout.LayoutParams) ptzUp.getLayoutParams();
                        lpPtz.setMargins(0, Utils.dpToPx(50, this), 0, 0);
                        ptzUp.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzDown.getLayoutParams();
                        lpPtz.setMargins(0, 0, 0, Utils.dpToPx(50, this));
                        ptzDown.setLayoutParams(lpPtz);

                        lpPtz = (RelativeLayout.LayoutParams) ptzMore.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                        lpPtz.setMargins(0, 0, Utils.dpToPx(10, this), Utils.dpToPx(60, this));
                        ptzMore.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzLess.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                        lpPtz.setMargins(Utils.dpToPx(10, this), 0, 0, Utils.dpToPx(60, this));
                        ptzLess.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzPreset.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        lpPtz.setMargins(Utils.dpToPx(10, this), Utils.dpToPx(60, this), 0, 0);
                        ptzPreset.setLayoutParams(lpPtz);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ptzMore.setRotation(90);
                            ptzLess.setRotation(90);
                            ptzPreset.setRotation(90);
                        }
                    }
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                    {
                        lpPtz = (RelativeLayout.LayoutParams) ptzUp.getLayoutParams();
                        lpPtz.setMargins(0, Utils.dpToPx(50, this), 0, 0);
                        ptzUp.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzDown.getLayoutParams();
                        lpPtz.setMargins(0, 0, 0, Utils.dpToPx(50, this));
                        ptzDown.setLayoutParams(lpPtz);

                        lpPtz = (RelativeLayout.LayoutParams) ptzMore.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        lpPtz.setMargins(Utils.dpToPx(10, this), Utils.dpToPx(60, this), 0, 0);
                        ptzMore.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzLess.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        lpPtz.setMargins(0, Utils.dpToPx(60, this), Utils.dpToPx(10, this), 0);
                        ptzLess.setLayoutParams(lpPtz);
                        lpPtz = (RelativeLayout.LayoutParams) ptzPreset.getLayoutParams();
                        lpPtz.addRule(RelativeLayout.ALIGN_LEFT, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_TOP, 0);
                        lpPtz.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        lpPtz.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                        lpPtz.setMargins(0, 0, Utils.dpToPx(10, this), Utils.dpToPx(60, this));
                        ptzPreset.setLayoutParams(lpPtz);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ptzMore.setRotation(-90);
                            ptzLess.setRotation(-90);
                            ptzPreset.setRotation(-90);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The visibility change goes through runOnUiThread, so this can be called from any thread, and
     * on the main thread it runs at once. Zoom and preset only appear for NVRs, matching ptzMove,
     * which sends those commands only to an Nvr.
     */
    private void showPtzButtons() {
        if (isPtz) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ptzUp.setVisibility(View.VISIBLE);
                    ptzRight.setVisibility(View.VISIBLE);
                    ptzDown.setVisibility(View.VISIBLE);
                    ptzLeft.setVisibility(View.VISIBLE);
                    if (isNvr) {
                        ptzMore.setVisibility(View.VISIBLE);
                        ptzLess.setVisibility(View.VISIBLE);
                        ptzPreset.setVisibility(View.VISIBLE);
                    }
                }
            });
            ptzButtonTimeout = 5;
        } else {
            ptzButtonTimeout = -1;
        }
    }

    /**
     * Called by the guardian when the countdown reaches 0, and by a video tap. The countdown is
     * reset to 0 inside the posted runnable, along with hiding all seven buttons.
     */
    private void hidePtzButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ptzButtonTimeout = 0;
                ptzUp.setVisibility(View.GONE);
                ptzRight.setVisibility(View.GONE);
                ptzDown.setVisibility(View.GONE);
                ptzLeft.setVisibility(View.GONE);
                ptzMore.setVisibility(View.GONE);
                ptzLess.setVisibility(View.GONE);
                ptzPreset.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends one PTZ step and restarts the hide countdown at 5. It is called on the main thread for
     * a release, and on the guardian thread each second while a button is held. The arrows stay in
     * the portrait layout, so their direction is remapped. In normal landscape: right sends UP, up
     * sends LEFT, down sends RIGHT and left sends DOWN. Inverted landscape sends the opposite of
     * each.
     */
    public void ptzMove(View view) {
        if (isPtz) {
            ptzButtonTimeout = 5;
            if (view.getId() == R.id.ptzRight) {
                switch (mOrientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        device.ptzCommand(deviceChannel, PtzDirection.RIGHT);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                        device.ptzCommand(deviceChannel, PtzDirection.UP);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                        device.ptzCommand(deviceChannel, PtzDirection.DOWN);
                        break;
                    default:
                        break;
                }
            } else if (view.getId() == R.id.ptzLeft) {
                switch (mOrientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        device.ptzCommand(deviceChannel, PtzDirection.LEFT);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                        device.ptzCommand(deviceChannel, PtzDirection.DOWN);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                        device.ptzCommand(deviceChannel, PtzDirection.UP);
                        break;
                    default:
                        break;
                }
            } else if (view.getId() == R.id.ptzDown) {
                switch (mOrientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        device.ptzCommand(deviceChannel, PtzDirection.DOWN);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                        device.ptzCommand(deviceChannel, PtzDirection.RIGHT);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                        device.ptzCommand(deviceChannel, PtzDirection.LEFT);
                        break;
                    default:
                        break;
                }
            } else if (view.getId() == R.id.ptzUp) {
                switch (mOrientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        device.ptzCommand(deviceChannel, PtzDirection.UP);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                        device.ptzCommand(deviceChannel, PtzDirection.LEFT);
                        break;
                    case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                        device.ptzCommand(deviceChannel, PtzDirection.RIGHT);
                        break;
                    default:
                        break;
                }
            } else if (view.getId() == R.id.ptzMore) {
                // More and less only act on an Nvr. They drive zoom in/out, focus far/near or iris
                // open/close for zoomFocusIrisSelected 0, 1 or 2; other values send nothing.
                if (device instanceof Nvr) {
                    switch (zoomFocusIrisSelected) {
                        case 0:
                            ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.ZOOM_IN);
                            break;
                        case 1:
                            ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.FOCUS_FAR);
                            break;
                        case 2:
                            ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.IRIS_OPEN);
                            break;
                        default:
                            // nothing
                            break;
                    }
                }
            } else if (view.getId() == R.id.ptzLess) {
                if (device instanceof Nvr) {
                    switch (zoomFocusIrisSelected) {
                        case 0:
                            ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.ZOOM_OUT);
                            break;
                        case 1:
                            ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.FOCUS_NEAR);
                            break;
                        case 2:
                            ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.IRIS_CLOSE);
                            break;
                        default:
                            // nothing
                            break;
                    }
                }
            } else if (view.getId() == R.id.ptzPreset) {
                // Posted to the main thread because the guardian reaches this branch, reopening
                // the preset overlay each second while the button is held.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlay.setContent(getString(R.string.preset), getResources().getStringArray(R.array.preset_array), -1, LiveSettings.PRESET, mOrientation);
                        synchronized (videoView) {
                            overlay.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Completion callback for changeStream, which receives this activity as its listener in
     * onClick and setValueOnDevice.
     */
    @Override
    public void onStreamChanged() {
        restartVideo();
    }

    /**
     * Applies an overlay choice, and unchanged values send nothing. A stream change stops
     * recording and the video, sets loading, requests the new stream and unchecks listen and
     * speak; onStreamChanged then restarts the view. Leaving quality value 5 needs a confirmation
     * first. Anything else is written on an AsyncTask behind waitSettingDialog. The overlay is
     * hidden in every case.
     */
    private void setValueOnDevice(final int previousValue, final int value, final LiveSettings liveSettings) {
        if (value != previousValue) {
            if (liveSettings == LiveSettings.STREAM) {
                if (recording) {
                    videoView.stopRecording(null);
                    recording = false;
                    recCircle.setVisibility(View.INVISIBLE);
                    if (imageButtonRec != null) {
                        imageButtonRec.setImageResource(R.drawable.rec_big);
                    }
                }
                videoView.stopVideo(false);
                loading = true;
                waitDialog.show();
                device.changeStream(deviceChannel, value, activity);
                if (speakButton != null) {
                    speakButton.setChecked(false);
                }
                if (audioButton != null) {
                    audioButton.setChecked(false);
                }
            } else if (liveSettings == LiveSettings.QUALITY && previousValue == 5 ) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // No action
                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                            waitSettingDialog.show();
                            new AsyncTask<Void, Void, Void>() {
                                public Void doInBackground(Void... v) {
                                    device.setQuality(value);
                                    return null;
                                }
                                public void onPostExecute(Void v) {
                                    if (waitSettingDialog != null && waitSettingDialog.isShowing()) {
                                        waitSettingDialog.dismiss();
                                    }
                                }
                            }.execute();
                        }
                    }
                };
                confirmDialog = new AlertDialog.Builder(activity).create();
                confirmDialog.setMessage(getString(R.string.quality_settings_will_lost));
                confirmDialog.setCancelable(false);
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), listener);
                confirmDialog.show();
            } else {
                waitSettingDialog.show();
                new AsyncTask<Void, Void, Void>() {
                    public Void doInBackground(Void... v) {
                        switch (liveSettings) {
                            case STREAM:
                                // empty
                                break;
                            case QUALITY:
                                device.setQuality(value);
                                break;
                            case EXPOSURE:
                                device.setExposure(value);
                                break;
                            case GPOUT:
                                device.setGpout(value);
                                break;
                            case AUTO_IRIS:
                                device.setAutoIris(value);
                                break;
                            case ICR_LED:
                                device.setIcrLed(value);
                                break;
                            case NIGHT_EXPOSURE:
                                device.setNightExposure(value);
                                break;
                            case MAX_GAIN:
                                device.setMaxGain(value);
                                break;
                            case PRIVACY:
                                // Privacy is only written to a Camera; other devices ignore it.
                                if (device instanceof Camera) {
                                    ((Camera) device).setPrivacy(value);
                                }
                                break;
                            case ZOOM_FOCUS_IRIS:
                                // Not a device setting: it only records which property the more
                                // and less buttons drive.
                                zoomFocusIrisSelected = value;
                                break;
                            case PRESET:
                                if (device instanceof Nvr) {
                                    // Values above 1000 store the current position as preset value
                                    // - 1000, and other values recall preset value. For example,
                                    // 1003 stores preset 3, while 3 moves to it.
                                    if (value > 1000) {
                                        // Set preset
                                        ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.SET_PRESET, value - 1000);
                                    } else {
                                        // Call preset
                                        ((Nvr) device).ptzExtraCommand(deviceChannel, RSNetPtzDirection.CALL_PRESET, value);
                                    }
                                }
                                break;
                            default:
                                // do nothing
                        }
                        return null;
                    }
                    public void onPostExecute(Void v) {
                        if (waitSettingDialog != null && waitSettingDialog.isShowing()) {
                            waitSettingDialog.dismiss();
                        }
                    }
                }.execute();
            }
        }
        overlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Dispatches the button bar. Action buttons go to their handlers. Setting buttons read the
     * current value on an AsyncTask and open the overlay preselected with it.
     */
    @Override
    public void onClick(View view, ButtonType button) {
        Log.w("VideoActivity", "Clicked " + button);
        switch (button) {
            case SNAPSHOT:
                saveSnapshot(view);
                break;
            case REC:
                rec(view);
                break;
            case LISTEN:
                toggleAudio(view);
                break;
            case SPEAK:
                toggleSpeak(view);
                break;
            case QUALITY:
            case EXPOSURE:
            case NIGHT_EXPOSURE:
            case ICR_LED:
            case AUTO_IRIS:
            case GPOUT:
            case PRIVACY:
            case ZOOM_FOCUS_IRIS:
                waitSettingDialog.show();
                waitSettingDialog.setContentView(new ProgressBar(this));
                // The read runs off the main thread with waitSettingDialog up; the results travel
                // to onPostExecute in the task's fields.
                new AsyncTask<ButtonType, Void, Void>() {

                    private String title;
                    private String[] elements;
                    private InVideoSettingsView.LiveSettings type;
                    private int selected;
                    private ButtonType button;
                    private boolean showQualityLockDialog = false;

                    public Void doInBackground(ButtonType... v) {
                        button = v[0];
                        if (button == ButtonType.GPOUT) {
                            title = getString(R.string.gpout);
                            elements = getResources().getStringArray(R.array.gpout_array);
                            type = InVideoSettingsView.LiveSettings.GPOUT;
                            selected = device.getGpout();
                        } else if (button == ButtonType.ICR_LED) {
                            title = getString(R.string.icr);
                            elements = getResources().getStringArray(R.array.icr_array);
                            type = InVideoSettingsView.LiveSettings.ICR_LED;
                            selected = device.getIcrLed();
                        } else if (button == ButtonType.AUTO_IRIS) {
                            title = getString(R.string.auto_iris);
                            elements = getResources().getStringArray(R.array.auto_iris_array);
                            type = InVideoSettingsView.LiveSettings.AUTO_IRIS;
                            selected = device.getAutoIris();
                        } else if (button == ButtonType.EXPOSURE) {
                            title = getString(R.string.exposure);
                            elements = getResources().getStringArray(R.array.exposure_array);
                            type = InVideoSettingsView.LiveSettings.EXPOSURE;
                            selected = device.getExposure();
                        } else if (button == ButtonType.NIGHT_EXPOSURE) {
                            title = getString(R.string.night_exposure);
                            elements = getResources().getStringArray(R.array.night_exposure_array);
                            type = InVideoSettingsView.LiveSettings.NIGHT_EXPOSURE;
                            selected = device.getNightExposure();
                        } else if (button == ButtonType.QUALITY) {
                            // Do not permit to change the quality if the camera is connected to NVR
                            if (device instanceof Camera) {
                                int connected = ((Camera) device).isConnectedToNVR();
                                if (connected > 0) {
                                    // lock
                                    showQualityLockDialog = true;
                                    return null;
                                }
                            }
                            title = getString(R.string.quality);
                            elements = getResources().getStringArray(R.array.quality_array);
                            type = InVideoSettingsView.LiveSettings.QUALITY;
                            selected = device.getQuality();
                            // The custom label is appended after the array's last item, so with N
                            // items it sits at index N, giving the current value an item to
                            // select.
                            if (selected == 5) {
                                // Add the custom quality entry
                                String[] newElements = Arrays.copyOf(elements, elements.length + 1);
                                newElements[elements.length] = getResources().getString(R.string.video_quality_custom);
                                elements = newElements;
                            }
                        } else if (button == ButtonType.PRIVACY) {
                            if (device instanceof Camera) {
                                title = getString(R.string.privacy_mask);
                                elements = getResources().getStringArray(R.array.privacy_mask_array);
                                type = InVideoSettingsView.LiveSettings.PRIVACY;
                                selected = ((Camera) device).getPrivacy();
                            }
                        } else if (button == ButtonType.ZOOM_FOCUS_IRIS) {
                            title = getString(R.string.select_zoom_focus_iris);
                            elements = getResources().getStringArray(R.array.zoom_focus_iris_array);
                            type = InVideoSettingsView.LiveSettings.ZOOM_FOCUS_IRIS;
                            selected = zoomFocusIrisSelected;
                        }
                        return null;
                    }
                    public void onPostExecute(Void v) {
                        // title stays null for the quality lock and for PRIVACY on a non-Camera
                        // device, so no overlay opens then.
                        if (title != null) {
                            overlay.setContent(title, elements, selected, type, mOrientation);
                            synchronized (videoView) {
                                overlay.setVisibility(View.VISIBLE);
                            }
                        } else if (showQualityLockDialog) {
                            // AlertDialog
                            confirmDialog = new AlertDialog.Builder(activity).create();
                            confirmDialog.setMessage(getString(R.string.quality_settings_forbidden));
                            confirmDialog.setCancelable(true);
                            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), (DialogInterface.OnClickListener) null);
                            confirmDialog.show();
                        }
                        // The spinner is dismissed in every outcome, including when nothing is
                        // shown.
                        waitSettingDialog.dismiss();
                    }
                }.execute(button);
                break;
            default:
                // do nothing
        }
    }

    /**
     * Background loop started in onStart and stopped in onStop, ticking about once a second. It
     * repeats the held PTZ move and counts the PTZ hide timer down. It also raises a video error
     * when loading stays set too long.
     */
    private class VideoGuardian extends Thread {

        private boolean loop = true;
        private int waitingTime = 0;

        public VideoGuardian() {
        }

        public void stopThread() {
            loop = false;
        }

        @Override
        public void run() {
            while (loop) {
                if (isPtz) {
                    View v = ptzClicked;
                    if (v != null) {
                        ptzMove(v);
                    }
                    // Countdown example: after a show at 5, ticks give 4, 3, 2, 1, 0. At 0 the
                    // buttons hide, and the next tick takes the count to -1, where it rests.
                    if (ptzButtonTimeout >= 0) {
                        ptzButtonTimeout--;
                    }
                    if (ptzButtonTimeout == 0) {
                        hidePtzButtons();
                    }
                }
                if (loading) {
                    waitingTime++;
                    // && binds tighter than ||, so live video errors after 10 stalled ticks and
                    // NVR playback after 60. videoError clears loading, so the next tick resets
                    // the count.
                    if (waitingTime >= 10 && !isNvrRec || waitingTime >= 60) {
                        videoError(null);
                    }
                } else {
                    waitingTime = 0;
                }
                try {
                    // The one-second sleep sets the rate for the PTZ repeat, the hide countdown
                    // and the stall count; an interrupt just starts the next pass early.
                    sleep(1000);
                } catch (InterruptedException e) {
                    // nothing to do
                }
            }
        }
    }
}
