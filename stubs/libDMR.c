/* Stand-in for libDMR, the game's native engine and renderer: every Natives.Native* method with neutral results, each call written to the trace file named by the system property libdmr.trace. */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <pthread.h>

static FILE *trace_file;
static pthread_mutex_t trace_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "libdmr.trace");
    jstring path = (jstring)(*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        trace_file = fopen(p, "a");
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    return JNI_VERSION_1_6;
}

static void trace(const char *fmt, ...)
{
    if (trace_file == NULL)
        return;
    va_list ap;
    va_start(ap, fmt);
    pthread_mutex_lock(&trace_lock);
    vfprintf(trace_file, fmt, ap);
    fputc('\n', trace_file);
    fflush(trace_file);
    pthread_mutex_unlock(&trace_lock);
    va_end(ap);
}

/* Copies a Java string into buf for the trace; null shows as "(null)". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "(null)";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

#define S(s) str(env, s, (char[256]){0}, 256)

static void trace_str(JNIEnv *env, const char *name, jstring s)
{
    trace("%s %s", name, S(s));
}

#define FN(name) JNICALL Java_com_zalvenix_ray_Natives_##name

JNIEXPORT jboolean FN(NativeTouchEvent)(JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    jint id[5];
    jfloat x[5], y[5];
    (*env)->GetIntArrayRegion(env, ids, 0, 5, id);
    (*env)->GetFloatArrayRegion(env, xs, 0, 5, x);
    (*env)->GetFloatArrayRegion(env, ys, 0, 5, y);
    trace("NativeTouchEvent %d,%d,%d,%d,%d %.1f,%.1f,%.1f,%.1f,%.1f %.1f,%.1f,%.1f,%.1f,%.1f",
          id[0], id[1], id[2], id[3], id[4], x[0], x[1], x[2], x[3], x[4], y[0], y[1], y[2], y[3], y[4]);
    return JNI_FALSE;
}

/* One frame: nothing is drawn, and the frame is handed to Java to swap, as the engine does. */
JNIEXPORT void FN(NativeRun)(JNIEnv *env, jclass cls)
{
    static int frames;
    if (frames++ < 3)
        trace("NativeRun");
    jmethodID swap = (*env)->GetStaticMethodID(env, cls, "GLSwapBuffers", "()V");
    if (swap != NULL)
        (*env)->CallStaticVoidMethod(env, cls, swap);
}

JNIEXPORT void FN(NativeInitialize)(JNIEnv *env, jclass cls, jboolean highResolution, jint language) { trace("NativeInitialize %d %d", highResolution, language); }
JNIEXPORT void FN(NativeEnd)(JNIEnv *env, jclass cls) { trace("NativeEnd"); }
JNIEXPORT void FN(NativeGameCreate)(JNIEnv *env, jclass cls, jobject assets) { trace("NativeGameCreate"); }
JNIEXPORT void FN(NativeSetMixingLevel)(JNIEnv *env, jclass cls, jboolean v) { trace("NativeSetMixingLevel %d", v); }

JNIEXPORT void FN(NativePPAddProduct)(JNIEnv *env, jclass cls, jlong keyid, jstring itemkey, jstring keyname, jfloat count)
{
    trace("NativePPAddProduct %lld %s %s %.1f", (long long)keyid, S(itemkey), S(keyname), count);
}

JNIEXPORT void FN(NativePPTargetQASvr)(JNIEnv *env, jclass cls) { trace("NativePPTargetQASvr"); }
JNIEXPORT void FN(NativePPTargetRealSvr)(JNIEnv *env, jclass cls) { trace("NativePPTargetRealSvr"); }
JNIEXPORT void FN(NativePPPurchaseFail)(JNIEnv *env, jclass cls) { trace("NativePPPurchaseFail"); }
JNIEXPORT void FN(NativeMusicPlayerNotiStopSong)(JNIEnv *env, jclass cls, jstring f) { trace_str(env, "NativeMusicPlayerNotiStopSong", f); }
JNIEXPORT void FN(NativeMusicPlayerNotiPlaySong)(JNIEnv *env, jclass cls, jstring f) { trace_str(env, "NativeMusicPlayerNotiPlaySong", f); }

JNIEXPORT void FN(NativePPsetMemberInfo)(JNIEnv *env, jclass cls, jlong memberNo, jstring nick, jstring csurl, jboolean anonymous, jstring token)
{
    trace("NativePPsetMemberInfo %lld %s %s %d %s", (long long)memberNo, S(nick), S(csurl), anonymous, S(token));
}

