package eu.dranovo.hackendebug.commands

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.util.Log
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.utils.logException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the command CommandQueueService hands over: a built-in through its AdbCommand, a saved
 * command line by line as shell commands on the command's target. Each output is broadcast as
 * ACTION_COMMAND_RESULT and the end as ACTION_SERVICE_FINISHED with the command's id. Stopping the
 * service closes its adb connections, which ends the running command.
 */
class CommandProcessingService : Service() {

    companion object {
        private const val TAG = "CommandProcessing"
        const val ACTION_EXEC_COMMAND = "eu.dranovo.hackendebug.action.exec.command"
        const val ACTION_COMMAND_RESULT = "eu.dranovo.hackendebug.action.command.result"
        const val ACTION_SERVICE_FINISHED = "eu.dranovo.hackendebug.action.service.finished"
    }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** The running command's client; whoever takes it out of here closes it. */
    private val adbClient = AtomicReference<AdbClient?>()

    @Volatile
    private var stopped = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val command = intent?.takeIf { it.action == ACTION_EXEC_COMMAND }
            ?.getParcelableExtra<Command>("key.command")
        if (command == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        executor.execute {
            Log.d(TAG, "Executing command ${command.id}")
            try {
                execCommand(command)
            } catch (e: Exception) {
                logException(e)
                // A command ended by stopping the service fails here; that is no error to show.
                if (!stopped) {
                    sendResult(command, getString(R.string.error_x, e.message))
                }
            }
            Handler(mainLooper).post {
                sendBroadcast(
                    Intent(ACTION_SERVICE_FINISHED)
                        .putExtra("key.command.id", command.id)
                        .setPackage(packageName)
                )
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    private fun execCommand(command: Command) {
        val client = AdbClient(AdbServerService.getClientToken(this))
        adbClient.set(client)
        try {
            if (!stopped) {
                runCommand(command, client)
            }
        } finally {
            adbClient.getAndSet(null)?.destroyAdbClient()
        }
    }

    private fun runCommand(command: Command, client: AdbClient) {
        val listener = AdbClient.AdbResultListener { result ->
            if (result != null) {
                sendResult(command, result)
            }
        }
        if (command.builtinIdx >= 0) {
            BuiltinCommandsHolder.getBuiltins()[command.builtinIdx].exec(listener, client, command.device, this)
        } else {
            for (line in command.shellCommandLines) {
                if (stopped) {
                    break
                }
                if (line.isNotBlank()) {
                    client.execAdbCommand(listener, command.device, "shell", line)
                }
            }
        }
    }

    private fun sendResult(command: Command, result: String) {
        sendBroadcast(
            Intent(ACTION_COMMAND_RESULT)
                .putExtra("key.command.id", command.id)
                .putExtra("key.result", result)
                .setPackage(packageName)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Stopping, ending the running command")
        stopped = true
        executor.shutdownNow()
        val client = adbClient.getAndSet(null)
        // Closing the connections may block on the network, so it runs off the main thread.
        if (client != null) {
            Thread { client.destroyAdbClient() }.start()
        }
    }
}
