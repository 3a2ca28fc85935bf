/*
 * Stand-in for the device's native library libpowerkeeper_jni.so (kernel, event log and HAL access).
 * It holds the native methods that the Java code declares and keeps what it is told, so that later
 * reads see it; it reads no device.
 */
#include <jni.h>
