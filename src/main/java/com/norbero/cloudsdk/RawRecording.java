package com.norbero.cloudsdk;

import android.content.Context;

import it.csp.recmp4.MP4Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The clip a device records (Nvr and Camera): raw video, and the decoded audio while audio plays,
 * in temporary files of the external cache, which stop hands to MP4Recorder.
 */
final class RawRecording {
    private long numberOfFramesRecorded;
    private boolean discardRecFrame;
    private FileOutputStream videoFos;
    private File videoRecFile;
    private boolean rec;
    private FileOutputStream audioFos;
    private File audioRecFile;
    private long recFirstTimestamp;
    private long recPrevTimestamp;
    private long recElapsedTime;

    /**
     * Raw video, and audio only if withAudio (an AudioTrack is active), are written to temporary
     * files in the external cache. If the files cannot be created, rec stays false.
     */
    void start(Context context, boolean withAudio) {
        try {
            File cacheDir = context.getExternalCacheDir();
            videoRecFile = File.createTempFile("videoRaw", "h264", cacheDir);

            videoFos = new FileOutputStream(videoRecFile);
            audioRecFile = null;
            if (withAudio) {
                audioRecFile = File.createTempFile("audioRaw", "pcm", cacheDir);
                audioFos = new FileOutputStream(audioRecFile);
            }

            numberOfFramesRecorded = 0;
            discardRecFrame=true;
            recFirstTimestamp = 0;
            recPrevTimestamp = 0;
            recElapsedTime=0;
            // rec is set last, so callbacks see the recording only once the streams and counters
            // are in place.
            rec = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    boolean isOn() {
        return rec;
    }

    /**
     * Writes a frame. discardRecFrame is set by start, so the file on disk always begins with an
     * I-frame.
     */
    void video(byte[] nal, boolean keyFrame) {
        if (discardRecFrame && keyFrame) {
            discardRecFrame=false;
        }
        if (!discardRecFrame) {
            FileOutputStream fos = videoFos;
            if (fos != null) {
                try {
                    fos.write(nal, 0, nal.length);
                    numberOfFramesRecorded++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frame timestamps are in microseconds. A timestamp gap that runs backwards or is over
     * 2,000,000 µs (2 s) closes the current segment and starts a new one. The closed segment's
     * length is added to recElapsedTime, so pauses in the stream are not counted as recorded time.
     * On the first frame recPrevTimestamp and recFirstTimestamp are both 0, so nothing is added.
     * Example: frames from 10 s to 15 s followed by one at 100 s add 5 s and restart the segment
     * at 100 s.
     */
    void timestamp(long timeStamp) {
        if (recPrevTimestamp == 0 ||
                (timeStamp - recPrevTimestamp) < 0 || (timeStamp - recPrevTimestamp) > 2000000) {
            recElapsedTime += recPrevTimestamp-recFirstTimestamp;
            recFirstTimestamp = timeStamp;
        }
        recPrevTimestamp = timeStamp;
    }

    /**
     * The recorded audio is the decoded PCM. It is written only when start opened audioFos.
     */
    void audio(byte[] pcm16Data) {
        FileOutputStream fos = audioFos;
        if (fos != null) {
            try {
                fos.write(pcm16Data, 0, pcm16Data.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void cancel() {
        // rec is cleared before the streams are closed. A callback that already copied the stream
        // reference can still hit a closed stream, and that write ends in the caught exception.
        rec = false;
        try {
            if (videoFos != null) {
                videoFos.close();
                videoFos=null;
            }
            if (videoRecFile != null) {
                videoRecFile.delete();
                videoRecFile=null;
            }
            if (audioFos != null) {
                audioFos.close();

                audioFos=null;
            }
            if (audioRecFile != null) {
                audioRecFile.delete();
                audioRecFile=null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the files and hands them to MP4Recorder, which saves the clip under the date.
     */
    void stop(Context context, String filePath, VideoListener listener, String UID, Calendar date) {
        rec = false;
        try {

            if (videoFos != null) {
                videoFos.close();
                videoFos = null;
            }
            if (audioFos != null) {
                audioFos.close();
                audioFos = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closes the last open segment, which timestamp only adds to recElapsedTime when a gap or
        // jump occurs.
        recElapsedTime += recPrevTimestamp-recFirstTimestamp;
        // recElapsedTime is in microseconds, so dividing it by 1000 gives milliseconds, and the
        // result is frames per second times 1000. Example: 250 frames over 10,000,000 µs gives 250
        // * 1,000,000 / 10,000 = 25,000.
        long fps = Math.round((double)(numberOfFramesRecorded*1000000l) / (recElapsedTime/1000));
        // The raw files and the computed rate are handed to MP4Recorder, which runs on its own.
        MP4Recorder recorder = new MP4Recorder(context, filePath, listener, videoRecFile, audioRecFile, UID, fps, date);
        recorder.start();
    }
}
