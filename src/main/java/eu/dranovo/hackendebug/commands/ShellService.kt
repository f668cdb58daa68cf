package eu.dranovo.hackendebug.commands

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log

import eu.dranovo.hackendebug.ConnectionService
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.ShellConnection
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShellService : Service() {

    companion object {
        internal val ACTION_EXEC_SHELL_COMMAND = "ShellService.exec.shell.command"
        internal val ACTION_COMMAND_RESULT = "ShellService.command.result"

        internal const val TAG = "ShellService"

        init {
            // onCreate calls Native.init(), which is bound once the app's libraries are loaded:
            // ConnectionService's initializer loads them.
            Class.forName(ConnectionService::class.java.name)
        }
    }

    /**
     * Written from IO coroutines and read from the main thread.
     */
    @Volatile
    var shellConnection: ShellConnection? = null
        private set

    /** Commands received before the connection opened, written once it has. */
    private val pendingCommands = mutableListOf<String>()

    /** The session's coroutine, set when a start request launches it. */
    private var shellJob: Job? = null

    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private val adbClient2: AdbClient2 by lazy {
        AdbClient2(AdbServerService.getClientToken(this))
    }

    private val adbListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "shell result=$result")

            // A null result is sent as an empty string.
            val resultString = result ?: ""
            try {
                val intent = Intent(ACTION_COMMAND_RESULT)
                intent.putExtra("key.result", resultString)
                // Restricts delivery to receivers in this app.
                intent.setPackage(packageName)
                sendBroadcast(intent)

            } catch (e: Exception) {
                logException(e)

                // Retry by sending the result in smaller pieces
                val chunkedList = resultString.chunked(10 * 1024)
                chunkedList.forEach {
                    val intent = Intent(ACTION_COMMAND_RESULT)
                    intent.putExtra("key.result", it)
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                }
            }
        }
    }

    private val shellOutputListener: (String) -> Unit = { chunk ->
        try {
            val intent = Intent(ACTION_COMMAND_RESULT)
            intent.putExtra("key.result", chunk)
            intent.setPackage(packageName)
            sendBroadcast(intent)
        } catch (e: Exception) {
            logException(e)

            // Retry by sending the output in smaller pieces
            chunk.chunked(10 * 1024).forEach {
                val intent = Intent(ACTION_COMMAND_RESULT)
                intent.putExtra("key.result", it)
                intent.setPackage(packageName)
                sendBroadcast(intent)
            }
        }
    }

    /**
     * Called when the time limit of a foreground service type is reached.
     * @param startId A unique identifier token given to the system when a request to start this service is received.
     * */
    override fun onTimeout(startId: Int) {
        // Both timeout overloads stop the service for this startId.
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    /**
     * Called when the time limit of a foreground service type is reached.
     * @param startId A unique identifier token given to the system when a request to start this service is received.
     * @param fgsType The foreground service type associated with this timeout event.
     * */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }

    val cmdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == ACTION_EXEC_SHELL_COMMAND) {
                Log.d(TAG, "Handling intent $intent")

                processCommand(intent)
            }
        }
    }

    /** Writes run one at a time in arrival order, so the shell gets the lines as they were sent. */
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)

    private fun processCommand(intent: Intent) {
        serviceScope.launch(writeDispatcher) { // Run write on IO dispatcher
            try {
                val command = intent.getStringExtra("key.command")
                if (command != null) {
                    Log.d(TAG, "received shell command: $command")
                    // Commands that arrive while there is no connection wait in pendingCommands
                    // until one opens; after the shell has closed none opens, so they are dropped
                    // without any output.
                    synchronized(pendingCommands) {
                        val connection = shellConnection
                        if (connection != null) connection.write(command) else pendingCommands.add(command)
                    }
                    Log.d(TAG, "Done writing command: $command")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
                withContext(Dispatchers.Main) { // Switch to Main for broadcast
                    shellOutputListener("\n[Connection Error: ${e.message}]\n")
                }
                // Disconnecting ends the session; once it has, the next start request opens a
                // fresh connection.
                shellConnection?.disconnect() // Disconnect on write error
                shellConnection = null
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        Native.init()

        val filter = IntentFilter(ACTION_EXEC_SHELL_COMMAND)
        regRec(this, cmdReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(cmdReceiver)
        Log.d(TAG, "ShellService destroying. Disconnecting shell.")
        serviceScope.cancel() // Cancel coroutines
        // Runs the disconnect on its own thread so it does not block the main thread. The scope is
        // cancelled first so that no coroutine keeps using the connection.
        Thread {
            shellConnection?.disconnect()
        }.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=${intent?.action} $intent")

        // Prevent starting multiple connections: the session counts from its launch, before its
        // connection opens.
        if (shellJob?.isActive != true) {
            val targetDevice = intent.takeIf { it?.hasExtra("key.android.device") == true }?.getParcelableExtra<AndroidDevice>("key.android.device")

            Log.d(TAG, "Starting new shell connection for device: $targetDevice")

            shellJob = serviceScope.launch(Dispatchers.IO) {
                try {
                   withContext(Dispatchers.Main) {
                       shellOutputListener("\n\n+++++++++++++>\nStarting shell with target $targetDevice\n<+++++++++++++\n\n")
                   }

                    val connection = adbClient2.openInteractiveShell(targetDevice)
                    intent?.getStringExtra("shell.initial.directory")?.let { initialDirectory ->
                        val escapedDirectory = quoteShellArgument(decodeLegacyEscapedPath(initialDirectory))
                        connection.write("cd $escapedDirectory")
                    }
                    synchronized(pendingCommands) {
                        pendingCommands.forEach { connection.write(it) }
                        pendingCommands.clear()
                        shellConnection = connection
                    }
                    // Blocks this IO coroutine until the shell exits, streaming each output chunk
                    // to the listener. The cd above is written first, so it runs before any user
                    // command.
                    val exitCode = connection.read(shellOutputListener)
                    Log.d(TAG, "Shell closed with exit code $exitCode")

                    withContext(Dispatchers.Main) {
                        shellOutputListener("\n[Shell exited with code $exitCode]\n")
                    }

                    // If the shell exits or an error occurs elsewhere, disconnect and clean up
                } catch (e: Exception) {
                    e.printStackTrace()
                    logException(e)
                    Log.e(TAG, "Shell connection failed: $e")

                    withContext(Dispatchers.Main) {
                        shellOutputListener("\n[Shell connection failed: ${e.message}]\n")
                    }

                } finally {
                    // The service lives for exactly one shell session. Whether the shell ends
                    // normally or fails, the connection is dropped and the service stops.
                    // START_NOT_STICKY keeps it from being restarted.
                    shellConnection?.disconnect()
                    shellConnection = null
                    Log.d(TAG, "Shell connection coroutine finished.")
                    stopSelf()
                }
            }
        } else {
            Log.d(TAG, "Shell connection already active.")
        }
        return START_NOT_STICKY
    }

    /**
     * Removes a backslash only when it precedes one of the listed characters, so "My\ Dir\(1\)"
     * becomes "My Dir(1)". A backslash before any other character, or one at the very end, is kept
     * as is.
     */
    private fun decodeLegacyEscapedPath(path: String): String {
        val result = StringBuilder(path.length)
        var index = 0
        while (index < path.length) {
            val char = path[index]
            if (char == '\\' && index + 1 < path.length) {
                val next = path[index + 1]
                if (next in "\\()*+?\"'&#/ \t\r\n") {
                    result.append(next)
                    index += 2
                    continue
                }
            }
            result.append(char)
            index++
        }
        return result.toString()
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' (close the quote, add an escaped
     * quote, reopen), so it's becomes 'it'\''s'. Nothing inside single quotes is expanded by the
     * shell.
     */
    private fun quoteShellArgument(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }
}
