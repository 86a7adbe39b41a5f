/*
 * Stand-in for libiotcjni, the Norbero IoTC library: JNI glue that hands each IotcWrap native to
 * the Java stand-in standin.lan.Iotc (stubs/sdk/standin/lan/Iotc.java).
 */
#include <jni.h>

/* The stand-in's static method, or NULL with a Java exception pending. */
static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "standin/lan/Iotc");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_norbero_cloudsdk_IotcWrap_nativeInit(JNIEnv *env, jobject self)
{
    jclass cls;
    jmethodID m = method(env, &cls, "init", "()Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norbero_cloudsdk_IotcWrap_nativeDiscovery(JNIEnv *env, jobject self,
        jobject listener)
{
    jclass cls;
    jmethodID m = method(env, &cls, "discovery", "(Lcom/norbero/cloudsdk/IotcWrap$DiscoveryListener;)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, listener) : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_norbero_cloudsdk_IotcWrap_nativeConnect(JNIEnv *env, jobject self,
        jstring uid, jstring ip, jstring username, jstring password, jobject callback, jobject provider)
{
    jclass cls;
    jmethodID m = method(env, &cls, "connect", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Lcom/norbero/cloudsdk/IotcWrap$IotcWrapListener;"
            "Lcom/norbero/cloudsdk/IotcWrap$WebRequestsProvider;)Ljava/nio/ByteBuffer;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, uid, ip, username, password, callback, provider) : NULL;
}

JNIEXPORT void JNICALL Java_com_norbero_cloudsdk_IotcWrap_nativeDisconnect(JNIEnv *env, jobject self, jobject ctx)
{
    jclass cls;
    jmethodID m = method(env, &cls, "disconnect", "(Ljava/nio/ByteBuffer;)V");
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m, ctx);
}

/* Only TCP is mapped, so the protocol is not passed on. */
JNIEXPORT jboolean JNICALL Java_com_norbero_cloudsdk_IotcWrap_nativePortMap(JNIEnv *env, jobject self,
        jobject ctx, jint localPort, jint remotePort, jobject protocol)
{
    jclass cls;
    jmethodID m = method(env, &cls, "portMap", "(Ljava/nio/ByteBuffer;II)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, ctx, localPort, remotePort) : JNI_FALSE;
}
