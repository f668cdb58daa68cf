/*
 * Sends a key event to a device by running "input keyevent" through an ADB shell. The target
 * device comes from the activity's intent extra when present. Shell output is read and discarded,
 * and any exception is printed and logged rather than thrown.
 */
package eu.dranovo.hackendebug.screencap

import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.logException

suspend fun ScreenMirrorActivity.execKey(keyCode: String) {
    try {
        val client = AdbClient2(AdbServerService.getClientToken(this))
        // Stays null when the intent lacks the extra, and null is then passed to exec.
        var device: AndroidDevice? = null
        if (intent != null && intent.hasExtra("key.android.device")) {
            device = intent?.getParcelableExtra("key.android.device")
        }
        val connection = client.exec(device, "shell", "input keyevent $keyCode")

        // Shell output is ignored
        connection.read { }
    } catch (e: Exception) {
        e.printStackTrace()
        logException(e)
    }
}
