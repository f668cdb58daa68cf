package eu.dranovo.hackendebug.adb;

/**
 * Implemented by the host activity: the target the user selected, or null when none is.
 */
public interface AdbDeviceHolder {
    AndroidDevice getDevice();
}
