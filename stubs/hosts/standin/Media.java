/*
 * Stand-in media shared by the stand-in devices (camera and NVR): H.264 of a solid picture made
 * with jcodec, and G.711 A-law samples.
 */
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Media {
    /** Frames in a GOP: one key frame, then P frames. */
    public static final int GOP = 10;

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

    /** G.711 A-law of a 16-bit sample. */
    public static byte alaw(int pcm) {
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
