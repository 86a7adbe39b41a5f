/*
 * Stand-in for the native video decoder library "ff" behind com.norbero.cloudsdk.FFWrap.
 * Decodes H.264 (Annex-B access units pulled through FFWrap.fetchFrameCB) with libavcodec and
 * writes the picture, scaled by libswscale, into the Java Bitmap through Bitmap.setPixels.
 */
#include <jni.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

typedef struct {
    AVCodecContext *dec;
    AVPacket *pkt;
    AVFrame *tmp;
    AVFrame *pic;           /* last decoded picture */
    int pending;            /* pic decoded while probing, not yet returned by decodeFrame */
    int width, height;
    struct SwsContext *sws;
    jobject wrap;           /* the FFWrap instance, global ref */
    jobject bitmap;         /* target bitmap, global ref */
    jintArray pixels;       /* global ref, bw * bh ARGB ints */
    int npixels;
    jmethodID fetch, getWidth, getHeight, setPixels;
} Ctx;

static Ctx *ctxOf(JNIEnv *env, jobject buf)
{
    return buf ? (Ctx *) (*env)->GetDirectBufferAddress(env, buf) : NULL;
}

static int setBitmap(JNIEnv *env, Ctx *c, jobject bmp)
{
    jclass cls;
    if (!bmp)
        return -1;
    cls = (*env)->GetObjectClass(env, bmp);
    c->getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    c->getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    c->setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!c->getWidth || !c->getHeight || !c->setPixels)
        return -1;
    if (c->bitmap)
        (*env)->DeleteGlobalRef(env, c->bitmap);
    c->bitmap = (*env)->NewGlobalRef(env, bmp);
    return 0;
}

/* Pulls one access unit and decodes it: 2 = picture, 0 = none, -1 = no frame (timeout/closed). */
static int pullAndDecode(JNIEnv *env, Ctx *c)
{
    jintArray lenPtr = (*env)->NewIntArray(env, 1);
    jbyteArray data;
    jint len = 0;
    int got = 0;

    if (!lenPtr)
        return -1;
    data = (jbyteArray) (*env)->CallObjectMethod(env, c->wrap, c->fetch, lenPtr);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    (*env)->GetIntArrayRegion(env, lenPtr, 0, 1, &len);
    (*env)->DeleteLocalRef(env, lenPtr);
    if (!data)
        return -1;
    if (len > (*env)->GetArrayLength(env, data))
        len = (*env)->GetArrayLength(env, data);
    if (len > 0 && av_new_packet(c->pkt, len) == 0) {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) c->pkt->data);
        if (avcodec_send_packet(c->dec, c->pkt) == 0) {
            while (avcodec_receive_frame(c->dec, c->tmp) == 0) {
                av_frame_unref(c->pic);
                av_frame_move_ref(c->pic, c->tmp);
                c->width = c->pic->width;
                c->height = c->pic->height;
                got = 1;
            }
        }
        av_packet_unref(c->pkt);
    }
    (*env)->DeleteLocalRef(env, data);
    return got ? 2 : 0;
}

