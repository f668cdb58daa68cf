/*
 * Lists the built-in commands first and the saved ones after, then drops every entry whose id is
 * in the hidden set. A tap sends a new Command for the current target to the queue over
 * LocalBroadcastManager. The queue answers with its full list, and each row derives a running or
 * queued badge and a cancel button from it. Command output and shell output share one text view,
 * with a "# id" header whenever the output switches to another command. Shell lines typed before
 * the shell has answered are held back and sent on its first output.
 */
package eu.dranovo.hackendebug.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.prefs.PrefsFragment
import eu.dranovo.hackendebug.utils.DeviceSelectedListener
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.regRec

/**
 * Tab 0 of MainActivity: the built-in and saved commands (less the hidden ones), queued through
 * CommandQueueService for the selected target, their output, and an interactive shell
 * (ShellService) below it.
 */
class CommandsFragment : Fragment(), DeviceSelectedListener {

    companion object {
        private const val TAG = "CommandsFragment"
    }

    /**
     * Set in onAttach only when the host implements AdbDeviceHolder, and cleared again in
     * onDetach.
     */
    private var adbDeviceHolder: AdbDeviceHolder? = null
    /**
     * The last device passed to onDeviceSelected; currentDevice uses it only when the holder gives
     * no device.
     */
    private var selectedDevice: AndroidDevice? = null

    /** What the list shows: built-ins first, then saved commands, hidden ones left out. */
    private val commands = ArrayList<Command>()

    /** Ids in queue order as CommandQueueService last reported them; the head is running. */
    private var enqueuedIds: List<String> = emptyList()

    /**
     * The views and the adapter exist only between onViewCreated and onDestroyView, and every use
     * goes through ?., so a broadcast or a post that arrives after the view is gone does nothing.
     */
    private var adapter: CommandsAdapter? = null
    private var outputView: TextView? = null
    private var outputScroll: ScrollView? = null
    private var shellInput: EditText? = null
    /**
     * True from starting ShellService until its output reports an exit or a failure, the target
     * changes or the fragment is destroyed; while it is false, the next typed line starts a new
     * shell.
     */
    private var shellStarted = false

    /**
     * Lines typed since the shell was started. ShellService registers for lines only once it
     * runs, and its first output (the start banner) shows it does, so they are sent then.
     */
    private val pendingShellLines = ArrayList<String>()
    /**
     * The id whose output was appended last. Typed and shell lines set it to null, so the next
     * command result gets its header again.
     */
    private var lastOutputId: String? = null

