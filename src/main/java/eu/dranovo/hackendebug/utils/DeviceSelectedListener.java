package eu.dranovo.hackendebug.utils;

import eu.dranovo.hackendebug.adb.AndroidDevice;

/**
 * Implemented by the tabs of MainActivity that follow the selected target device.
 */
public interface DeviceSelectedListener {
    void onDeviceSelected(AndroidDevice device);
}
