/*
 * Stand-in: librsnet, the native NVR client behind com.norbero.cloudsdk.RSNetWrap. Thin JNI glue:
 * the context is a direct ByteBuffer holding a global reference to a standin.rsnet.RsNetClient, and
 * each native call goes to the method of that client with the same name (without "native"). The
 * client's own thread calls the RSNetListener back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>

#define LISTENER "Lcom/norbero/cloudsdk/RSNetWrap$RSNetListener;"

static jobject client(JNIEnv *env, jobject ctx)
{
    return *(jobject *) (*env)->GetDirectBufferAddress(env, ctx);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jint call_int(JNIEnv *env, jobject ctx, const char *name, const char *sig, ...)
{
    jobject c = client(env, ctx);
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallIntMethodV(env, c, method(env, c, name, sig), args);
    va_end(args);
    return r;
}

static jobject call_object(JNIEnv *env, jobject ctx, const char *name, const char *sig)
{
    jobject c = client(env, ctx);
    return (*env)->CallObjectMethod(env, c, method(env, c, name, sig));
}

JNIEXPORT jobject JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeConnectionStart(JNIEnv *env, jobject self,
        jstring ip, jint port, jstring user, jstring password, jobject listener)
{
    jclass cls = (*env)->FindClass(env, "standin/rsnet/RsNetClient");
    if (cls == NULL)
        return NULL;
    jmethodID start = (*env)->GetStaticMethodID(env, cls, "start",
            "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;" LISTENER ")Lstandin/rsnet/RsNetClient;");
    jobject c = (*env)->CallStaticObjectMethod(env, cls, start, ip, port, user, password, listener);
    if (c == NULL)
        return NULL;
    jobject *slot = malloc(sizeof(jobject));
    *slot = (*env)->NewGlobalRef(env, c);
    return (*env)->NewDirectByteBuffer(env, slot, sizeof(jobject));
}

JNIEXPORT void JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeConnectionStop(JNIEnv *env, jobject self, jobject ctx)
{
    jobject *slot = (*env)->GetDirectBufferAddress(env, ctx);
    (*env)->CallVoidMethod(env, *slot, method(env, *slot, "stop", "()V"));
    (*env)->DeleteGlobalRef(env, *slot);
    free(slot);
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeGetConnectionStatus(JNIEnv *env, jobject self, jobject ctx)
{
    return call_int(env, ctx, "connectionStatus", "()I");
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeGetDeviceChannels(JNIEnv *env, jobject self, jobject ctx)
{
    return call_int(env, ctx, "deviceChannels", "()I");
}

JNIEXPORT jstring JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeGetDeviceVersion(JNIEnv *env, jobject self, jobject ctx)
{
    return call_object(env, ctx, "deviceVersion", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeGetDeviceName(JNIEnv *env, jobject self, jobject ctx)
{
    return call_object(env, ctx, "deviceName", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeGetProductName(JNIEnv *env, jobject self, jobject ctx)
{
    return call_object(env, ctx, "productName", "()Ljava/lang/String;");
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeLivePlay(JNIEnv *env, jobject self, jobject ctx,
        jint channel, jint stream, jboolean audio)
{
    return call_int(env, ctx, "livePlay", "(IIZ)I", channel, stream, audio);
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeLiveStop(JNIEnv *env, jobject self, jobject ctx, jint channel)
{
    return call_int(env, ctx, "liveStop", "(I)I", channel);
}

JNIEXPORT jobject JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeQueryRecByMonth(JNIEnv *env, jobject self, jobject ctx,
        jint mask, jboolean cont, jboolean alarms, jint year, jint month)
{
    jobject c = client(env, ctx);
    (*env)->CallVoidMethod(env, c, method(env, c, "queryRecByMonth", "(IZZII)V"), mask, cont, alarms, year, month);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeQueryRecByDay(JNIEnv *env, jobject self, jobject ctx,
        jint channel, jboolean cont, jboolean alarms, jint year, jint month, jint day)
{
    jobject c = client(env, ctx);
    (*env)->CallVoidMethod(env, c, method(env, c, "queryRecByDay", "(IZZIII)V"), channel, cont, alarms, year, month, day);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeRecPlay(JNIEnv *env, jobject self, jobject ctx,
        jint channel, jint type, jint year, jint month, jint day, jint hour, jint minute, jint second)
{
    return call_int(env, ctx, "recPlay", "(IIIIIIII)I", channel, type, year, month, day, hour, minute, second);
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeRecStop(JNIEnv *env, jobject self, jobject ctx, jint channel)
{
    return call_int(env, ctx, "recStop", "(I)I", channel);
}

JNIEXPORT void JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativeRecMove(JNIEnv *env, jobject self, jobject ctx,
        jint channel, jint year, jint month, jint day, jint hour, jint minute, jint second)
{
    jobject c = client(env, ctx);
    (*env)->CallVoidMethod(env, c, method(env, c, "recMove", "(IIIIIII)V"), channel, year, month, day, hour, minute, second);
}

JNIEXPORT jboolean JNICALL Java_com_norbero_cloudsdk_RSNetWrap_nativePtz(JNIEnv *env, jobject self, jobject ctx,
        jint channel, jint direction, jint value)
{
    jobject c = client(env, ctx);
    return (*env)->CallBooleanMethod(env, c, method(env, c, "ptz", "(III)Z"), channel, direction, value);
}
