/*
 * Stand-in for the game's native engine (libreVC.so), which can't be had here. It binds every
 * native method of ReVCActivity and RevcHudNative and writes one line per call, with its
 * arguments, to gamelog.txt in the game dir handed in by nativeSetGameFiles (an earlier non-empty
 * gamelog.txt becomes gamelog.prev.txt first). It renders nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TOUCH_LAYOUT_VERSION 2
#define TEXTURE_QUALITY_ID 95

static char game_dir[4096];
static jclass hud_class;
static int texture_quality = 1;

static void log_call(const char *format, ...) {
    char path[4200];
    FILE *f;
    va_list args;
    if (!game_dir[0]) return;
    snprintf(path, sizeof path, "%s/gamelog.txt", game_dir);
    if (!(f = fopen(path, "a"))) return;
    va_start(args, format);
    vfprintf(f, format, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

/* Runs body with c holding the UTF-8 chars of s (or "null"). */
#define WITH_CHARS(env, s, c, body) do { \
        const char *c = (s) ? (*env)->GetStringUTFChars(env, s, NULL) : "null"; \
        body; \
        if (s) (*env)->ReleaseStringUTFChars(env, s, c); \
    } while (0)

JNIEXPORT void JNICALL Java_com_valdator_mobile_ReVCActivity_nativeSetGameFiles(JNIEnv *env, jclass cls, jstring path) {
    char log[4200], prev[4200];
    struct stat st;
    WITH_CHARS(env, path, p, snprintf(game_dir, sizeof game_dir, "%s", p));
    snprintf(log, sizeof log, "%s/gamelog.txt", game_dir);
    snprintf(prev, sizeof prev, "%s/gamelog.prev.txt", game_dir);
    if (stat(log, &st) == 0 && st.st_size > 0) rename(log, prev);
    log_call("nativeSetGameFiles %s", game_dir);
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_ReVCActivity_nativeSetThermalStatus(JNIEnv *env, jclass cls, jint status) {
    log_call("nativeSetThermalStatus %d", status);
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_ReVCActivity_nativeTrimMemory(JNIEnv *env, jclass cls, jint level) {
    log_call("nativeTrimMemory %d", level);
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeAttach(JNIEnv *env, jclass cls, jclass hud) {
    if (hud_class) (*env)->DeleteGlobalRef(env, hud_class);
    hud_class = (*env)->NewGlobalRef(env, hud);
    log_call("nativeAttach");
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeDetach(JNIEnv *env, jclass cls) {
    log_call("nativeDetach");
}

/* Answers {"type": <type>, "args": <json>}. */
JNIEXPORT jstring JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeInvoke(JNIEnv *env, jclass cls, jstring type, jstring json) {
    jstring answer = NULL;
    WITH_CHARS(env, type, t, WITH_CHARS(env, json, j, {
        size_t n = strlen(t) + strlen(j) + 32;
        char *out = malloc(n);
        log_call("nativeInvoke %s %s", t, j);
        snprintf(out, n, "{\"type\": \"%s\", \"args\": %s}", t, j);
        answer = (*env)->NewStringUTF(env, out);
        free(out);
    }));
    return answer;
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeQueueSetting(JNIEnv *env, jclass cls, jint id, jint value) {
    if (id == TEXTURE_QUALITY_ID) texture_quality = value;
    log_call("nativeQueueSetting %d %d", id, value);
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeQueueSettingByKey(JNIEnv *env, jclass cls, jstring key, jint value) {
    WITH_CHARS(env, key, k, {
        if (strcmp(k, "texture_quality") == 0) texture_quality = value;
        log_call("nativeQueueSettingByKey %s %d", k, value);
    });
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeQueuePauseAction(JNIEnv *env, jclass cls, jint action) {
    log_call("nativeQueuePauseAction %d", action);
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativePersistSettings(JNIEnv *env, jclass cls) {
    log_call("nativePersistSettings");
}

/* Takes the snapshot at once: a blank width*height*4 image goes back through onSnapshot. */
JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeQueueSnapshot(JNIEnv *env, jclass cls,
        jint key, jint type, jint model, jint colour1, jint colour2, jfloat rotX, jfloat rotY, jfloat rotZ,
        jfloat zoom, jint width, jint height, jboolean cropped) {
    jsize size = width > 0 && height > 0 ? width * height * 4 : 0;
    jbyteArray pixels;
    jmethodID on_snapshot;
    log_call("nativeQueueSnapshot %d %d %d %d %d %g %g %g %g %d %d %d",
             key, type, model, colour1, colour2, rotX, rotY, rotZ, zoom, width, height, cropped);
    if (!hud_class) return;
    on_snapshot = (*env)->GetStaticMethodID(env, hud_class, "onSnapshot", "(III[B)V");
    if (!on_snapshot) return;
    pixels = (*env)->NewByteArray(env, size);
    (*env)->CallStaticVoidMethod(env, hud_class, on_snapshot, key, width, height, pixels);
    (*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeSetInputMode(JNIEnv *env, jclass cls, jboolean modal) {
    log_call("nativeSetInputMode %d", modal);
}

JNIEXPORT jint JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeTouchLayoutVersion(JNIEnv *env, jclass cls) {
    log_call("nativeTouchLayoutVersion");
    return TOUCH_LAYOUT_VERSION;
}

JNIEXPORT jint JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeGetTextureQuality(JNIEnv *env, jclass cls) {
    log_call("nativeGetTextureQuality");
    return texture_quality;
}

JNIEXPORT void JNICALL Java_com_valdator_mobile_hud_RevcHudNative_nativeSetAppForeground(JNIEnv *env, jclass cls, jboolean foreground) {
    log_call("nativeSetAppForeground %d", foreground);
}