JNIEXPORT void FN(NativePPsetMemberAppInfo)(JNIEnv *env, jclass cls, jint exp) { trace("NativePPsetMemberAppInfo %d", exp); }

JNIEXPORT void FN(NativePPLoadStorage)(JNIEnv *env, jclass cls, jstring key, jstring groupkey, jint index)
{
    trace("NativePPLoadStorage %s %s %d", S(key), S(groupkey), index);
}

JNIEXPORT jboolean FN(NativePPdidRegister)(JNIEnv *env, jclass cls, jstring kind, jboolean flag)
{
    trace("NativePPdidRegister %s %d", S(kind), flag);
    return JNI_FALSE;
}

JNIEXPORT void FN(NativePPdidRegisterOfInventory)(JNIEnv *env, jclass cls, jstring pid) { trace_str(env, "NativePPdidRegisterOfInventory", pid); }
JNIEXPORT void FN(NativePPOnChangeMyProfileImage)(JNIEnv *env, jclass cls) { trace("NativePPOnChangeMyProfileImage"); }
JNIEXPORT void FN(NativePPOnChangeMyNick)(JNIEnv *env, jclass cls, jstring nick) { trace_str(env, "NativePPOnChangeMyNick", nick); }
JNIEXPORT void FN(NativePPAccessToken)(JNIEnv *env, jclass cls, jstring token) { trace_str(env, "NativePPAccessToken", token); }
JNIEXPORT void FN(NativePPFailedGetStorageAction)(JNIEnv *env, jclass cls, jstring e) { trace_str(env, "NativePPFailedGetStorageAction", e); }
JNIEXPORT void FN(NativePPSucessStorageAction)(JNIEnv *env, jclass cls, jstring body) { trace_str(env, "NativePPSucessStorageAction", body); }
JNIEXPORT void FN(NativePPFailedPTDownload)(JNIEnv *env, jclass cls, jstring e) { trace_str(env, "NativePPFailedPTDownload", e); }
JNIEXPORT void FN(NativeShowChangeDataPopup)(JNIEnv *env, jclass cls) { trace("NativeShowChangeDataPopup"); }
JNIEXPORT void FN(NativeSetEndIngameOutSavingEnd)(JNIEnv *env, jclass cls) { trace("NativeSetEndIngameOutSavingEnd"); }

JNIEXPORT void FN(NativePPFailedSetStorageAction)(JNIEnv *env, jclass cls, jstring e, jstring key, jint index)
{
    trace("NativePPFailedSetStorageAction %s %s %d", S(e), S(key), index);
}

JNIEXPORT void FN(NativeGetKeylist)(JNIEnv *env, jclass cls) { trace("NativeGetKeylist"); }

JNIEXPORT void FN(NativePPRankingInfos)(JNIEnv *env, jclass cls, jlong memberId, jlong cacheTimestamp, jlong giftPoint, jint count, jobjectArray list)
{
    trace("NativePPRankingInfos %lld %d", (long long)memberId, count);
}

JNIEXPORT jboolean FN(NativePPIsKey)(JNIEnv *env, jclass cls, jstring key)
{
    trace_str(env, "NativePPIsKey", key);
    return JNI_FALSE;
}

JNIEXPORT void FN(NativeSetCallingState)(JNIEnv *env, jclass cls, jboolean start) { trace("NativeSetCallingState %d", start); }

JNIEXPORT jboolean FN(NativeSetPause)(JNIEnv *env, jclass cls, jboolean pause)
{
    trace("NativeSetPause %d", pause);
    return JNI_FALSE;
}

JNIEXPORT void FN(NativePPRegiPrice)(JNIEnv *env, jclass cls, jstring key, jstring name, jfloat price)
{
    trace("NativePPRegiPrice %s %s %.2f", S(key), S(name), price);
}

JNIEXPORT void FN(NativeMemoryInfo)(JNIEnv *env, jclass cls, jdoubleArray value) { trace("NativeMemoryInfo"); }
JNIEXPORT void FN(NativeLoadAll)(JNIEnv *env, jclass cls) { trace("NativeLoadAll"); }
JNIEXPORT void FN(NativeGameViewShow)(JNIEnv *env, jclass cls, jboolean v) { trace("NativeGameViewShow %d", v); }
JNIEXPORT void FN(NativeClearMyData)(JNIEnv *env, jclass cls) { trace("NativeClearMyData"); }
