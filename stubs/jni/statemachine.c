/*
 * Stand-in for the power state machine part of libpowerkeeper_jni.so (the device's power modes).
 * It keeps the profile path, the mode entered and the events triggered; the time in each mode is
 * what it was told, and it measures no current.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define SM_MAX_MODES 256

static long long sm_entered_ms[SM_MAX_MODES]; /* accumulated ms per mode */
static int sm_seen[SM_MAX_MODES];
static int sm_current = -1;
static long long sm_since_ms;
static char sm_config[512];
static char sm_last_event[128];

static long long sm_now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void sm_copy(JNIEnv *env, jstring s, char *out, size_t len) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    strncpy(out, c, len - 1);
    out[len - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_statemachine_PowerStateMachine_nativeEnterModeById(
        JNIEnv *env, jclass clazz, jint id) {
    if (id < 0 || id >= SM_MAX_MODES) return -1;
    long long now = sm_now_ms();
    if (sm_current >= 0) sm_entered_ms[sm_current] += now - sm_since_ms;
    sm_current = id;
    sm_since_ms = now;
    sm_seen[id] = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_statemachine_PowerStateMachine_nativeUpdateConfig(
        JNIEnv *env, jclass clazz, jstring path) {
    sm_copy(env, path, sm_config, sizeof(sm_config));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_statemachine_PowerStateMachine_nativeTiggerEventByName(
        JNIEnv *env, jclass clazz, jstring name) {
    sm_copy(env, name, sm_last_event, sizeof(sm_last_event));
    return 0;
}

/* seconds spent in the mode so far, -1 when it was never entered */
JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_statemachine_PowerStateMachine_nativeGetTimeInState(
        JNIEnv *env, jclass clazz, jint id) {
    if (id < 0 || id >= SM_MAX_MODES || !sm_seen[id]) return -1;
    long long ms = sm_entered_ms[id];
    if (id == sm_current) ms += sm_now_ms() - sm_since_ms;
    return (jint) (ms / 1000);
}

/* no current is measured here */
JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_statemachine_PowerStateMachine_nativeGetAverageCurrent(
        JNIEnv *env, jclass clazz, jint id) {
    return 0;
}
