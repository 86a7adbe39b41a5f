/*
 * Stand-in media shared by the stand-in devices (camera and NVR): H.264 of a solid picture made
 * with jcodec, a tone in G.711 A-law, and the pace of the frames.
 */
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Media {
    /** Frames in a GOP: one key frame, then P frames. */
    public static final int GOP = 10;
    /** Frames a second, and audio samples a second (G.711, mono). */
    public static final int FPS = 10, SAMPLE_RATE = 8000;

    private static final Map<String, byte[][]> gops = new ConcurrentHashMap<>();

    private Media() {
    }

    /** One GOP (key frame with SPS and PPS first) of a solid picture, as Annex-B frames. */
    public static byte[][] gop(int width, int height, int rgb) {
        return gops.computeIfAbsent(width + "x" + height + "/" + rgb, k -> {
            int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
            // BT.601 video range, as decoders read a stream that signals no range.
            int y = (int) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b);
            int u = (int) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b);
            int v = (int) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b);
            Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
            // jcodec keeps samples as value - 128.
            Arrays.fill(pic.getPlaneData(0), (byte) (y - 128));
            Arrays.fill(pic.getPlaneData(1), (byte) (u - 128));
            Arrays.fill(pic.getPlaneData(2), (byte) (v - 128));
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(GOP);
            byte[][] frames = new byte[GOP][];
            for (int i = 0; i < GOP; i++) {
                VideoEncoder.EncodedFrame f = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic)));
                ByteBuffer data = f.getData();
                frames[i] = new byte[data.remaining()];
                data.get(frames[i]);
            }
            return frames;
        });
    }

    /** Runs frame FPS times a second, until the socket closes. */
    public static void paced(Socket socket, Runnable frame) {
        long next = System.nanoTime();
        while (!socket.isClosed()) {
            frame.run();
            next += 1000000000L / FPS;
            long wait = (next - System.nanoTime()) / 1000000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One frame's audio (SAMPLE_RATE / FPS samples) of a sine tone, as A-law, from sample number first. */
    public static byte[] tone(int hz, long first) {
        byte[] alaw = new byte[SAMPLE_RATE / FPS];
        for (int k = 0; k < alaw.length; k++)
            alaw[k] = alaw((int) (8000 * Math.sin(2 * Math.PI * hz * (first + k) / SAMPLE_RATE)));
        return alaw;
    }

    /** G.711 A-law of a 16-bit sample. */
    private static byte alaw(int pcm) {
        int mask = 0xD5;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm > (0x100 << seg) - 1)
            seg++;
        if (seg == 8)
            return (byte) (0x7F ^ mask);
        return (byte) ((seg << 4 | pcm >> (seg < 2 ? 4 : seg + 3) & 0xF) ^ mask);
    }
}
