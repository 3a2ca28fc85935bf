/*
 * Stand-in for the millet part of the device's libpowerkeeper_jni.so: the kernel's binder-state
 * query and per-uid packet report switch used by controller.FrozenAppController. It keeps what it
 * is told (the uids queried, the report switch per uid); the kernel's answers come back through the
 * greezer callback, which has no source on this machine, so nothing answers a query.
 */
#include <jni.h>

#define PERF_UID_MAX 1024
static struct {
    jint uid;
    jint value;
} report_uids[PERF_UID_MAX];
static int report_count;
static jint queried_uids[PERF_UID_MAX];
static int queried_count;

/* nativeQuery(uid): asks the kernel for the uid's binder state; 0 when the query was taken. */
JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_controller_FrozenAppController_nativeQuery(
        JNIEnv *env, jclass clazz, jint uid) {
    if (queried_count >= PERF_UID_MAX) queried_count = 0;
    queried_uids[queried_count++] = uid;
    return 0;
}

/* nativeSet(uid, value): switches the uid's packet report on (1) or off (0). */
JNIEXPORT jint JNICALL Java_com_miui_powerkeeper_controller_FrozenAppController_nativeSet(
        JNIEnv *env, jclass clazz, jint uid, jint value) {
    for (int i = 0; i < report_count; i++) {
        if (report_uids[i].uid == uid) {
            report_uids[i].value = value;
            return 0;
        }
    }
    if (report_count >= PERF_UID_MAX) return -1;
    report_uids[report_count].uid = uid;
    report_uids[report_count].value = value;
    report_count++;
    return 0;
}
