/*
 * Keeps an in-memory queue of commands and runs them one at a time, starting
 * CommandProcessingService for the head entry only. The UI talks to it through local broadcasts to
 * list, enqueue and dequeue commands. Completion and result notices from the processing service
 * arrive on a second receiver registered through regRec. On each completion the finished entry is
 * removed, its new state is broadcast and the next head is started, so the list order is the
 * execution order.
 */
package eu.dranovo.hackendebug.commands

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout

class CommandQueueService : Service() {

    companion object {
        private const val TAG = "CommandQueueService"

        /*
         * Input
         */
        // Get the list of enqueued commands
        const val ACTION_GET_ENQUEUED_LIST = "eu.dranovo.hackendebug.action.get.command.list"

        // New command coming
        const val ACTION_COMMAND_ENQUEUE = "eu.dranovo.hackendebug.action.command.enqueue"

        // Remove command
        const val ACTION_COMMAND_DEQUEUE = "eu.dranovo.hackendebug.action.command.dequeue"

        /*
         * Output
         */
        // Send list of enqueued commands
        const val ACTION_ENQUEUED_LIST = "eu.dranovo.hackendebug.action.command.list"

        // Send that command state has changed
        const val ACTION_COMMAND_STATE_CHANGED =
            "eu.dranovo.hackendebug.action.command.state.changed"
    }

    /**
     * The head at index 0 is the command handed to CommandProcessingService. It leaves the list
     * only when a finish broadcast names its id, even after a dequeue has stopped that service.
     */
    var commandQueue = mutableListOf<Command>()

    /**
     * Both timeout overloads go through the same helper, so either platform callback stops the
     * service.
     */
    override fun onTimeout(startId: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "CommandQueueService created")

        // Be sure there is no zombie CommandProcessingService
        if (commandQueue.isEmpty() && Utils.isServiceRunning(
                this,
                CommandProcessingService::class.java
            )
        ) {
            // A new instance always starts with an empty list, so any processing service still
            // running has no entry whose finish could be matched here.
            killCommandProcessingService()
        }
        // Receivers are registered before the first list broadcast, so a request the UI sends in
        // reply is not missed.
        registerCommandServiceReceiver()
        registerQueueService()
        sendCommandList()
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()

