/*
 * Stand-in for the two prebuilt native libraries the app loads before its own (the C++ runtime
 * and the adb library). They cannot be had here; the adb work is done in Java by dadb
 * (README). Built by scripts/android_build.py so that System.loadLibrary finds them.
 */
int standin_runtime_loaded(void) { return 1; }