    private val queueReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                CommandQueueService.ACTION_ENQUEUED_LIST -> {
                    // A missing list is read as an empty queue, which clears every badge.
                    val list = intent.getParcelableArrayListExtra<Command>("key.commands.list") ?: ArrayList()
                    enqueuedIds = list.map { it.id }
                    // Any row's badge can change with the queue, so every row is rebound.
                    adapter?.notifyDataSetChanged()
                }
                // The queue's own list tells which command runs and which wait.
                CommandQueueService.ACTION_COMMAND_STATE_CHANGED -> requestEnqueuedList()
                CommandProcessingService.ACTION_COMMAND_RESULT -> {
                    val id = intent.getStringExtra("key.command.id")
                    // Example: three results in a row for one command get a single header, while a
                    // shell line between them brings a second header.
                    if (id != lastOutputId) {
                        appendOutput("\n# $id\n")
                        lastOutputId = id
                    }
                    appendOutput(intent.getStringExtra("key.result") ?: "")
                }
            }
        }
    }

    /**
     * Any shell output counts as the shell being up, not only the start banner, so every output
     * also flushes the held lines.
     */
    private val shellReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val result = intent.getStringExtra("key.result") ?: return
            lastOutputId = null
            appendOutput(result)
            pendingShellLines.forEach { sendToShell(it) }
            pendingShellLines.clear()
            // The service stops itself when its shell ends; the next line starts a new one.
            if (result.contains("[Shell exited with code") || result.contains("[Shell connection failed")) {
                // Only these two marker texts end the shell here; any other output leaves it
                // marked as running.
                shellStarted = false
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? leaves the holder null instead of failing when the host does not implement the
        // interface.
        adbDeviceHolder = context as? AdbDeviceHolder
    }

    override fun onDetach() {
        adbDeviceHolder = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The queue service is started once for each fragment instance; nothing in this fragment
        // stops it.
        requireContext().startService(Intent(requireContext(), CommandQueueService::class.java))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_commands, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        outputView = view.findViewById(R.id.tv_commands_output)
        outputScroll = view.findViewById(R.id.sv_commands_output)
        shellInput = view.findViewById(R.id.et_shell_input)

        adapter = CommandsAdapter()
        view.findViewById<RecyclerView>(R.id.rv_commands).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CommandsFragment.adapter
        }
        view.findViewById<Button>(R.id.but_add_command).setOnClickListener { showAddCommandDialog() }
        view.findViewById<Button>(R.id.but_shell_send).setOnClickListener { sendShellLine() }
        // Both the IME send action and an Enter key press send the line, and returning true
        // consumes the event.
        shellInput?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                sendShellLine()
                true
            } else {
                false
            }
        }

        // The queue actions arrive through LocalBroadcastManager, while the shell result goes to a
        // context receiver through regRec, so onDestroyView unregisters the two in different ways.
        val filter = IntentFilter()
        filter.addAction(CommandQueueService.ACTION_ENQUEUED_LIST)
        filter.addAction(CommandQueueService.ACTION_COMMAND_STATE_CHANGED)
        filter.addAction(CommandProcessingService.ACTION_COMMAND_RESULT)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(queueReceiver, filter)
        regRec(requireContext(), shellReceiver, IntentFilter(ShellService.ACTION_COMMAND_RESULT))
    }

    override fun onResume() {
        super.onResume()
        // Commands may have been unhidden in the settings meanwhile.
        loadCommands()
        // A fresh queue list brings the badges in line with the rows that were just reloaded.
        requestEnqueuedList()
    }

    override fun onDestroyView() {
        // This unregistering matches the registering in onViewCreated, so a recreated view does
        // not leave a second receiver behind.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(queueReceiver)
        requireContext().unregisterReceiver(shellReceiver)
        adapter = null
        outputView = null
        outputScroll = null
        shellInput = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The shell is stopped only when the fragment itself is destroyed, so it outlives a
        // recreated view.
        if (shellStarted) {
            requireContext().stopService(Intent(requireContext(), ShellService::class.java))
            shellStarted = false
        }
        super.onDestroy()
    }

    override fun onDeviceSelected(device: AndroidDevice) {
        // Only later enqueues and shell starts use the new target; commands already queued keep
        // the device they were built with.
        selectedDevice = device
        // The shell belongs to the previous target: the next line opens one on the new target.
        if (shellStarted) {
            context?.stopService(Intent(context, ShellService::class.java))
            shellStarted = false
            // Held lines were meant for the old shell, so they are dropped instead of being sent
            // to the new one.
            pendingShellLines.clear()
        }
    }

    /**
     * The holder's device comes first and selectedDevice is the fallback; a null result is passed
     * on as it is.
     */
    private fun currentDevice(): AndroidDevice? = adbDeviceHolder?.device ?: selectedDevice

    fun loadCommands() {
        val ctx = requireContext()
        // A missing set counts as nothing hidden.
        val hidden = ctx.getSharedPreferences(PrefsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
            .getStringSet(PrefsFragment.KEY_HIDDEN_COMMANDS, null) ?: emptySet()

        commands.clear()
        BuiltinCommandsHolder.getBuiltins().forEachIndexed { idx, builtin ->
            commands.add(Command().apply {
                // The built-in's display name becomes its id, so hiding, queue badges and output
                // headers all go by that name.
                id = builtin.getName(ctx)
                // CommandProcessingService looks the built-in up again with
                // getBuiltins()[builtinIdx], so this index only holds while that list keeps its
                // order.
                builtinIdx = idx
            })
        }
        commands.addAll(CommandUtils.loadSavedCommands(ctx))
        // Filtering runs after both lists are added, so a saved command that has a built-in's name
        // is hidden along with it.
        commands.removeAll { it.id in hidden }
        adapter?.notifyDataSetChanged()
    }

    private fun requestEnqueuedList() {
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent(CommandQueueService.ACTION_GET_ENQUEUED_LIST))
    }

    /**
     * Queues a fresh copy of the listed command for the selected target.
     */
    private fun enqueue(listed: Command) {
        // A new Command is built, so the target set here never lands on the list entry; the line
        // array is shared with the list entry, not copied.
        val command = Command().apply {
            id = listed.id
            builtinIdx = listed.builtinIdx
            shellCommandLines = listed.shellCommandLines
            device = currentDevice()
        }
        Log.d(TAG, "Enqueuing ${command.id} for ${command.device}")
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
            Intent(CommandQueueService.ACTION_COMMAND_ENQUEUE).putExtra("key.command", command)
        )
    }

    private fun dequeue(listed: Command) {
        // The cancel button that calls this is shown only while the command's id is in the queue
        // list.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
            Intent(CommandQueueService.ACTION_COMMAND_DEQUEUE).putExtra("key.command", listed)
        )
    }

    private fun showCommandOptions(listed: Command) {
        val ctx = requireContext()
        // Built-ins are offered only the hide option, so the remove branch below runs only for
        // saved commands.
        val options = if (listed.builtinIdx >= 0) {
            arrayOf(getString(R.string.hide_command))
        } else {
            arrayOf(getString(R.string.hide_command), getString(R.string.remove_command))
        }
        AlertDialog.Builder(ctx)
            .setTitle(listed.id)
            .setItems(options) { _, which ->
                if (which == 0) {
                    hideCommand(listed.id)
                } else {
                    // The saved command is removed by its id, and then the list is rebuilt without
                    // it.
                    CommandUtils.removeCommand(ctx, listed.id)
                    loadCommands()
                }
            }
            .show()
    }

    /**
     * Stores the name in the hidden set that the settings' commands section lists and unhides.
     */
    private fun hideCommand(name: String) {
        val prefs = requireContext().getSharedPreferences(PrefsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
        // The set that getStringSet returns must not be changed in place, so a copy is edited and
        // written back.
        val hidden = HashSet(prefs.getStringSet(PrefsFragment.KEY_HIDDEN_COMMANDS, null) ?: emptySet())
        hidden.add(name)
        prefs.edit().putStringSet(PrefsFragment.KEY_HIDDEN_COMMANDS, hidden).apply()
        loadCommands()
    }

    private fun showAddCommandDialog() {
        val ctx = requireContext()
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_command, null)
        val nameInput = dialogView.findViewById<EditText>(R.id.et_command_name)
        val linesInput = dialogView.findViewById<EditText>(R.id.et_command_lines)
        AlertDialog.Builder(ctx)
            .setTitle(R.string.add_command)
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = nameInput.text.toString().trim()
                // Example: "  ls ", "", " pwd" become [ls, pwd], because lines are trimmed and
                // blank ones are dropped.
                val lines = linesInput.text.toString().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                // Nothing is saved without a name and at least one non-blank line.
                if (name.isEmpty() || lines.isEmpty()) {
                    Utils.showLongToast(ctx, getString(R.string.command_not_saved))
                } else {
                    CommandUtils.saveCommand(ctx, Command().apply {
                        id = name
                        shellCommandLines = lines.toTypedArray()
                    })
                    loadCommands()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Sends the input line to the shell of the selected target, starting the shell first when
     * none runs.
     */
    private fun sendShellLine() {
        val ctx = requireContext()
        // Returns at once when the view is gone.
        val line = shellInput?.text?.toString() ?: return
        if (line.isBlank()) {
            return
        }
        // Clearing the field first means that a repeated editor event finds it empty and stops at
        // the blank check.
        shellInput?.setText("")
        // Resetting the header marker makes the next command result print its header below the
        // echoed line.
        lastOutputId = null
        appendOutput("$ $line\n")
        // First line: the shell is started on the current target and the line is held until the
        // shell answers.
        if (!shellStarted) {
            ctx.startService(Intent(ctx, ShellService::class.java).putExtra("key.android.device", currentDevice()))
            shellStarted = true
            pendingShellLines.add(line)
        } else if (pendingShellLines.isNotEmpty()) {
            // While earlier lines are still held, this one queues behind them so the order is
            // kept.
            pendingShellLines.add(line)
        } else {
            sendToShell(line)
        }
    }

    private fun sendToShell(line: String) {
        // This can run from the receiver after the fragment is detached; with no context, the line
        // is just dropped.
        val ctx = context ?: return
        // setPackage keeps the broadcast inside this app.
        ctx.sendBroadcast(
            Intent(ShellService.ACTION_EXEC_SHELL_COMMAND)
                .putExtra("key.command", line)
                .setPackage(ctx.packageName)
        )
    }

    private fun appendOutput(text: String) {
        outputView?.append(text)
        // Posting waits until the appended text has been laid out, so the scroll reaches the real
        // bottom.
        outputScroll?.post { outputScroll?.fullScroll(View.FOCUS_DOWN) }
    }

    private fun stateText(command: Command): String? = when {
        // The head of the list is the running command; when one id is queued more than once, its
        // row still shows running.
        enqueuedIds.firstOrNull() == command.id -> getString(R.string.command_state_running)
        command.id in enqueuedIds -> getString(R.string.command_state_queued)
        else -> null
    }

    private class CommandViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_command_name)
        val state: TextView = view.findViewById(R.id.tv_command_state)
        val cancel: Button = view.findViewById(R.id.but_command_cancel)
    }

    private inner class CommandsAdapter : RecyclerView.Adapter<CommandViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommandViewHolder =
            CommandViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_command, parent, false))

        override fun getItemCount(): Int = commands.size

        /**
         * Each bind sets every view and every listener, so a recycled row keeps nothing from its
         * previous command.
         */
        override fun onBindViewHolder(holder: CommandViewHolder, position: Int) {
            val command = commands[position]
            val state = stateText(command)
            holder.name.text = command.id
            holder.state.text = state ?: ""
            holder.state.visibility = if (state != null) View.VISIBLE else View.GONE
            holder.cancel.visibility = if (state != null) View.VISIBLE else View.GONE
            // Each tap enqueues again, so two taps queue the command twice.
            holder.itemView.setOnClickListener { enqueue(command) }
            holder.itemView.setOnLongClickListener {
                showCommandOptions(command)
                true
            }
            holder.cancel.setOnClickListener { dequeue(command) }
        }
    }
}