JNIEXPORT jobject JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeInit(JNIEnv *env, jobject thiz)
{
    Ctx *c = calloc(1, sizeof(Ctx));
    /* Slices of a stream joined between key frames fail to decode by design; keep quiet. */
    av_log_set_level(AV_LOG_FATAL);
    return c ? (*env)->NewDirectByteBuffer(env, c, sizeof(Ctx)) : NULL;
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeOpenCustomIO(JNIEnv *env, jobject thiz,
        jobject buf, jobject bmp)
{
    Ctx *c = ctxOf(env, buf);
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    jclass cls;
    int ret;

    if (!c || !codec || c->dec || setBitmap(env, c, bmp) != 0)
        return -1;
    cls = (*env)->GetObjectClass(env, thiz);
    c->fetch = (*env)->GetMethodID(env, cls, "fetchFrameCB", "([I)[B");
    (*env)->DeleteLocalRef(env, cls);
    if (!c->fetch)
        return -1;
    c->wrap = (*env)->NewGlobalRef(env, thiz);
    c->dec = avcodec_alloc_context3(codec);
    c->pkt = av_packet_alloc();
    c->tmp = av_frame_alloc();
    c->pic = av_frame_alloc();
    if (!c->dec || !c->pkt || !c->tmp || !c->pic || avcodec_open2(c->dec, codec, NULL) < 0)
        return -1;
    /* Probe: pull frames until the first picture gives the stream size. */
    while ((ret = pullAndDecode(env, c)) == 0)
        ;
    if (ret != 2)
        return -1;
    c->pending = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeResizeBitmap(JNIEnv *env, jobject thiz,
        jobject buf, jobject bmp)
{
    Ctx *c = ctxOf(env, buf);
    return c ? setBitmap(env, c, bmp) : -1;
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeDecodeFrame(JNIEnv *env, jobject thiz, jobject buf)
{
    Ctx *c = ctxOf(env, buf);
    if (!c || !c->dec)
        return -1;
    if (c->pending) {
        c->pending = 0;
        return 2;
    }
    return pullAndDecode(env, c);
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeUpdateBitmap(JNIEnv *env, jobject thiz, jobject buf)
{
    Ctx *c = ctxOf(env, buf);
    int bw, bh;
    uint8_t *dst[4] = { NULL };
    int dstStride[4] = { 0 };
    jint *px;

    if (!c || !c->bitmap || !c->pic || !c->pic->data[0])
        return -5;
    bw = (*env)->CallIntMethod(env, c->bitmap, c->getWidth);
    bh = (*env)->CallIntMethod(env, c->bitmap, c->getHeight);
    if ((*env)->ExceptionCheck(env) || bw <= 0 || bh <= 0)
        goto fail;
    if (c->npixels != bw * bh) {
        jintArray a = (*env)->NewIntArray(env, bw * bh);
        if (!a)
            goto fail;
        if (c->pixels)
            (*env)->DeleteGlobalRef(env, c->pixels);
        c->pixels = (*env)->NewGlobalRef(env, a);
        (*env)->DeleteLocalRef(env, a);
        c->npixels = bw * bh;
    }
    /* AV_PIX_FMT_RGB32 is 0xAARRGGBB in a native-endian int, as Bitmap.setPixels takes it. */
    c->sws = sws_getCachedContext(c->sws, c->pic->width, c->pic->height, c->pic->format,
            bw, bh, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
    if (!c->sws)
        return -5;
    px = (*env)->GetPrimitiveArrayCritical(env, c->pixels, NULL);
    if (!px)
        goto fail;
    dst[0] = (uint8_t *) px;
    dstStride[0] = bw * 4;
    sws_scale(c->sws, (const uint8_t * const *) c->pic->data, c->pic->linesize, 0, c->pic->height,
            dst, dstStride);
    (*env)->ReleasePrimitiveArrayCritical(env, c->pixels, px, 0);
    (*env)->CallVoidMethod(env, c->bitmap, c->setPixels, c->pixels, 0, bw, 0, 0, bw, bh);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    return 0;
fail:
    (*env)->ExceptionClear(env);
    return -5;
}

JNIEXPORT void JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeClose(JNIEnv *env, jobject thiz, jobject buf)
{
    Ctx *c = ctxOf(env, buf);
    if (!c)
        return;
    avcodec_free_context(&c->dec);
    av_packet_free(&c->pkt);
    av_frame_free(&c->tmp);
    av_frame_free(&c->pic);
    sws_freeContext(c->sws);
    if (c->wrap)
        (*env)->DeleteGlobalRef(env, c->wrap);
    if (c->bitmap)
        (*env)->DeleteGlobalRef(env, c->bitmap);
    if (c->pixels)
        (*env)->DeleteGlobalRef(env, c->pixels);
    free(c);
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeGetWidth(JNIEnv *env, jobject thiz, jobject buf)
{
    Ctx *c = ctxOf(env, buf);
    return c ? c->width : 0;
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_FFWrap_nativeGetHeight(JNIEnv *env, jobject thiz, jobject buf)
{
    Ctx *c = ctxOf(env, buf);
    return c ? c->height : 0;
}