        // The queue receiver is removed from LocalBroadcastManager, where it was registered. The
        // service receiver is removed from the context, matching its registration through regRec.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(queueServiceReceiver)
        unregisterReceiver(commandServiceReceiver)
    }

    private fun killCommandProcessingService() {
        Log.d(TAG, "killing CommandProcessingService")
        stopService(
            Intent(
                this,
                CommandProcessingService::class.java
            )
        )
    }

    /**
     * Notify receiver about changed command state.
     */
    private fun notifyStateChanged(action: String, command: Command) {
        try {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                Intent(action)
                    .putExtra("key.command", command)
                    .setPackage(packageName)
            )
        } catch (e: Exception) {
            // A failed broadcast is only logged and shown as a toast. The queue itself is not
            // rolled back.
            Log.e(TAG, "Fatal error broadcasting state change", e)
            Handler(Looper.getMainLooper()).post {
                Utils.showLongToast(
                    applicationContext,
                    "System error. Please retry command."
                )
            }
        }
    }

    /**
     * Send list of enqueued commands to the Fragment.
     */
    private fun sendCommandList() {
        val intent = Intent(this, CommandsFragment::class.java)
        intent.action = ACTION_ENQUEUED_LIST
        // The cast relies on mutableListOf returning an ArrayList, which the parcelable list extra
        // needs.
        intent.putParcelableArrayListExtra("key.commands.list", commandQueue as ArrayList<Command>)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent.setPackage(packageName))
    }

    private fun execNextInQueue() {
        // Precondition: the queue is non-empty, otherwise indexing throws. Every caller checks the
        // size first.
        sendCommand(commandQueue[0])
    }

    /**
     * Send command to the CommandProcessingService to be executed.
     */
    private fun sendCommand(command: Command) {
        try {
            val intent = Intent(this, CommandProcessingService::class.java)
                .setAction("eu.dranovo.hackendebug.action.exec.command")
            intent.putExtra("key.command", command)
            // Success is seen only later, through the finished broadcast handled in
            // commandServiceReceiver.
            startService(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // The toast is posted to the main looper and shows the exception text through
            // R.string.error_x.
            Handler(mainLooper).post {
                Utils.showLongToast(
                    this,
                    getString(R.string.error_x, ex)
                )
            }
        }
    }

    /**
     * BroadcastReceiver for CommandProcessingService.
     */
    private val commandServiceReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {

                "eu.dranovo.hackendebug.action.service.finished" -> {

                    val commandId = intent.getStringExtra("key.command.id")
                    if (commandId != null) {
                        Log.d(TAG, "Received action ${intent.action} commad=$commandId")
                        // Example: with queue [A, B], finishing A removes A, broadcasts A as not
                        // executing and sends B. If the id matches no entry, nothing is removed,
                        // yet a non-empty queue still has its current head sent again.
                        val finishedCommand = commandQueue.firstOrNull { it.id == commandId }
                        if (finishedCommand != null) {
                            finishedCommand.executing = false
                            commandQueue.remove(finishedCommand)
                            notifyStateChanged(ACTION_COMMAND_STATE_CHANGED, finishedCommand)
                        }
                        if (commandQueue.size > 0) {
                            execNextInQueue()
                        }
                    }
                }

                "eu.dranovo.hackendebug.action.command.result" -> {
                    // Relay the result to local receivers
                    LocalBroadcastManager.getInstance(this@CommandQueueService)
                        .sendBroadcast(intent.setPackage(packageName))
                }

            }
        }
    }

    /**
     * This receiver is for Queue service to add commands from the Fragment.
     *
     * BroadcastReceiver for listener of CommandQueue. It handles requests for the command list
     * and for enqueuing and dequeuing commands.
     */
    private val queueServiceReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra falls back to a default Command, so a list request needs no extra.
            val command =
                intent.getParcelableExtra<Command>("key.command") ?: Command()

            when (intent.action) {

                ACTION_GET_ENQUEUED_LIST -> {
                    sendCommandList()
                }
                ACTION_COMMAND_ENQUEUE -> {
                    Log.d(TAG, "Enqueuing command ${command.id}")
                    commandQueue.add(command)
                    // Only a command landing in an empty queue starts at once. Example: enqueue A
                    // into [] gives size 1 and A runs, while enqueue B then gives size 2 and B
                    // waits for A's finish.
                    if (commandQueue.size == 1) {
                        execNextInQueue()
                    }
                    // The flag is set on every enqueued command, waiting or running, and broadcast
                    // so listeners mark it.
                    command.executing = true
                    notifyStateChanged(ACTION_COMMAND_STATE_CHANGED, command)
                }

                ACTION_COMMAND_DEQUEUE -> {
                    Log.d(TAG, "Dequeuing command ${command.id}")
                    // Entries are matched by id rather than by object identity.
                    val idx = commandQueue.indexOfFirst { it.id == command.id }
                    if (idx >= 0) {
                        // Might be amidst of executing - kill service then
                        if (idx == 0) {
                            // The head is not removed here. It stays until a finish broadcast with
                            // its id removes it and advances the queue.
                            killCommandProcessingService()
                        } else {
                            commandQueue.removeAt(idx)
                        }
                        // The flag is changed on the received object, not on the queued entry.
                        command.executing = false
                        notifyStateChanged(ACTION_COMMAND_STATE_CHANGED, command)
                    }
                }
            }
        }
    }

    private fun registerCommandServiceReceiver() {
        val filter = IntentFilter()
        filter.addAction("eu.dranovo.hackendebug.action.command.result")
        filter.addAction("eu.dranovo.hackendebug.action.service.finished")
        filter.addAction("eu.dranovo.hackendebug.action.finished.processing")
        regRec(this, commandServiceReceiver, filter)
    }

    private fun registerQueueService() {
        val filter = IntentFilter()
        filter.addAction(ACTION_GET_ENQUEUED_LIST)
        filter.addAction(ACTION_COMMAND_ENQUEUE)
        filter.addAction(ACTION_COMMAND_DEQUEUE)
        // These actions are registered only with LocalBroadcastManager, so requests must come from
        // within this app's process.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(queueServiceReceiver, filter)
    }
}
