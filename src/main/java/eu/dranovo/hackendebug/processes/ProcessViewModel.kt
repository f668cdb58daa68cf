/*
 * Keeps the selected target, the last parsed process list and the package map, and every change to
 * them ends in publish. publish rebuilds the visible list from the snapshot, the packages and the
 * UI state. Polling goes start, restartPolling, loadProcesses, runPs, run, parseProcesses,
 * snapshot. The package methods are meant to be called in the order needsPackageInfo,
 * beginPackageInfoLoading, setPackageInfo, finishPackageInfoLoading. The device serial keys both
 * snapshots, and results for another serial are dropped. loadDetails runs its five commands one
 * after another and updates one detail section after each.
 */
package eu.dranovo.hackendebug.processes

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Polls the target's process list while started and not paused, keeps the package snapshot that
 * classifies processes, and runs the process commands (details, force stop, signals) through the
 * chosen command mode. State is changed on the main thread; commands run on the IO dispatcher.
 */
class ProcessViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only publish writes this flow, so the list is always rebuilt for the current filter, sort,
     * query and packages.
     */
    private val _uiState = MutableStateFlow(ProcessUiState())
    val uiState: StateFlow<ProcessUiState> = _uiState.asStateFlow()

    /**
     * The extra buffer lets emit return at once while up to 16 messages wait for slow collectors;
     * with no collector, emitted messages are lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** The details of the process the detail dialog shows; null before the first loadDetails. */
    private val _detailState = MutableStateFlow<ProcessDetailUiState?>(null)
    val detailState: StateFlow<ProcessDetailUiState?> = _detailState.asStateFlow()

    /**
     * Read by run's default mode and by section, so a change affects only commands started
     * afterwards and the error text of their sections.
     */
    var commandMode: ProcessCommandMode = ProcessCommandMode.STANDARD
        private set

    private val adbClient: AdbClient by lazy { AdbClient(AdbServerService.getClientToken(getApplication<Application>())) }

    /**
     * Its serial, or an empty string for null, is the key that start, loadProcesses and the
     * package methods compare.
     */
    private var device: AndroidDevice? = null
    private var started = false
    private var pollJob: Job? = null
    private var detailJob: Job? = null
    /**
     * Replaced only by a non-empty parse, so a failed poll keeps the previous list on screen; it
     * is emptied when the device changes.
     */
    private var snapshot: List<ProcessData> = emptyList()
    /**
     * Once plain ps has worked, later polls skip the -o attempt until the device changes.
     */
    private var usePsFallback = false

    private var packages: Map<String, TargetPackageInfo> = emptyMap()
    /**
     * The serial the package map belongs to; packageAttempts counts begin calls for that serial,
     * and packageLoading is true between begin and finish.
     */
    private var packageKey: String? = null
    private var packageAttempts = 0
    private var packageLoading = false

    fun start(device: AndroidDevice?) {
        // Devices are compared by serial, so another AndroidDevice object with the same serial
        // keeps the snapshot and a running poll.
        val changed = keyOf(device) != keyOf(this.device)
        if (changed) {
            snapshot = emptyList()
            usePsFallback = false
            // publish at once, so the old device's processes vanish before the first load for the
            // new one.
            publish { it.copy(hasProcessSnapshot = false, error = null) }
        }
        this.device = device
        started = true
        // A repeated start for the same device restarts polling only when no poll job is active,
        // for example after stop.
        if (changed || pollJob?.isActive != true) restartPolling()
    }

    fun stop() {
        started = false
        pollJob?.cancel()
        pollJob = null
    }

    fun refresh() {
        // One load now, whatever the paused state; it can overlap a load of the poll loop.
        viewModelScope.launch { loadProcesses() }
    }

    fun togglePaused() {
        publish { it.copy(paused = !it.paused) }
        // publish has already flipped paused, so this reads the new value; resuming restarts
        // polling only while started.
        if (_uiState.value.paused) {
            pollJob?.cancel()
            pollJob = null
        } else if (started) {
            restartPolling()
        }
    }

    fun isSelectedDevice(device: AndroidDevice?): Boolean =
        this.device != null && keyOf(device) == keyOf(this.device)

    fun setQuery(query: String) = publish { it.copy(query = query) }

    fun setSort(sort: ProcessSort) = publish { it.copy(sort = sort) }

    fun toggleSortDirection() = publish { it.copy(descending = !it.descending) }

    fun setFilter(filter: ProcessFilter) = publish { it.copy(filter = filter) }

    /**
     * The list is reloaded with the new mode; polling keeps its own schedule.
     */
    fun setCommandMode(mode: ProcessCommandMode) {
        commandMode = mode
        refresh()
    }

    /** Gives each process its package, label and system flag from the package snapshot. */
    fun enrich(source: List<ProcessData>, packageSnapshot: Map<String, TargetPackageInfo>): List<ProcessData> =
        source.map { process ->
            // App processes are named after their package, service processes add ":name".
            val info = packageSnapshot[process.name.substringBefore(':')]
            // Example: "com.example.app:remote" is looked up as "com.example.app"; with no match
            // the label stays the process name, packageName becomes null and isSystemApp false.
            process.copy(
                packageName = info?.packageName,
                label = info?.label?.takeIf { it.isNotBlank() } ?: process.name,
                isSystemApp = info?.isSystemApp ?: false,
            )
        }

    /**
     * True while the snapshot belongs to another device, or while it is empty, not loading and
     * tried fewer than MAX_PACKAGE_ATTEMPTS times, so a failed load is retried once and not again
     * on every state change.
     */
    fun needsPackageInfo(device: AndroidDevice?): Boolean {
        // A new serial always asks for a load. For the same serial, with MAX_PACKAGE_ATTEMPTS 2: a
        // first load that leaves the map empty gives attempts 1, so one more try; after the
        // second, false.
        if (keyOf(device) != packageKey) return true
        return packages.isEmpty() && !packageLoading && packageAttempts < MAX_PACKAGE_ATTEMPTS
    }

    fun beginPackageInfoLoading(device: AndroidDevice?) {
        val key = keyOf(device)
        // A new serial resets the map and the count before this attempt is counted; publish then
        // recomputes classifyingApplications.
        if (key != packageKey) {
            packageKey = key
            packages = emptyMap()
            packageAttempts = 0
        }
        packageAttempts++
        packageLoading = true
        publish()
    }

    fun finishPackageInfoLoading(device: AndroidDevice?) {
        // Calls for a serial other than the one begin last set are ignored, so a late result for a
        // previous device cannot overwrite the current map.
        if (keyOf(device) != packageKey) return
        packageLoading = false
        publish()
    }

    fun setPackageInfo(device: AndroidDevice?, info: List<TargetPackageInfo>) {
        if (keyOf(device) != packageKey) return
        // associateBy keeps the last entry when a package name repeats.
        packages = info.associateBy { it.packageName }
        publish()
    }

    /** System and user packages from pm, parsed by minimalPackageInfo. */
    suspend fun loadMinimalPackageInfo(device: AndroidDevice?): List<TargetPackageInfo> =
        withContext(Dispatchers.IO) {
            // Always STANDARD, whatever commandMode is, so pm runs as the shell user.
            minimalPackageInfo(run(device, MINIMAL_PACKAGES_COMMAND, ProcessCommandMode.STANDARD))
        }

    fun loadDetails(process: ProcessData) {
        // Cancelling the previous job keeps its later steps from writing into the new process's
        // sections.
        detailJob?.cancel()
        val loading = ProcessDetailSection(DetailState.LOADING)
        _detailState.value = ProcessDetailUiState(process, loading, loading, loading, loading)
        // Captured now, so all steps target this device even if another one is selected meanwhile.
        val device = device
        val pid = process.pid
        detailJob = viewModelScope.launch {
            val ps = withContext(Dispatchers.IO) { runPs(device) }
            val current = findCurrentProcess(ps, process)
            // Only a usable ps result that lacks the process marks it gone; when needsFallback
            // holds, the steps below still run with the process as passed.
            if (current == null && !needsFallback(ps)) {
                val gone = ProcessDetailSection(
                    DetailState.ERROR,
                    explanation = getApplication<Application>().getString(R.string.process_detail_gone)
                )
                _detailState.value = ProcessDetailUiState(process, gone, gone, gone, gone)
                return@launch
            }
            // Updates the dialog's process from the current ps row, enriched with the current
            // packages.
            current?.let { found -> updateDetail { it.copy(process = enrich(listOf(found), packages).first()) } }

            val memory = withContext(Dispatchers.IO) { run(device, "dumpsys meminfo $pid") }
            updateDetail { it.copy(memory = section(memory, summarizeMemory(memory))) }

            val threads = withContext(Dispatchers.IO) { run(device, THREADS_COMMAND) }
            // The thread output is narrowed by matchingThreads, and that narrowed text is both
            // summarized and kept as the raw text; success is the command's own status.
            val threadRows = matchingThreads(threads, process)
            updateDetail {
                it.copy(threads = section(threads, summarizeThreads(ProcessShellResult(threadRows, threads.succeeded)), threadRows))
            }

            val files = withContext(Dispatchers.IO) { run(device, "ls -l /proc/$pid/fd") }
            updateDetail { it.copy(openFiles = section(files, summarizeOpenFiles(files))) }

            // Inodes come from the fd listing, so the socket section counts as succeeded only when
            // both the listing and the /proc/net read succeeded.
            val inodes = socketInodes(files.output)
            val net = withContext(Dispatchers.IO) { run(device, SOCKETS_COMMAND) }
            updateDetail { it.copy(sockets = section(ProcessShellResult(net.output, net.succeeded && files.succeeded), sockets(net, inodes))) }
        }
    }

    fun forceStop(process: ProcessData) {
        // A process without a package is ignored without a message.
        val packageName = process.packageName ?: return
        runAction("am force-stop $packageName", getApplication<Application>().getString(R.string.process_force_stopped, packageName))
    }

    fun signal(process: ProcessData, signal: String) {
        // signal goes into the command as given: "9" and pid 1234 give "kill -9 1234".
        runAction(
            "kill -$signal ${process.pid}",
            getApplication<Application>().getString(R.string.process_signal_sent, signal, process.name, process.pid)
        )
    }

    override fun onCleared() {
        stop()
        val client = adbClient
        // destroyAdbClient runs on a new thread, so onCleared does not wait for it; stop has
        // already cancelled polling.
        Thread { client.destroyAdbClient() }.start()
        super.onCleared()
    }

    private fun runAction(command: String, doneMessage: String) {
        val device = device
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { run(device, command) }
            _messages.emit(
                if (result.succeeded) {
                    doneMessage
                } else {
                    // On failure the message carries the command's output, or the command itself
                    // when the output is blank.
                    getApplication<Application>().getString(R.string.process_command_failed, result.output.ifBlank { command })
                }
            )
            // Reloads so the list shows the stopped or signalled process's new state.
            loadProcesses()
        }
    }

    private fun restartPolling() {
        pollJob?.cancel()
        // While paused there is no loop: at most one load, and none when a list exists.
        pollJob = if (!_uiState.value.paused) {
            viewModelScope.launch {
                while (isActive) {
                    loadProcesses()
                    // The delay starts after a load ends, so loads of this loop never overlap and
                    // start about three seconds apart plus the load time.
                    delay(POLL_INTERVAL_MS)
                }
            }
        } else if (snapshot.isEmpty()) {
            // Paused with nothing to show: one load so the list is not empty.
            viewModelScope.launch { loadProcesses() }
        } else {
            null
        }
    }

    private suspend fun loadProcesses() {
        val device = device
        publish { it.copy(loading = true) }
        val result = withContext(Dispatchers.IO) { runPs(device) }
        // A result for a device that is no longer selected is dropped.
        if (keyOf(device) != keyOf(this.device)) return
        val processes = parseProcesses(result)
        // An empty parse counts as a failure: the error carries the first non-blank output line
        // and the old snapshot stays.
        if (processes.isEmpty()) {
            val reason = result.output.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
            publish { it.copy(loading = false, error = getApplication<Application>().getString(R.string.process_load_failed, reason)) }
            return
        }
        snapshot = processes
        // The error is cleared only by a successful load.
        publish { it.copy(loading = false, hasProcessSnapshot = true, error = null) }
    }

    /** The -o form first; old ps without -A/-o fails or prints only a header, then plain ps. */
    private fun runPs(device: AndroidDevice?): ProcessShellResult {
        // First poll: the -o form; if it needs the fallback, plain ps runs. If plain ps works,
        // later polls go straight to it; if it fails too, the flag stays false and the next poll
        // tries -o again.
        if (!usePsFallback) {
            val first = run(device, PS_COMMAND)
            if (!needsFallback(first)) return first
        }
        val fallback = run(device, PS_FALLBACK_COMMAND)
        usePsFallback = !needsFallback(fallback)
        return fallback
    }

    /**
     * Runs command through the command mode. The exit status is printed after a marker, since
     * the client returns only text; no marker (connection failure) counts as failed.
     */
    private fun run(device: AndroidDevice?, command: String, mode: ProcessCommandMode = commandMode): ProcessShellResult {
        val text = try {
            // Example in SU mode: ps becomes su -c 'ps'; printf '\n__BJ_EXIT__%s\n' $? on the
            // target, so the status printed is that of su itself; \$? keeps Kotlin from reading it
            // as a template.
            adbClient.execAdbCommand(device, "shell", "${mode.wrap(command)}; printf '\\n$EXIT_MARKER%s\\n' \$?").orEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Command failed: $command", e)
            return ProcessShellResult(e.message ?: e.toString(), false)
        }
        // The last marker is used, so the status is read after everything the command printed.
        // Example: "x\n__BJ_EXIT__1" gives output "x" and failure.
        val index = text.lastIndexOf(EXIT_MARKER)
        if (index < 0) return ProcessShellResult(text.trim(), false)
        // A status that is not a number counts as failure.
        val status = text.substring(index + EXIT_MARKER.length).trim().toIntOrNull()
        return ProcessShellResult(text.substring(0, index).trimEnd(), status == 0)
    }

    private fun section(result: ProcessShellResult, summary: String, raw: String = result.output): ProcessDetailSection =
        if (result.succeeded) {
            ProcessDetailSection(DetailState.LOADED, summary, raw)
        } else {
            ProcessDetailSection(
                DetailState.ERROR,
                summary,
                raw,
                getApplication<Application>().getString(
                    if (commandMode == ProcessCommandMode.STANDARD) R.string.process_detail_failed_root else R.string.process_detail_failed
                )
            )
        }

    private fun updateDetail(transform: (ProcessDetailUiState) -> ProcessDetailUiState) {
        // Does nothing while detailState is null, that is before the first loadDetails.
        _detailState.value?.let { _detailState.value = transform(it) }
    }

    private fun publish(transform: (ProcessUiState) -> ProcessUiState = { it }) {
        val next = transform(_uiState.value)
        _uiState.value = next.copy(
            processes = buildVisibleList(next, this, snapshot, packages),
            classifyingApplications = packageLoading && packages.isEmpty(),
        )
    }

    /**
     * A null device and a device with an empty serial share the key "".
     */
    private fun keyOf(device: AndroidDevice?): String = device?.serial.orEmpty()

    companion object {
        private const val TAG = "ProcessViewModel"
        private const val POLL_INTERVAL_MS = 3_000L
        private const val MAX_PACKAGE_ATTEMPTS = 2
        private const val EXIT_MARKER = "__BJ_EXIT__"
        // Public so other code can run the same ps forms; runPs tries PS_COMMAND first and falls
        // back to PS_FALLBACK_COMMAND.
        const val PS_COMMAND = "ps -A -o USER,PID,PPID,VSZ,RSS,S,NAME"
        const val PS_FALLBACK_COMMAND = "ps"
        private const val THREADS_COMMAND = "ps -A -T -o USER,PID,TID,S,CMD"
        private const val MINIMAL_PACKAGES_COMMAND =
            "echo __BJ_SYSTEM_PACKAGES__; pm list packages -s; echo __BJ_USER_PACKAGES__; pm list packages -3"
        // Prints a marker before each table; the dollar signs are escaped so Kotlin leaves them to
        // the target's shell.
        private const val SOCKETS_COMMAND =
            "for p in tcp tcp6 udp udp6 unix; do echo __BJ_NET_\${p}__; cat /proc/net/\$p 2>/dev/null; done"
    }
}
