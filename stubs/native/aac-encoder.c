/*
 * Stand-in for the native library "aac-encoder" behind it.csp.recmp4.AACEncoder.
 * Encodes 16-bit little-endian PCM with libavcodec's AAC encoder into an ADTS file.
 */
#include <jni.h>
#include <stdio.h>
#include <libavcodec/avcodec.h>

/* One encoder at a time, as MP4Recorder uses it (init, encode, uninit on one thread). */
static AVCodecContext *enc;
static AVFrame *frame;
static AVPacket *pkt;
static FILE *out;
static int fill;
static int64_t pts;

/* Writes every packet the encoder has ready, each behind a 7-byte ADTS header. */
static void drain(void)
{
    const uint8_t *asc = enc->extradata;   /* AudioSpecificConfig */
    int profile = (asc[0] >> 3) - 1;
    int rateIndex = ((asc[0] & 7) << 1) | (asc[1] >> 7);
    int chans = (asc[1] >> 3) & 15;

    while (avcodec_receive_packet(enc, pkt) == 0) {
        int len = pkt->size + 7;
        uint8_t h[7] = {
            0xFF, 0xF1, (uint8_t) ((profile << 6) | (rateIndex << 2) | (chans >> 2)),
            (uint8_t) (((chans & 3) << 6) | (len >> 11)), (uint8_t) (len >> 3),
            (uint8_t) (((len & 7) << 5) | 0x1F), 0xFC
        };
        fwrite(h, 1, 7, out);
        fwrite(pkt->data, 1, pkt->size, out);
        av_packet_unref(pkt);
    }
}

static void sendFrame(void)
{
    frame->nb_samples = fill;
    frame->pts = pts;
    pts += fill;
    fill = 0;
    avcodec_send_frame(enc, frame);
    drain();
}

static void release(void)
{
    avcodec_free_context(&enc);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    if (out)
        fclose(out);
    out = NULL;
}

/* bitsPerSample is 16 from the only caller; the PCM is read as 16-bit. */
JNIEXPORT void JNICALL Java_it_csp_recmp4_AACEncoder_init(JNIEnv *env, jobject thiz, jint bitRate,
        jint channel, jint sampleRate, jint bitsPerSample, jstring aacPath)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    const char *path;

    release();
    av_log_set_level(AV_LOG_FATAL);
    if (!codec || !aacPath)
        return;
    enc = avcodec_alloc_context3(codec);
    frame = av_frame_alloc();
    pkt = av_packet_alloc();
    if (!enc || !frame || !pkt)
        goto fail;
    enc->bit_rate = bitRate;
    enc->sample_rate = sampleRate;
    enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
    av_channel_layout_default(&enc->ch_layout, channel);
    if (avcodec_open2(enc, codec, NULL) < 0 || !enc->extradata || enc->extradata_size < 2)
        goto fail;
    frame->nb_samples = enc->frame_size;
    frame->format = enc->sample_fmt;
    frame->sample_rate = enc->sample_rate;
    if (av_channel_layout_copy(&frame->ch_layout, &enc->ch_layout) < 0 || av_frame_get_buffer(frame, 0) < 0)
        goto fail;
    path = (*env)->GetStringUTFChars(env, aacPath, NULL);
    if (!path)
        goto fail;
    out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, aacPath, path);
    if (!out)
        goto fail;
    fill = 0;
    pts = 0;
    return;
fail:
    release();
}

JNIEXPORT void JNICALL Java_it_csp_recmp4_AACEncoder_encode(JNIEnv *env, jobject thiz, jbyteArray buffer)
{
    int chans, n, i, c;
    jbyte *pcm;

    if (!out || !buffer)
        return;
    chans = enc->ch_layout.nb_channels;
    n = (*env)->GetArrayLength(env, buffer) / (2 * chans);
    pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (!pcm)
        return;
    for (i = 0; i < n; i++) {
        if (fill == 0)
            av_frame_make_writable(frame);
        for (c = 0; c < chans; c++) {
            const uint8_t *s = (const uint8_t *) pcm + 2 * (i * chans + c);
            ((float *) frame->data[c])[fill] = (int16_t) (s[0] | (s[1] << 8)) / 32768.0f;
        }
        if (++fill == enc->frame_size)
            sendFrame();
    }
    (*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_it_csp_recmp4_AACEncoder_uninit(JNIEnv *env, jobject thiz)
{
    if (out) {
        if (fill > 0)
            sendFrame();
        avcodec_send_frame(enc, NULL);
        drain();
    }
    release();
}
