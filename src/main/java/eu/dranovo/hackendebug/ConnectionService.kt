/*
 * Connects to an adb target by IP address through a native-backed AdbClient and broadcasts whether
 * it worked. onCreate builds the client, onHandleIntent runs "connect" on the service's worker
 * thread and sends a result broadcast, and onDestroy releases the client. A started flag, guarded
 * by lock, marks a command in progress so onDestroy can end the process instead.
 */
package eu.dranovo.hackendebug

import android.app.IntentService
import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbCommand
import eu.dranovo.hackendebug.adb.AndroidDevice

class ConnectionService : IntentService("ConnectionService") {
    private var adbClient: AdbClient? = null
    private var currentCommandId: String? = null
    companion object {
        private val TAG = "ConnectionService"
        val ACTION_ADB_CONNECT = "connection.service.connect"
        val ACTION_ADB_CONNECT_RESULT = "connection.service.connect.result"
        val KEY_IP_ADDRESS = "connection.service.key.ip.addresss"
        val KEY_ERROR = "connection.service.key.error"

        private val builtinCommands = HashMap<String, AdbCommand>()

        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")
            System.loadLibrary("bugjaeger")
            Native.init()
        }
    }

    @Volatile
    private var started = false
    /**
     * Guards changes to started; onDestroy reads started without it, then checks again while
     * holding it.
     */
    private val lock = Object()

    override fun onHandleIntent(intent: Intent?) {
        synchronized(lock) {
            started = true
        }

        val action = intent?.action
        Log.d(TAG, "Handling intent $action")

        if(action == ACTION_ADB_CONNECT) {
            val ipAddress = intent?.getStringExtra(KEY_IP_ADDRESS)
            Log.d(TAG, "Connecting to $ipAddress")
            // If adbClient is null, the result is null and a broadcast still goes out with no
            // error extra.
            val connectionResult = adbClient?.execAdbCommand(null, "connect", ipAddress)
            Log.d(TAG, "Connection result=$connectionResult")

            val resultIntent = Intent(ACTION_ADB_CONNECT_RESULT)
            // Only text containing "unable" counts as failure; any other result, or null, gives a
            // result broadcast without KEY_ERROR.
            if(connectionResult != null && connectionResult.contains("unable")) {
                resultIntent.putExtra(KEY_ERROR, connectionResult)
            }

            sendBroadcast(resultIntent)
        }

        synchronized(lock) {
            started = false
        }
    }

    override fun onCreate() {
        super.onCreate()

        adbClient = AdbClient()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Exiting")
        // A command is still running in the native adb code, so the process is killed
        if(started) {
            synchronized(lock) {
                if(started) {
                    Log.d(TAG, "forcing System.exit()")
                    System.exit(0)
                }
            }
        }
        // Reached only when no command was running, since System.exit above does not return.
        adbClient!!.destroyAdbClient()
    }

    /**
     * A null serial gives null; otherwise a fresh AndroidDevice holding just that serial.
     */
    private fun getDevice(serial: String?): AndroidDevice? {
        if (serial != null) {
            val device = AndroidDevice()
            device.serial = serial
            return device
        }

        return null
    }
}
