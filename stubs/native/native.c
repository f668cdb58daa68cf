/*
 * Stand-in for the app's own native library: the JNI side of eu.dranovo.hackendebug.Native.
 * Native.init() prepared the native adb code; that work is done by dadb in Java here (README),
 * so there is nothing left to set up. Built by scripts/android_build.py.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_eu_dranovo_hackendebug_Native_init(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
}
