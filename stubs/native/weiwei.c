/*
 * Stand-in for libweiwei, the WeiWei tunnel library: JNI glue that hands each WeiWeiTunnelWrap
 * native to the Java stand-in standin.lan.WeiWei (stubs/sdk/standin/lan/WeiWei.java).
 */
#include <jni.h>

/* The stand-in's static method, or NULL with a Java exception pending. */
static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "standin/lan/WeiWei");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

JNIEXPORT void JNICALL Java_com_norbero_cloudsdk_WeiWeiTunnelWrap_nativeInit(JNIEnv *env, jobject self)
{
    jclass cls;
    jmethodID m = method(env, &cls, "init", "(Lcom/norbero/cloudsdk/WeiWeiTunnelWrap;)V");
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m, self);
}

JNIEXPORT jint JNICALL Java_com_norbero_cloudsdk_WeiWeiTunnelWrap_nativePortMap(JNIEnv *env, jobject self,
        jstring deviceID, jint fakePort, jint mapPort)
{
    jclass cls;
    jmethodID m = method(env, &cls, "portMap", "(Ljava/lang/String;II)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, deviceID, fakePort, mapPort) : -1;
}

JNIEXPORT void JNICALL Java_com_norbero_cloudsdk_WeiWeiTunnelWrap_nativeStopPortMap(JNIEnv *env, jobject self,
        jint port)
{
    jclass cls;
    jmethodID m = method(env, &cls, "stopPortMap", "(I)V");
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m, port);
}

JNIEXPORT jstring JNICALL Java_com_norbero_cloudsdk_WeiWeiTunnelWrap_nativeSearch(JNIEnv *env, jclass wrap)
{
    jclass cls;
    jmethodID m = method(env, &cls, "search", "()Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_norbero_cloudsdk_WeiWeiTunnelWrap_nativePortStatus(JNIEnv *env, jobject self,
        jint port)
{
    jclass cls;
    jmethodID m = method(env, &cls, "portStatus", "(I)Lcom/norbero/cloudsdk/WeiWeiTunnelWrap$PortStatus;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, port) : NULL;
}
