/*
 * Java entry points to a native AAC encoder loaded once at class initialization. A failed load is
 * only logged, leaving the native methods unlinked. Callers run init, then encode with raw PCM
 * bytes, then uninit, and the AAC output goes to the given path.
 */
package it.csp.recmp4;

import android.util.Log;

public class AACEncoder {
    static {
        try {
            System.loadLibrary("aac-encoder");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("AACEncoder", "loadLibrary(aac-encoder), " + ule.getMessage());
        }
    }

    public native void init(int bitRate, int channel, int sampleRate, int bitsPerSample, String aacPath);

    public native void encode(byte[] buffer);

    public native void uninit();
}
