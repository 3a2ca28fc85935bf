/*
 * Stand-in for the device's native library libpowerkeeper_jni.so (kernel, event log and HAL access).
 * It holds the native methods that the Java code declares and keeps what it is told, so that later
 * reads see it; it reads no device. The power state machine's natives are in statemachine.c.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- event.EventLogManager: the reader of the kernel's event log ----
 * nativeInit keeps the manager and hands back a handle; nativeStart marks the reader started.
 * There is no event log on this machine, so no record ever reaches EventLogManager.sendEventLog. */
struct event_log_reader {
    jobject manager; /* global reference to the EventLogManager */
    int started;
};

JNIEXPORT jlong JNICALL Java_com_miui_powerkeeper_event_EventLogManager_nativeInit(
        JNIEnv *env, jclass clazz, jobject manager) {
    struct event_log_reader *reader = calloc(1, sizeof(*reader));
    if (reader == NULL) return 0;
    reader->manager = manager != NULL ? (*env)->NewGlobalRef(env, manager) : NULL;
    return (jlong) (intptr_t) reader;
}

JNIEXPORT void JNICALL Java_com_miui_powerkeeper_event_EventLogManager_nativeStart(
        JNIEnv *env, jclass clazz, jlong ptr) {
    struct event_log_reader *reader = (struct event_log_reader *) (intptr_t) ptr;
    if (reader != NULL) reader->started = 1;
}

JNIEXPORT void JNICALL Java_com_miui_powerkeeper_event_EventLogManager_nativeFinalize(
        JNIEnv *env, jclass clazz, jobject manager, jlong ptr) {
    struct event_log_reader *reader = (struct event_log_reader *) (intptr_t) ptr;
    if (reader == NULL) return;
    if (reader->manager != NULL) (*env)->DeleteGlobalRef(env, reader->manager);
    free(reader);
}

/* ---- perfengine: the device tables built into the library ----
 * The tables name platforms, default configs and packages per device; none is built in here, so
 * every device is unknown: empty answers and no power-mode device. */
JNIEXPORT jstring JNICALL Java_com_miui_powerkeeper_perfengine_PeGameController_nativeParseDevice(
        JNIEnv *env, jclass clazz, jstring device) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_miui_powerkeeper_perfengine_PeGameController_nativeIsPowerModeDevice(
        JNIEnv *env, jclass clazz, jstring device) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_miui_powerkeeper_perfengine_PeGameController_nativeGetAt(
        JNIEnv *env, jclass clazz, jstring pkg) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_miui_powerkeeper_perfengine_PeGameController_nativeGetDefaultConfig(
        JNIEnv *env, jclass clazz, jstring configType) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_miui_powerkeeper_perfengine_MtkBoost_nativeGetCMD(
        JNIEnv *env, jclass clazz, jstring deviceName) {
    return (*env)->NewStringUTF(env, "");
}

/* ---- thermalconfig.ThermalConfigCrypt: the thermal config file passed from source to destination ----
 * The file is handed on unchanged (no cipher runs here). 1 when it was handed on, 0 when a file
 * can't be opened or written (the convention of ThermalConfigActivity, its caller). */
JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_thermalconfig_ThermalConfigCrypt_en_1de_1crypt(
        JNIEnv *env, jclass clazz, jstring source, jstring destination, jint mode) {
    if (source == NULL || destination == NULL) return 0;
    const char *src = (*env)->GetStringUTFChars(env, source, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, destination, NULL);
    int ret = 0;
    FILE *in = NULL, *out = NULL;
    if (src == NULL || dst == NULL) goto done;
    in = fopen(src, "rb");
    if (in == NULL) goto done;
    out = fopen(dst, "wb");
    if (out == NULL) goto done;
    char buf[4096];
    size_t n;
    ret = 1;
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            ret = 0;
            break;
        }
    }
    if (ferror(in)) ret = 0;
done:
    if (in != NULL) fclose(in);
    if (out != NULL && fclose(out) != 0) ret = 0;
    if (src != NULL) (*env)->ReleaseStringUTFChars(env, source, src);
    if (dst != NULL) (*env)->ReleaseStringUTFChars(env, destination, dst);
    return ret;
}

/* ---- controller.FrozenAppController: the kernel's process freezer ----
 * Keeps which uids are frozen and with how many pids; thawing forgets the uid. 0 on success. */
#define FROZEN_MAX 1024
static struct {
    jint uid;
    jint pid_count;
} frozen_uids[FROZEN_MAX];
static int frozen_count;

JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_controller_FrozenAppController_nativeProcessControlfrozen(
        JNIEnv *env, jclass clazz, jint uid, jintArray pids) {
    jint count = pids != NULL ? (*env)->GetArrayLength(env, pids) : 0;
    for (int i = 0; i < frozen_count; i++) {
        if (frozen_uids[i].uid == uid) {
            frozen_uids[i].pid_count = count;
            return 0;
        }
    }
    if (frozen_count >= FROZEN_MAX) return -1;
    frozen_uids[frozen_count].uid = uid;
    frozen_uids[frozen_count].pid_count = count;
    frozen_count++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_controller_FrozenAppController_nativeProcessControlthawed(
        JNIEnv *env, jclass clazz, jint uid) {
    for (int i = 0; i < frozen_count; i++) {
        if (frozen_uids[i].uid == uid) {
            frozen_uids[i] = frozen_uids[--frozen_count];
            return 0;
        }
    }
    return 0;
}
