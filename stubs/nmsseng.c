/*
 * Stand-in for libnmsseng, the native security engine behind nmss.app.NmssMid. At init it keeps
 * the NmssMid object and devid, asks the Java side for the package lists (SetApkInfoCallBack,
 * SetProcessInfoCallBack) and, when a non-system package on its short list of flagged names was
 * reported, calls DetectCallBack with a message naming it. A cert value is a 64-bit FNV-1a digest
 * of devid and the data, in hex. It logs through android.util.Log under the tag "nmsseng".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define DETECT_CODE 1001

static const char *flagged[] = {"com.example.gamehacker", "com.example.speedhack", "com.example.memoryeditor"};

static jobject nmss_obj = NULL;
static char devid[256] = "";
static char detected[256] = "";

static void engine_log(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "nmsseng"), (*env)->NewStringUTF(env, msg));
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars = from ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
    snprintf(to, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, from, chars);
}

static unsigned long long fnv1a(unsigned long long hash, const char *s) {
    for (; *s; s++) hash = (hash ^ (unsigned char) *s) * 1099511628211ULL;
    return hash;
}

static void call_back(JNIEnv *env, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, nmss_obj);
    (*env)->CallVoidMethod(env, nmss_obj, (*env)->GetMethodID(env, cls, name, "()V"));
}

JNIEXPORT void JNICALL Java_nmss_app_NmssMid_nmssNativeInit(JNIEnv *env, jobject self, jobject activity,
                                                            jobject obj, jstring id) {
    if (nmss_obj) (*env)->DeleteGlobalRef(env, nmss_obj);
    nmss_obj = (*env)->NewGlobalRef(env, obj);
    copy_string(env, id, devid, sizeof devid);
    detected[0] = '\0';
    engine_log(env, "init");
    call_back(env, "SetApkInfoCallBack");
    if ((*env)->ExceptionCheck(env)) return;
    call_back(env, "SetProcessInfoCallBack");
    if ((*env)->ExceptionCheck(env) || !detected[0]) return;

    char msg[320];
    snprintf(msg, sizeof msg, "Unauthorized program detected: %s", detected);
    jclass cls = (*env)->GetObjectClass(env, nmss_obj);
    jmethodID detect = (*env)->GetMethodID(env, cls, "DetectCallBack", "(ILjava/lang/String;Z)V");
    (*env)->CallVoidMethod(env, nmss_obj, detect, DETECT_CODE, (*env)->NewStringUTF(env, msg), JNI_FALSE);
}

JNIEXPORT void JNICALL Java_nmss_app_NmssMid_nmssNativeSetPkgInfo(JNIEnv *env, jobject self, jstring apkName,
                                                                  jstring apkPath, jstring dataPath,
                                                                  jboolean nonSyspkg, jint setSource) {
    char name[256];
    copy_string(env, apkName, name, sizeof name);
    for (size_t i = 0; nonSyspkg && !detected[0] && i < sizeof flagged / sizeof *flagged; i++)
        if (strcmp(name, flagged[i]) == 0) snprintf(detected, sizeof detected, "%s", name);
}

JNIEXPORT jstring JNICALL Java_nmss_app_NmssMid_nmssNativeGetCertValue(JNIEnv *env, jobject self, jobject activity,
                                                                       jstring data) {
    const char *chars = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
    char value[17];
    snprintf(value, sizeof value, "%016llx", fnv1a(fnv1a(fnv1a(14695981039346656037ULL, devid), "|"), chars ? chars : ""));
    if (chars) (*env)->ReleaseStringUTFChars(env, data, chars);
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT void JNICALL Java_nmss_app_NmssMid_nmssNativeSendLogApkIntgError(JNIEnv *env, jobject self) {
    char msg[320];
    snprintf(msg, sizeof msg, "apk integrity error log sent for %s", devid);
    engine_log(env, msg);
}

JNIEXPORT void JNICALL Java_nmss_app_NmssMid_nmssNativeResume(JNIEnv *env, jobject self) {
    engine_log(env, "resume");
}

JNIEXPORT void JNICALL Java_nmss_app_NmssMid_nmssNativePause(JNIEnv *env, jobject self) {
    engine_log(env, "pause");
}
