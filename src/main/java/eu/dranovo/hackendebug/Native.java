package eu.dranovo.hackendebug;

/**
 * The app's JNI entry points, bound from the app's native library once it is loaded
 * (System.loadLibrary); calling one before that throws UnsatisfiedLinkError.
 */
public class Native {

    /** Sets up the native side once per process. */
    public static native void init();
}
