package com.norbero.cloudsdk;

/**
 * G.711 decoder: A-law and µ-law samples (one byte each) to 16-bit linear PCM, low byte first.
 */
public class AudioSimpleCodec {

    /**
     * Decodes length A-law bytes of src, starting at offset, into dst from its start.
     */
    public void alawDecode(byte[] src, byte[] dst, int offset, int length) {
        for (int i = 0; i < length; i++) {
            int a = (src[offset + i] & 0xff) ^ 0x55;
            int exponent = (a >> 4) & 0x07;
            int mantissa = a & 0x0f;
            int sample = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
            put(dst, i, (a & 0x80) != 0 ? sample : -sample);
        }
    }

    /**
     * Decodes length µ-law bytes of src, starting at offset, into dst from its start.
     */
    public void ulawDecode(byte[] src, byte[] dst, int offset, int length) {
        for (int i = 0; i < length; i++) {
            int u = ~src[offset + i] & 0xff;
            int exponent = (u >> 4) & 0x07;
            int mantissa = u & 0x0f;
            int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
            put(dst, i, (u & 0x80) != 0 ? -sample : sample);
        }
    }

    private static void put(byte[] dst, int index, int sample) {
        dst[2 * index] = (byte) sample;
        dst[2 * index + 1] = (byte) (sample >> 8);
    }
}
