/*
 * Muxes a raw H.264 stream file and an optional raw PCM file into an MP4 on its own thread. run
 * picks an output path under DCIM when none was given, then encodes the PCM through the native
 * encoder into a fixed temporary AAC file at the external-storage root. It then builds a movie
 * from the video track plus the audio track, when that track opens, and writes it with mp4parser.
 * Afterwards the temporary file is removed; on success the inputs are deleted and the file goes to
 * the media scanner, whose callback reports its Uri to the listener.
 */
package it.csp.recmp4;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.norbero.cloudsdk.VideoListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class MP4Recorder extends Thread {
    private Context context;
    private String filePath;
    private VideoListener listener;
    private File videoH264;
    private File audioPCM;
    private String UID;
    private long fps;
    private Calendar date;

    /**
     * fps fills the H.264 track's timescale argument and this value its frame-tick argument;
     * together they set each frame's duration in the output.
     */
    private static final int frametick = 1000;

    /**
     * Delegates with the current time, which only matters for the generated file name when
     * filePath is null.
     */
    public MP4Recorder(Context context, String filePath, VideoListener listener, File videoH264, File audioPCM, String UID, long fps) {
        this(context, filePath, listener, videoH264, audioPCM, UID, fps, Calendar.getInstance());
    }

    public MP4Recorder(Context context, String filePath, VideoListener listener, File videoH264, File audioPCM, String UID, long fps, Calendar date) {
        this.context = context;
        this.filePath = filePath;
        this.listener = listener;
        this.videoH264 = videoH264;
        this.audioPCM = audioPCM;
        this.UID = UID;
        this.fps = fps;
        this.date = date;
    }

    @Override
    public void run() {
        // The default name has no zero padding and uses Calendar.MONTH + 1 because that field
        // counts from zero, so month 3, day 5 at 9:07:03 ends in "-3-5_9-7-3.mp4" inside
        // DCIM/CloudNorbero/<UID>.
        if (filePath == null) {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/CloudNorbero/" + UID);
            dir.mkdirs();
            filePath = dir.getAbsolutePath() + "/" + date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DATE) + "_" + date.get(Calendar.HOUR_OF_DAY) + "-" + date.get(Calendar.MINUTE) + "-" + date.get(Calendar.SECOND) + ".mp4";
        }
        if (audioPCM != null) {
            AACEncoder encoder = new AACEncoder();
            byte[] buffer = null;
            try {
                FileInputStream fis = new FileInputStream(audioPCM);
                // The whole PCM file goes into one array sized from available(); if opening the
                // file fails, buffer stays null and encoding is skipped.
                buffer = new byte[fis.available()];
                fis.read(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Encoding also needs storage-write permission. Without it no AAC file exists, the
            // audio track below fails to open, and the MP4 holds video only.
            if (buffer != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Declares the input bytes as mono 8000 Hz 16-bit samples, encoded at 32000 bit/s.
                encoder.init(32000, 1, 8000, 16, Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio.aac");
                encoder.encode(buffer);
                encoder.uninit();
            }
        }
        H264TrackImpl h264Track = null;
        try {
            // Any failure opening or parsing the stream leaves h264Track null, which skips writing
            // entirely.
            h264Track = new H264TrackImpl(new FileDataSourceImpl(new FileInputStream(videoH264).getChannel()), "und", fps, frametick);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AACTrackImpl aacTrack = null;
        if (audioPCM != null) {
            try {
                // Reopens the temporary file written by the encoder above; if it is absent,
                // aacTrack stays null.
                aacTrack = new AACTrackImpl(new FileDataSourceImpl(new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio.aac").getChannel()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Movie movie = new Movie();
        // Without a video track no file is written, and the inputs are kept below.
        boolean saved = false;
        if (h264Track != null) {
            movie.addTrack(h264Track);
            if (aacTrack != null) {
                movie.addTrack(aacTrack);
            }
            // The box tree is built in memory and then written in one pass to the file channel.
            Container out = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fos != null) {
                FileChannel fc = fos.getChannel();
                try {
                    out.writeContainer(fc);
                    fos.close();
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The temporary file is deleted; the inputs only once the MP4 is saved, and the listener is
        // told only then.
        File aacFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio.aac");
        aacFile.delete();
        if (!saved) {
            return;
        }
        if (audioPCM != null) {
            audioPCM.delete();
        }
        videoH264.delete();
        // Scanning registers the new file with the media store. The listener gets a file Uri built
        // from filePath, and only from the scan callback.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (listener != null)
                    listener.recordingSaved(Uri.fromFile(new File(filePath)));
            }
        });
    }
}
