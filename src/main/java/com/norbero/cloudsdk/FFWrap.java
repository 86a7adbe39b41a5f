package com.norbero.cloudsdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * FFWrap library is used to play video on custom canvas.
 *
 */
public class FFWrap {
    
    private static final String TAG = FFWrap.class.getName();

    /**
     * Ordinary native calls take one of the TOKENS permits. Open and close take all eight, so they
     * run only when no other call is using the context. MAX_FRAMES caps how many submitted frames
     * can wait to be fetched.
     */
    private static final int TOKENS = 8;
    private static final int MAX_FRAMES = 5;

    // video data id
    public static final int VIDEO_DATA_ID = 2;

    // Semaphore timeout in seconds used when a thread tries to fetch a frame.
    private int readSemTimeout = 8;

    private boolean closed;

    private Semaphore semaphore;
    private Semaphore semRead;
    private Semaphore semWrite;
    private LinkedList<byte[]> frames;
    private byte[] currentFrame;
    private ByteBuffer ffctx;

    private boolean opened;

    // init library
    static {
        try {
            System.loadLibrary("ff");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "loadLibrary(ff), " + ule.getMessage());
        }
    }

    /**
     * Constructor.
     */
    public FFWrap() {
        // If nativeInit returns null, every method sees a null ffctx and returns its failure
        // value.
        ffctx = nativeInit();
        opened = false;
        frames = new LinkedList<>();
        semaphore = new Semaphore(TOKENS);
        // semRead counts frames waiting in the queue and semWrite counts free slots. Each submit
        // takes a write permit and gives a read permit, and each fetch does the reverse.
        semRead = new Semaphore(0);
        semWrite = new Semaphore(MAX_FRAMES);
    }

    /**
     * Constructor.
     *
     * @param timeout video frame fetching timeout in seconds.
     */
    public FFWrap(int timeout) {
        this();
        // This overrides the default of 8 seconds for every wait in fetchFrameCB.
        readSemTimeout = timeout;
    }

    /**
     * Initialize video decoder.
     *
     * @param bitmapObj is the target bitmap object.
     * @return true on success.
     */
    public boolean open(Bitmap bitmapObj) {
        if (ffctx != null && !opened) {
            try {
                // Taking all permits waits for any running decode, resize or size call to finish.
                // The state is checked again afterwards because another thread may have opened or
                // closed the decoder during the wait.
                semaphore.acquire(TOKENS);
                if (ffctx != null && !opened) {
                    if (nativeOpenCustomIO(ffctx, bitmapObj) == 0) {
                        // success
                        opened = true;
                        semaphore.release(TOKENS);
                        return true;
                    }
                }
                opened = false;
                semaphore.release(TOKENS);
            } catch (InterruptedException e) {
            }
        }
        // Also reached when the decoder is already open, the native open fails, or the wait is
        // interrupted. An interrupted acquire takes no permits, so none are released.
        return false;
    }

    /**
     * Close video decoder, must be called to free resources.
     */
    public void close() {
        // closed is set before waiting for the permits, so fetchFrameCB stops handing out frames
        // immediately, even while close is still blocked.
        closed = true;
        if (ffctx != null) {
            try {
                semaphore.acquire(TOKENS);
                if (ffctx != null) {
                    // close
                    nativeClose(ffctx);
                    // ffctx is assigned only in the constructor, so after this the object cannot
                    // be reopened and every method returns failure.
                    ffctx = null;
                    opened = false;
                }
                semaphore.release(TOKENS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Resize the decoder output to the given bitmap.
     *
     * @param bitmapObj is the target bitmap object.
     * @return true on success.
     */
    public boolean resize(Bitmap bitmapObj) {
        // A single permit lets resize, decode, update and the size getters overlap each other, but
        // never overlap open or close.
        if (ffctx != null && opened) {
            try {
                semaphore.acquire();
                if (ffctx != null && opened) {
                    boolean ret = (nativeResizeBitmap(ffctx, bitmapObj) == 0);
                    semaphore.release();
                    return ret;
                }
                semaphore.release();
            } catch (InterruptedException e) {
            }
        }
        return false;
    }

    /**
     * Decode the next video frame.
     * When a frame is decoded call updateBitmap fn to redraw the view.
     *
     * @return the native status code, -100 on error.
     */
    public int decodeFrame() {
        if (ffctx != null && opened) {
            try {
                semaphore.acquire();
                if (ffctx != null && opened) {
                    int ret = nativeDecodeFrame(ffctx);
                    semaphore.release();
                    return ret;
                }
                semaphore.release();
            } catch (InterruptedException e) {
            }
        }
        // error
        return -100;
    }

    /**
     * Decode the magic buffer into the Bitmap object.
     *
     * @return the function status code.
     */
    public int updateBitmap() {
        if (ffctx != null && opened) {
            try {
                semaphore.acquire();
                if (ffctx != null && opened) {
                    int ret = nativeUpdateBitmap(ffctx);
                    semaphore.release();
                    return ret;
                }
                semaphore.release();
            } catch (InterruptedException e) {
            }
        }
        // error
        return -100;
    }

    /**
     * Submit a video frame to the list.
     *
     * When the bitmap object is used cyclically the decoder should be prevented
     * from getting too many frames from the frame queue.
     *
     * @param frame the video frame.
     * @return true if operation is successful.
     */
    public boolean submitFrame(byte[] frame) {
        boolean result = false;
        if (ffctx != null && frame.length > 0) {
            // The tryAcquire does not block. When MAX_FRAMES frames are already waiting, the new
            // frame is dropped and false is returned. frame must not be null, and an empty frame
            // is rejected.
            if (!semWrite.tryAcquire()) {
                Log.w(TAG, "Cannot submit frame! Slow decoder...");
                return false;
            }
            synchronized (frames) {
                result = frames.add(frame);
            }
            semRead.release();
        }
        return result;
    }

    /**
     * Native callback to fetch a video frame from the list.
     *
     * The thread is blocked until a frame is fetched or a timeout is reached.
     *
     * @param frameLenPtr reference to a int that contains the size of the frame.
     * @return the video frame.
     */
    public byte[] fetchFrameCB(int[] frameLenPtr) {
        // frameLenPtr is an out-parameter and must have exactly one element to receive the frame
        // length.
        if (frames == null || frameLenPtr == null || frameLenPtr.length != 1 || closed) {
            return null;
        }
        try {
            // Waits up to readSemTimeout seconds, 8 by default. A null return tells the native
            // side that no frame arrived.
            if (!semRead.tryAcquire(1, readSemTimeout, TimeUnit.SECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        // Checked again because close may have run while this thread was waiting.
        if (ffctx == null) {
            return null;
        }
        if (frames == null || closed) {
            return null;
        }
        // get frame
        if (ffctx != null) {
            try {
                synchronized (frames) {
                    currentFrame = frames.remove();
                }
            } catch (Exception e) {
                return null;
            }
            // A writer slot is freed only after a frame has actually been removed from the queue.
            semWrite.release();
            frameLenPtr[0] = currentFrame.length;
            return currentFrame;
        }
        return null;
    }

    /**
     * @return video width
     */
    public int getWidth() {
        if (ffctx != null && opened) {
            try {
                semaphore.acquire();
                if (ffctx != null && opened) {
                    int ret = nativeGetWidth(ffctx);
                    semaphore.release();
                    return ret;
                }
                semaphore.release();
            } catch (InterruptedException e) {
            }
        }
        // 0 means no size is available: the decoder is not open, is closed, or the wait was
        // interrupted.
        return 0;
    }

    /**
     * @return video height.
     */
    public int getHeight() {
        if (ffctx != null && opened) {
            try {
                semaphore.acquire();
                if (ffctx != null && opened) {
                    int ret = nativeGetHeight(ffctx);
                    semaphore.release();
                    return ret;
                }
                semaphore.release();
            } catch (InterruptedException e) {
            }
        }
        return 0;
    }


    /*********************************************************************
     ************************* NATIVE FUNCTIONS **************************
     *********************************************************************/

    private native ByteBuffer nativeInit();

    private native int nativeOpenCustomIO(ByteBuffer ctx, Object bmpObj);

    private native int nativeResizeBitmap(ByteBuffer ctx, Object bmpObj);

    private native int nativeDecodeFrame(ByteBuffer ctx);

    private native int nativeUpdateBitmap(ByteBuffer ctx);

    private native void nativeClose(ByteBuffer ctx);

    private native int nativeGetWidth(ByteBuffer ctx);

    private native int nativeGetHeight(ByteBuffer ctx);
}
