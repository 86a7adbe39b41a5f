/*
 * A SurfaceView that shows one channel of a cloud device's video through a VideoPlayer, sizing
 * itself to keep the video's aspect ratio inside a display box. initView must run before
 * restartVideo: it stores the listener, device, box and channel, creates the Handler and, if zoom
 * is on, pinch, scroll and double-tap detectors. restartVideo starts a VideoPlayerInit thread that
 * replaces the player under restartLock, then posts to the Handler to fit the layout and start the
 * player thread. rotate, resize and surfaceChanged share the landscape flag and box size when
 * refitting, and stopVideo(true) sets finishing so later restarts make no player.
 */
package com.norbero.cloudsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public final class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    private String TAG = "VideoView";

    private SurfaceHolder surfaceHolder = null;
    private CloudDevice device;
    private VideoPlayer mVideoPlayer;
    /**
     * Serializes VideoPlayerInit runs so only one thread at a time checks, finishes and replaces
     * mVideoPlayer.
     */
    private final Object restartLock = new Object();
    private VideoListener videoListener;
    private int displayWidth, displayHeight, channel;
    private Handler handler;
    private VideoView me;
    /**
     * landscape is set by rotate for 90 or 270 degrees and makes every layout fit swap width and
     * height; audioDefault and recDefault start audio and recording for each new player; canZoom
     * gates gesture handling in onTouchEvent.
     */
    private boolean landscape, finishing, audioDefault, recDefault, canZoom;
    private int rotationDegrees, readFrameTimeout;

    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        me = this;
        landscape = false;
        finishing = false;
        rotationDegrees = 0;
		// Starts at -1, the same value setVideoTimeout stores for any negative timeout; it is
		// handed to each new VideoPlayer's constructor.
		readFrameTimeout = -1;

        // Registering this view as callback lets surfaceCreated capture the holder that
        // VideoPlayerInit later gives to a new player.
        getHolder().addCallback(this);
        getHolder().setKeepScreenOn(true);
        surfaceHolder = null;
        device = null;
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Must be called before restartVideo, because the Handler that VideoPlayerInit posts to is
     * created only here. The device is cast to CloudDevice; null is allowed and turns off device
     * calls in most methods.
     */
    public void initView(VideoListener videoListener, Device device, int displayWidth, int displayHeight, int channel, boolean audio, boolean record, boolean zoom) {
        this.audioDefault = audio;
        this.recDefault = record;
        this.canZoom = zoom;

        if (!zoom) {
            // Scale 0 is the same value a double tap uses to leave zoom, so turning zoom off
            // resets any current zoom.
            setScale(0, 0, 0);
        }

        // Detectors are created once and kept across later initView calls, even one with zoom
        // false; onTouchEvent checks canZoom before using them.
        if (zoom && scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    setScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        if (zoom && gestureDetector == null) {
            gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Scroll distances are previous minus current position, so they are negated to
                    // move the picture with the finger; setTranslation turns the pixels into
                    // fractions of the view size.
                    setTranslation(-distanceX, -distanceY);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // At scale 1 this zooms to 3 and shifts the tapped point toward the centre: a
                    // tap at (300,200) in a 400x400 view gives (-100,0) pixels, then (-0.25,0) as
                    // fractions.
                    if (getScale() == 1) {
                        setScale(3, 0,0);
                        setTranslation(-(e.getX() - getWidth()/2), -(e.getY() - getHeight()/2));
                    }
                    else {
                        setScale(0, 0,0);
                    }

                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    performClick();
                    return true;
                }
            });
        }

        this.videoListener = videoListener;
        this.device = (CloudDevice) device;
        if (this.device != null)
            TAG = "VideoView " + this.device.getUID() + "[" + channel + "]";
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.channel = channel;
        if (handler == null) handler = new Handler();
        // With a null holder this only refits the layout to the new box, and does nothing while no
        // player exists.
        surfaceChanged(null, 0, 0, 0);
    }

	/*
		Set the timeout for periodic frame checking (it fails if no frame received in timeout time)
		
		@param timeout The timeout. Negative values are stored as -1.
	*/
	public void setVideoTimeout(int timeout) {
		// Only players created after this call receive the value, since it is passed in the
		// VideoPlayer constructor.
		readFrameTimeout = (timeout < 0) ? -1 : timeout;
	}

    /**
     * Our SurfaceView changed
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (mVideoPlayer != null) {
            int vwidth = mVideoPlayer.getNativeWidth();
            int vheight = mVideoPlayer.getNativeHeight();
            if(vwidth > 0 && vheight > 0) {
                if (device != null) {
                    device.setWidth(channel, vwidth);
                    device.setHeight(channel, vheight);
                }
				
				int mdisplayWidth = displayWidth;
				int mdisplayHeight = displayHeight;
				// The box is swapped in landscape so the fit is done in the video's unrotated
				// frame; the result is swapped back below.
				if (landscape) {
					mdisplayWidth = displayHeight;
					mdisplayHeight = displayWidth;
				}
                // Compares box and video aspect ratios: a 1080x1920 box with 1280x720 video gives
                // 0.5625 > 1.78 false, so width stays 1080 and height becomes 607.
                if( (float) mdisplayWidth / mdisplayHeight > (float) vwidth / vheight) {
                    // Width has extra space
					
                    params.height = mdisplayHeight;
                    // The cast applies to the float product, then integer division by vheight
                    // truncates.
                    params.width = (int) ((float) params.height * vwidth) / vheight;
                } else {
                    // Height has extra space
                    params.width = mdisplayWidth;
                    params.height = (int) ((float) params.width * vheight) / vwidth;
                }
				
                if (landscape) {
                    int temp = params.width;
                    params.width = params.height;
                    params.height = temp;
                }
				
                setLayoutParams(params);
            }
        }
        // setSurfaceSize gets unrotated sizes, so landscape swaps the layout values back; with no
        // valid native size the current layout values are passed unchanged.
        if (mVideoPlayer != null) 
			if (landscape) {
				mVideoPlayer.setSurfaceSize(params.height, params.width, rotationDegrees);
			} else {
				mVideoPlayer.setSurfaceSize(params.width, params.height, rotationDegrees);
			}
    }

    /**
     * Our SurfaceView was created
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // A player that already exists is pointed at the newly created holder.
        if (mVideoPlayer != null) mVideoPlayer.updateSurface(surfaceHolder);
    }

    /**
     * Our SurfaceView was destroyed
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Stop video on this view completely and, if finish is true, keep restartVideo from starting a new player.
     */
    public void stopVideo(boolean finish) {
        // Stop the video
        if (mVideoPlayer != null) {
            // finish does not clear mVideoPlayer, so the next restart still finishes, joins and
            // replaces this player.
            mVideoPlayer.finish();
        }
        // With finish false, a later restartVideo may still create a new player.
        finishing = finish;
    }

    /**
     * Through all checks if video can be played and then start video
     */
    public void restartVideo() {
        // forceRestart is true, so any existing player is finished; a new one is made only while
        // finishing is false and a listener is set.
        new VideoPlayerInit(true).start();
    }

    public void changeStream(int newStream) {
        // The device is captured before stopping, and stopVideo(false) leaves finishing false so
        // the restart in the callback can create a player.
        final CloudDevice d = device;
        stopVideo(false);

        d.changeStream(channel, newStream, new CloudDevice.ChangeStreamListener() {
            @Override
            public void onStreamChanged() {
                restartVideo();
            }
        });
    }

    public int getStream() {
        return (device != null) ? device.getStream(channel) : -1;
    }

    public int getNumberOfStreams() {
        return (device != null) ? device.getNumberOfStreams() : -1;
    }

    public void startAudio() {
        if (device != null)
            device.startAudio(channel);
    }

    public void stopAudio() {
        if (device != null)
            device.stopAudio();
    }

    public void startSpeaker() {
        if (device != null)
            device.startSpeaker();
    }

    public void stopSpeaker() {
        if (device != null)
            device.stopSpeaker();
    }

    public void rotate(int degrees) {
        // For a 180-degree change, such as 90 to 270, the player gets the new angle one extra time
        // before the flag and stored angle change.
        if (this.mVideoPlayer != null && Math.abs(rotationDegrees - degrees) == 180) {
            this.mVideoPlayer.setRotationDegrees(degrees);
        }

        // Any other angle, including 0, 180 and negatives, counts as portrait.
        if (degrees == 90 || degrees == 270) {
            landscape = true;
        } else {
            landscape = false;
        }

        rotationDegrees = degrees;

        if (this.mVideoPlayer != null) {
            this.mVideoPlayer.setRotationDegrees(degrees);
        }
    }

    public void resize(int width, int height) {
        displayWidth = width;
        displayHeight = height;

        // Refits only when a player exists; otherwise the new box is used at the next player
        // start.
        surfaceChanged(null, 0 ,0, 0);
    }

    private void setScale(float scale, float x, float y) {
        // Focus pixels become fractions of the view size: focus x 200 in a 400-wide view gives
        // 0.5.
        float relx = x / getWidth();
        float rely = y / getHeight();

        if (mVideoPlayer != null) {
            mVideoPlayer.setScale(scale, relx, rely);
        }
    }

    private void setTranslation(float xd, float yd) {
        float relx = xd / getWidth();
        float rely = yd / getHeight();

        if (mVideoPlayer != null) {
            mVideoPlayer.setTranslation(relx, rely);
        }
    }

    private float getScale() {
        if (mVideoPlayer != null) return mVideoPlayer.getScale();
        // With no player this reports 1, so a double tap then takes the zoom-in branch, whose
        // calls do nothing without a player.
        return 1;
    }

    public boolean saveThumbnail(String path) {
        if (mVideoPlayer != null) return mVideoPlayer.saveThumbnail(path);
        return false;
    }

    public boolean saveSnapshot(String path) {
        if (mVideoPlayer != null) return mVideoPlayer.saveSnapshot(path);
        return false;
    }

    public boolean startRecording() {
        if (device != null) {
            device.startRecording(getContext(), channel);
            // True only means a device was set; the device call's outcome is not checked.
            return true;
        }
        return false;
    }

    public boolean stopRecording(String path) {
        if (device != null) {
            device.stopRecording(getContext(), path, videoListener);
            return true;
        }
        return false;
    }

    public boolean cancelRecording() {
        if (device != null) {
            device.cancelRecording();
            return true;
        }
        return false;
    }

    public int getFps() {
        int toret = 0;

        if (device != null)
            toret = device.getFps();

        return toret;
    }

    public float getKbps() {
        float toret = 0;

        if (device != null)
            toret = device.getBps() / 125f;

        return toret;
    }

    public int[] getResolution() {
        int[] toret = {0, 0};
        if (device != null) {
            // These per-channel sizes are written by the layout fits whenever the player reports a
            // native size.
            toret = new int[]{device.getWidth(channel), device.getHeight(channel)};
        }
        return toret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With zoom off, default handling keeps clicks working; with zoom on, scroll and tap
        // detection is skipped while a pinch is in progress so pinching does not also pan.
        if (!canZoom) return super.onTouchEvent(event);

        if (scaleDetector != null && gestureDetector != null) {
            scaleDetector.onTouchEvent(event);

            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(event);
            }
        }

        // Be sure that actions aren't passed through to other underlying views
        return true;
    }

    /**
     * Runs the blocking join and player creation off the UI thread, then posts layout and start to
     * the Handler.
     */
    private class VideoPlayerInit extends Thread {
        boolean forceRestart = false;

        public VideoPlayerInit(boolean forceRestart) {
            this.forceRestart = forceRestart;
        }

        public void run() {
            boolean err = false;
            VideoPlayer made = null;

            // Check Device state
            if (device != null && device.getState() != Device.State.READY) {
                // A device that is not READY is reported as a fatal error without touching the
                // player; a null device skips this check.
                err = true;
            }
            else {
                // One restart at a time: a second call waits until the first has made its player.
                synchronized (restartLock) {
                    // If there's already a VideoPlayer for this View
                    if (mVideoPlayer != null) {
                        // A restart finishes the old player, then waits up to 1 s for its thread;
                        // an interruption is ignored and the old player is replaced even if alive.
                        if (forceRestart)
                            mVideoPlayer.finish();
                        try {
                            // Try joining
                            mVideoPlayer.join(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
                    try {
                        // Keep the existing VideoPlayer and only update its surface
                        if (mVideoPlayer != null && !forceRestart) {
                            mVideoPlayer.updateSurface(surfaceHolder);
                            return;
                        }
                        // Returning here leaves the old, finished player in mVideoPlayer and skips
                        // the post, so the listener gets no callback.
                        if (finishing || videoListener == null) {
                            return;
                        }
                        // Create a new VideoPlayer
                        mVideoPlayer = new VideoPlayer(device, surfaceHolder, videoListener, getContext(), me, channel, readFrameTimeout);
                        mVideoPlayer.init();
                        // Audio and recording are restarted for each new player according to the
                        // initView flags.
                        if (audioDefault)
                            startAudio();
                        if (recDefault)
                            startRecording();
                        mVideoPlayer.setRotationDegrees(rotationDegrees);
                    } catch (RuntimeException ex) {
                        // Any RuntimeException during creation or init becomes a videoFatalError
                        // on the Handler's thread.
                        err = true;
                    }
                    made = mVideoPlayer;
                }
            }
            final boolean error = err;
            // The runnable acts on the player this call made, even if a later call replaced it.
            final VideoPlayer player = made;

            // The Handler was created in initView, so layout changes and the listener call run on
            // that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // In case of error tell the listener
                    if (error) {
                        if (videoListener != null)
                            videoListener.videoFatalError(me);
                    } else {
                        // Everything is fine, start the video
                        ViewGroup.LayoutParams params = getLayoutParams();
                        // Same fit as surfaceChanged but in integer arithmetic: 1080 * 720 / 1280
                        // gives 607.
                        if(player.getNativeWidth() > 0 && player.getNativeHeight() > 0) {
                            device.setWidth(channel, player.getNativeWidth());
                            device.setHeight(channel, player.getNativeHeight());

                            int mdisplayWidth = displayWidth;
                            int mdisplayHeight = displayHeight;
                            if (landscape) {
                                mdisplayWidth = displayHeight;
                                mdisplayHeight = displayWidth;
                            }

                            if( (float) mdisplayWidth / mdisplayHeight > (float) player.getNativeWidth() / player.getNativeHeight()) {
                                // Width has extra space
                                params.height = mdisplayHeight;
                                params.width = params.height * player.getNativeWidth() / player.getNativeHeight();
                            } else {
                                // Height has extra space
                                params.width = mdisplayWidth;
                                params.height = params.width * player.getNativeHeight() / player.getNativeWidth();
                            }

                            if (landscape) {
                                int temp = params.width;
                                params.width = params.height;
                                params.height = temp;
                            }

                            setLayoutParams(params);
                        }

                        if (landscape) {
                            player.setSurfaceSize(params.height, params.width, rotationDegrees);
                        } else {
                            player.setSurfaceSize(params.width, params.height, rotationDegrees);
                        }

                        // finishing is checked again because stopVideo(true) can run between
                        // creation and this post; starting an already started thread throws
                        // IllegalThreadStateException, which is ignored.
                        if (!finishing && videoListener != null) {
                            try {
                                player.start();
                            } catch (IllegalThreadStateException ex) {
                            }
                        }
                    }
                }
            });
        }
    }
}
