package eu.dranovo.hackendebug.adb;

import android.content.Context;

/**
 * A command the app offers ready-made (see BuiltinCommandsHolder): its shown name and the work it
 * does on a target device.
 */
public interface AdbCommand {

    String getName(Context context);

    /**
     * Runs the command on the device and reports its output to resultListener; returns when the
     * command has ended.
     */
    void exec(AdbClient.AdbResultListener resultListener, AdbClient adbClient, AndroidDevice androidDevice, Context context);

    String exec(AdbClient adbClient, AndroidDevice androidDevice);
}
