package com.norbero.cloudsdk;

import android.net.Uri;

/**
 * videoError is recoverable by the device, while videoFatalError aborts the connect process. The
 * last two calls give the Uri of saved output.
 */
public interface VideoListener {

    /**
     * Video available for streaming.
     *
     * @param mVto videoview pointer
     */
    void videoReady(VideoView mVto);

    /**
     * Video error, it may be recovered by device.
     *
     * @param mVto videoview pointer
     */
    void videoError(VideoView mVto);

    /**
     * Fatal video error, device connect process aborted.
     *
     * @param mVto videoview pointer
     */
    void videoFatalError(VideoView mVto);

    void recordingSaved(Uri uri);

    void snapshotSaved(Uri uri);
}
