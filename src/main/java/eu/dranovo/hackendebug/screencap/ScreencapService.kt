/*
 * Takes a screenshot of an adb-connected device: screencap writes a PNG to a temp path on the
 * device, adb pull copies it into the app cache's screenshots folder, and the device copy is then
 * removed. Progress and results go out as broadcasts limited to this app's package, and the
 * success broadcast carries the local file path. The adb client is built lazily on first use,
 * after native init. A volatile flag, written under a lock, marks a capture in progress so
 * onDestroy can choose between releasing the client and ending the process.
 */
package eu.dranovo.hackendebug.screencap

import android.app.IntentService
import android.app.Service
import android.content.Context
import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.logException
import java.io.File
import kotlin.system.exitProcess

class ScreencapService : IntentService("ScreencapService") {

    companion object {
        private const val TAG = "ScreencapService"
        const val ACTION_START_CAPTURING_SCREENSHOT = "eu.dranovo.hackendebug.start.capturing.screenshot"
        const val ACTION_STARTED_CAPTURING_SCREENSHOT = "eu.dranovo.hackendebug.started.capturing.screenshot"
        const val ACTION_CAPTURED_SCREENSHOT = "eu.dranovo.hackendebug.captured.screenshot"
        const val ACTION_SCREENSHOT_CAPTURE_FAILED = "eu.dranovo.hackendebug.screenshot.capture.failed"
        const val ACTION_CAPTURE_SERVICE_FINISHED = "eu.dranovo.hackendebug.capture.service.finished"
        const val KEY_SCREENSHOT_PATH = "key.screenshot.path"
        const val SCREENSHOT_PATH = "/data/local/tmp/bugjaeger_screenshot.png"
        const val DEST_CACHE_DIR = "screenshots"
        /**
         * Builds the cache subfolder path, e.g. "<cacheDir>/screenshots"; takeScreenshot creates
         * it on demand.
         */
        fun getScreenshotDir(context: Context): String { return "${context.cacheDir.absolutePath}/$DEST_CACHE_DIR" }
    }

    /**
     * True only while onHandleIntent is running; onDestroy reads it to decide how to shut down.
     */
    @Volatile
    private var started = false
    private val lock = Any()

    /**
     * First access runs Native.init; if that fails, a fatal-error broadcast is sent and stopSelf
     * is requested, but the AdbClient is still constructed.
     */
    private val adbClient by lazy { tryNativeInitSync(); AdbClient(AdbServerService.getClientToken(this)) }

    override fun onHandleIntent(intent: Intent?) {
        synchronized(lock) {
            started = true
        }
        // A null intent makes !! throw here.
        val action = intent!!.action
        Log.d(TAG, "Handling intent $action")
        if (ACTION_START_CAPTURING_SCREENSHOT == action) {
            notifyStateChanged(ACTION_STARTED_CAPTURING_SCREENSHOT)
            // The device extra is optional; without it, null is passed through to every adb
            // command.
            takeScreenshot(if (intent.hasExtra("key.android.device"))
                intent.getParcelableExtra<AndroidDevice>("key.android.device") else null)
        }
        synchronized(lock) {
            started = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Exiting")

        notifyStateChanged(ACTION_CAPTURE_SERVICE_FINISHED)

        // Read without the lock; the else branch checks it again under the lock because the
        // capture may finish in between.
        if (!started) {
            // No capture in progress, release the adb client in the background
            Thread {
                try {
                    adbClient.destroyAdbClient()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        } else {
            synchronized(lock) {
                if (started) {
                    // A capture is still running, so exit the whole process shortly
                    // to stop any adb work that may still be going on
                    Log.d(TAG, "forcing System.exit()")
                    try {
                        stopForeground(Service.STOP_FOREGROUND_REMOVE)
                    } catch (e: Exception) {

                    }
                    // Exits on a separate thread 250 ms later, so onDestroy itself returns first.
                    Thread {
                        Thread.sleep(250)
                        exitProcess(0)
                    }.start()
                } else {
                    Thread {
                        try {
                            adbClient.destroyAdbClient()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }.start()
                }
            }
        }
    }

    private fun notifyStateChanged(action: String, destPath: String? = null) {
        val intent = Intent(action)
        // Limits delivery to receivers in this app.
        intent.setPackage(packageName)
        if (destPath != null) {
            intent.putExtra(KEY_SCREENSHOT_PATH, destPath)
        }
        sendBroadcast(intent)
    }


    /**
     * Returns null for a null serial, otherwise a new AndroidDevice with only its serial set.
     */
    private fun getDevice(selectedAndroidDeviceSerial: String?): AndroidDevice? {
        var androidDevice: AndroidDevice? = null
        if(selectedAndroidDeviceSerial != null) {
            androidDevice = AndroidDevice()
            androidDevice.serial = selectedAndroidDeviceSerial
        }
        return androidDevice
    }

    private fun tryNativeInitSync() {
        try {
            Native.init()
        } catch (e: UnsatisfiedLinkError) {
            logException(e)
            val notifyIntent = Intent("eu.dranovo.hackendebug.action.FATAL.ERROR")
            notifyIntent.setPackage(packageName)
            notifyIntent.putExtra("key.error", e.message)
            sendBroadcast(notifyIntent)
            stopSelf()
        }
    }

    private fun takeScreenshot(device: AndroidDevice?) {
        val screencapOutput = adbClient.execAdbCommand(device, "shell", "screencap -p $SCREENSHOT_PATH")
        Log.d(TAG, "Screencap result = $screencapOutput")
        val screenshotDir = getScreenshotDir(this)
        val screenshots = File(screenshotDir)
        // mkdir creates only the last folder level, so this depends on cacheDir already existing.
        if (screenshots.exists() || screenshots.mkdir()) {
            // The millisecond timestamp keeps names distinct, e.g. screenshot_1234.png.
            val destFilePath = "${screenshotDir}/screenshot_${System.currentTimeMillis()}.png"
            val pullOutput = adbClient.execAdbCommand(
                device,
                "pull",
                SCREENSHOT_PATH,
                destFilePath)
            val screenshotFile = File(destFilePath)
            // Success is judged by whether the pulled file exists, not by the pull output.
            if (!screenshotFile.exists()) {
                Log.e(TAG, "Could not pull file from device! - $pullOutput")
                notifyStateChanged(ACTION_SCREENSHOT_CAPTURE_FAILED)
            } else {
                notifyStateChanged(ACTION_CAPTURED_SCREENSHOT, destFilePath)
            }
        } else {
            Log.e(TAG, "Could not create screenshots folder")
            notifyStateChanged(ACTION_SCREENSHOT_CAPTURE_FAILED)
        }
        // Runs on every path, including both failure paths, so the device temp file is removed
        // each time.
        adbClient.execAdbCommand(device, "shell", "rm $SCREENSHOT_PATH")
    }


}
