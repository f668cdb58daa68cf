/*
 * Shows the running processes of the ADB device that the host activity currently holds, and lets
 * the user filter, sort, search, pause, share, copy, signal or force-stop them. ProcessViewModel
 * owns all list state. The fragment forwards user actions to it and draws each emitted
 * ProcessUiState in render. onResume starts the view model for the current device and begins
 * package loading, and onPause stops both. Package info loads in two stages: a minimal list first,
 * then richer metadata fetched on the IO dispatcher under a timeout and merged over it. The
 * packageLoadJob field ensures that only the newest load marks loading as finished.
 */
package eu.dranovo.hackendebug.processes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.packages.PackageInfoModel
import eu.dranovo.hackendebug.utils.DeviceSelectedListener
import eu.dranovo.hackendebug.utils.Utils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Also receives device changes through DeviceSelectedListener, so a newly chosen device restarts
 * the view model without waiting for a resume.
 */
class ProcessFragment : Fragment(), DeviceSelectedListener {

    /**
     * Both view models are scoped to this fragment, so they survive configuration changes but not
     * removal of the fragment.
     */
    private val processViewModel: ProcessViewModel by viewModels()
    private val packageInfoModel: PackageInfoModel by viewModels()
    /**
     * Assigned in onViewCreated, before the collector that calls render is launched, so render
     * never sees it uninitialised.
     */
    private lateinit var adapter: ProcessAdapter
    /**
     * Non-null only while attached and only if the host context implements AdbDeviceHolder;
     * otherwise currentDevice returns null.
     */
    private var adbDeviceHolder: AdbDeviceHolder? = null
    /**
     * The coroutine of the most recent package load. It is used to cancel a superseded load, to
     * skip new loads in render while one is active, and for the identity check in its own finally
     * block.
     */
    private var packageLoadJob: Job? = null

    /**
     * The view references are nullable and cleared in onDestroyView, so the fragment holds no
     * views between view destruction and recreation.
     */
    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var statusView: TextView? = null
    private var filterButton: Button? = null
    private var sortButton: Button? = null
    private var pauseButton: ImageButton? = null
    private var emptyView: TextView? = null
    private var progressView: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.process_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.rv_process_list)
        swipeRefresh = view.findViewById(R.id.swiperefresh_processes)
        statusView = view.findViewById(R.id.tv_process_status)
        filterButton = view.findViewById(R.id.but_process_filter)
        sortButton = view.findViewById(R.id.but_process_sort)
        pauseButton = view.findViewById(R.id.but_process_pause)
        emptyView = view.findViewById(R.id.tv_process_empty)
        progressView = view.findViewById(R.id.progress_processes)

        // The icon lambda calls currentDevice on every request, so icons follow the device held at
        // bind time rather than at creation.
        adapter = ProcessAdapter(
            { packageName -> packageInfoModel.getIcon(currentDevice(), packageName) },
            ::showDetails,
            ::confirmForceStop,
            ::confirmSignal,
            ::copyProcessInfo
        )

        recyclerView?.apply {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            adapter = this@ProcessFragment.adapter
            // Returning false leaves the touch unconsumed, so scrolling and item clicks still work
            // after the keyboard is hidden.
            setOnTouchListener { _, _ ->
                // hide keyboard if open
                val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                false
            }
        }

        swipeRefresh?.setOnRefreshListener { processViewModel.refresh() }
        filterButton?.setOnClickListener { showFilterDialog() }
        sortButton?.setOnClickListener { showSortDialog() }
        pauseButton?.setOnClickListener { togglePaused() }

        // repeatOnLifecycle cancels both collectors when the view drops below STARTED and
        // relaunches them on restart. Tying them to viewLifecycleOwner ends them together with the
        // view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { processViewModel.uiState.collect(::render) }
                launch {
                    // A message that arrives while the view is not attached to a window is dropped
                    // rather than shown.
                    processViewModel.messages.collect { message ->
                        view.takeIf { it.isAttachedToWindow }
                            ?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).show() }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.process_menu, menu)
        Utils.fixSearchViewColor(context, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = getString(R.string.process_search_hint)
        // Restores the active query whenever the menu is rebuilt, such as after
        // invalidateOptionsMenu in togglePaused. The false argument avoids resubmitting it.
        searchView.setQuery(processViewModel.uiState.value.query, false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                processViewModel.setQuery(query)
                // The query is already applied on every change, so submitting only clears focus,
                // which hides the keyboard.
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                processViewModel.setQuery(newText)
                return true
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                shareProcesses()
                true
            }
            R.id.action_process_command_mode -> {
                showCommandModeDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        val device = currentDevice()
        // The device may be null here; loadPackageInfo also turns any device not in the "device"
        // state into null.
        processViewModel.start(device)
        loadPackageInfo(device)
    }

    override fun onPause() {
        processViewModel.stop()
        // Clearing the field lets render's isActive check and the next loadPackageInfo treat no
        // load as running.
        packageLoadJob?.cancel()
        packageLoadJob = null
        super.onPause()
    }

    override fun onDestroyView() {
        // Detaching the adapter releases the RecyclerView's hold on it before the view references
        // are dropped.
        recyclerView?.adapter = null
        recyclerView = null
        swipeRefresh = null
        statusView = null
        filterButton = null
        sortButton = null
        pauseButton = null
        emptyView = null
        progressView = null
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A safe cast, so a host that is not an AdbDeviceHolder leaves the field null instead of
        // throwing.
        adbDeviceHolder = context as? AdbDeviceHolder
    }

    override fun onDetach() {
        adbDeviceHolder = null
        super.onDetach()
    }

    override fun onDeviceSelected(device: AndroidDevice) {
        processViewModel.start(device)
        // When the fragment is not started, onResume will load package info later, so loading is
        // skipped here.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            loadPackageInfo(device)
        }
    }

    /**
     * Draws one state emission and may also start work. A device that is connected but not the
     * view model's selected one restarts monitoring and skips this frame. For example, if the
     * holder switched from device A to B, render calls start(B) and returns, and a later emission
     * is drawn.
     */
    private fun render(state: ProcessUiState) {
        val device = currentDevice()
        if (device?.stateStr == "device" && !processViewModel.isSelectedDevice(device)) {
            processViewModel.start(device)
            return
        }
        // Package loading is retried here once a process snapshot exists, no load is active, and
        // the view model still reports that package info is needed.
        if (
            state.hasProcessSnapshot &&
            packageLoadJob?.isActive != true &&
            processViewModel.needsPackageInfo(device)
        ) {
            loadPackageInfo(device)
        }
        adapter.submitList(state.processes)
        // While the applications filter is still classifying and has nothing to show, a spinner
        // appears instead of the empty message.
        val classifyingApps = state.filter == ProcessFilter.APPLICATIONS &&
            state.classifyingApplications &&
            state.processes.isEmpty()

        // The pull-to-refresh spinner shows only over existing rows, and the centred progress bar
        // only over an empty list. For example, loading with 0 processes shows the progress bar
        // and hides the empty text, while loading with 12 processes shows only the swipe spinner.
        swipeRefresh?.isRefreshing = state.loading && state.processes.isNotEmpty()
        progressView?.visibility = if (state.loading && state.processes.isEmpty() || classifyingApps) View.VISIBLE else View.GONE
        emptyView?.visibility = if (!state.loading && !classifyingApps && state.processes.isEmpty()) View.VISIBLE else View.GONE
        // The empty view doubles as the error display; without an error it shows the generic
        // no-results text.
        emptyView?.text = state.error ?: getString(R.string.process_no_results)

        // The first matching case wins: an error outranks the initial-loading text, which outranks
        // the paused notice. With none of them, the status line is hidden.
        val status = when {
            state.error != null -> state.error
            state.loading && !state.hasProcessSnapshot -> getString(R.string.process_loading)
            state.paused -> getString(R.string.process_auto_refresh_paused)
            else -> null
        }
        statusView?.visibility = if (status != null) View.VISIBLE else View.GONE
        statusView?.text = status
        filterButton?.text = if (state.filter == ProcessFilter.APPLICATIONS && state.classifyingApplications) {
            getString(R.string.process_filter_apps_loading)
        } else {
            // The count is the size of the list in the current state, so with 40 matching
            // processes the label shows 40 for the active filter.
            val countSource = state.processes.size
            val label = when (state.filter) {
                ProcessFilter.ALL -> R.string.process_filter_all_count
                ProcessFilter.APPLICATIONS -> R.string.process_filter_apps_count
                ProcessFilter.SYSTEM -> R.string.process_filter_system_count
            }
            getString(label, countSource)
        }
        sortButton?.text = getString(
            R.string.process_sort_button,
            getString(sortLabel(state.sort)),
            if (state.descending) getString(R.string.process_sort_down) else getString(R.string.process_sort_up)
        )
        val pauseLabel = getString(
            if (state.paused) R.string.process_resume_refresh else R.string.process_pause_refresh
        )
        pauseButton?.setImageResource(
            if (state.paused) {
                R.drawable.ic_play_circle_outline_blue_24dp
            } else {
                R.drawable.ic_pause_circle_outline_blue_24dp
            }
        )
        pauseButton?.contentDescription = pauseLabel
    }

    private fun togglePaused() {
        processViewModel.togglePaused()
        // Rebuilds the options menu after the paused state changes; onCreateOptionsMenu then
        // restores the search query.
        requireActivity().invalidateOptionsMenu()
    }

    private fun loadPackageInfo(device: AndroidDevice?) {
        // Only a device whose stateStr is "device" is used for packages; any other state is
        // handled as no device.
        val packageDevice = device?.takeIf { it.stateStr == "device" }
        if (!processViewModel.needsPackageInfo(packageDevice)) return

        // The previous load is cancelled before the view model is told that a new one begins, so
        // two loads never run for this fragment at once.
        packageLoadJob?.cancel()
        processViewModel.beginPackageInfoLoading(packageDevice)
        packageLoadJob = lifecycleScope.launch {
            try {
                // Stage one publishes the minimal list right away when it is non-empty. With no
                // device and no minimal data, the coroutine returns early, and the finally block
                // still runs.
                val minimalPackages = processViewModel.loadMinimalPackageInfo(packageDevice)
                if (minimalPackages.isNotEmpty()) {
                    processViewModel.setPackageInfo(packageDevice, minimalPackages)
                } else if (packageDevice == null) {
                    return@launch
                }

                // Stage two runs getPackages on the IO dispatcher with a 10-second limit. A
                // timeout or any ordinary exception yields an empty list, which keeps the
                // stage-one data in place.
                val richPackages = withTimeoutOrNull(PACKAGE_METADATA_TIMEOUT_MS) {
                    withContext(Dispatchers.IO) {
                        try {
                            packageInfoModel.getPackages(packageDevice)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                } ?: emptyList()
                if (richPackages.isNotEmpty()) {
                    processViewModel.setPackageInfo(
                        packageDevice,
                        (richPackages + minimalPackages).distinctBy { it.packageName }
                    )
                }
            } finally {
                // Only the job still stored in packageLoadJob ends the loading state, so a
                // cancelled older job cannot end the loading flag of the load that replaced it.
                if (packageLoadJob === coroutineContext[Job]) {
                    processViewModel.finishPackageInfoLoading(packageDevice)
                }
            }
        }
    }

    private fun showDetails(process: ProcessData) {
        processViewModel.loadDetails(process)
        // The tag check stops repeated taps from stacking several detail dialogs; the details are
        // still reloaded for the tapped process.
        if (childFragmentManager.findFragmentByTag("ProcessDetailDialog") == null) {
            ProcessDetailDialogFragment().show(childFragmentManager, "ProcessDetailDialog")
        }
    }

    private fun confirmForceStop(process: ProcessData) {
        // A process without a package name cannot be force-stopped, so no dialog is shown.
        val packageName = process.packageName ?: return
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.action_force_stop)
                .setMessage(
                    getString(
                        if (process.isSystemApp) {
                            R.string.process_confirm_force_stop_system
                        } else {
                            R.string.process_confirm_force_stop
                        },
                        packageName
                    )
                )
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.action_force_stop) { _, _ ->
                    processViewModel.forceStop(process)
                }
                .show()
    }

    private fun confirmSignal(process: ProcessData, signal: String) {
        // Only "KILL" selects the kill wording; any other signal name uses the terminate text,
        // while the title shows the actual signal name.
        val message = if (signal == "KILL") {
            getString(R.string.process_confirm_kill, process.name, process.pid)
        } else {
            getString(R.string.process_confirm_term, process.name, process.pid)
        }
        AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.process_send_signal_title, signal))
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.process_send) { _, _ -> processViewModel.signal(process, signal) }
                .show()
    }

    private fun showSortDialog() {
        val items = arrayOf(
                getString(R.string.sort_name),
                getString(R.string.process_sort_memory),
                getString(R.string.process_sort_pid),
                getString(R.string.process_sort_user),
                getString(R.string.process_sort_state)
        )
        // The picked position indexes ProcessSort.values() and the checked item is the current
        // sort's ordinal, so the labels must follow the enum's declaration order.
        val values = ProcessSort.values()
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.process_sort_title)
                .setSingleChoiceItems(items, processViewModel.uiState.value.sort.ordinal) { dialog, which ->
                    processViewModel.setSort(values[which])
                    dialog.dismiss()
                }
                .setNeutralButton(
                    if (processViewModel.uiState.value.descending) {
                        R.string.process_sort_ascending
                    } else {
                        R.string.process_sort_descending
                    }
                ) { _, _ -> processViewModel.toggleSortDirection() }
                .show()
    }

    private fun showFilterDialog() {
        val items = arrayOf(
                getString(R.string.process_filter_all),
                getString(R.string.process_filter_apps),
                getString(R.string.process_filter_system)
        )
        // As with sorting, the labels must follow the declaration order of ProcessFilter, because
        // ordinal and position are used interchangeably.
        val values = ProcessFilter.values()
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_filter)
                .setSingleChoiceItems(items, processViewModel.uiState.value.filter.ordinal) { dialog, which ->
                    processViewModel.setFilter(values[which])
                    dialog.dismiss()
                }
                .show()
    }

    private fun showCommandModeDialog() {
        // The item positions map to ProcessCommandMode by index, so the three labels must match
        // the enum's order.
        val values = ProcessCommandMode.values()
        val items = arrayOf(
                getString(R.string.process_command_standard),
                getString(R.string.process_command_su),
                getString(R.string.process_command_sudo)
        )
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.process_command_mode)
                .setMessage(R.string.process_command_mode_explanation)
                .setSingleChoiceItems(items, processViewModel.commandMode.ordinal) { dialog, which ->
                    processViewModel.setCommandMode(values[which])
                    dialog.dismiss()
                }
                .show()
    }

    private fun copyProcessInfo(process: ProcessData) {
        // Produces tab-separated key and value lines. PACKAGE is included only when known, and the
        // last line has no trailing newline.
        val text = buildString {
            appendLine("NAME\t${process.name}")
            process.packageName?.let { appendLine("PACKAGE\t$it") }
            appendLine("USER\t${process.user}")
            appendLine("PID\t${process.pid}")
            appendLine("PPID\t${process.ppid}")
            appendLine("STATE\t${process.state}")
            appendLine("RSS_KB\t${process.rssKb}")
            append("VSZ_KB\t${process.vszKb}")
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.processes), text))
        Snackbar.make(requireView(), R.string.process_copied, Snackbar.LENGTH_SHORT).show()
    }

    private fun shareProcesses() {
        // Shares the process list of the current UI state, which is the same list submitted to the
        // adapter.
        val processes = processViewModel.uiState.value.processes
        if (processes.isEmpty()) {
            Utils.showShortToast(context, getString(R.string.share_no_data))
            return
        }
        val msgLines = mutableListOf<String>()
        msgLines.add("USER\tPID\tPPID\tVSZ\tRSS\tSTAT\tNAME")
        processes.forEach { process ->
            msgLines.add("${process.user}\t${process.pid}\t${process.ppid}\t${process.vszKb}\t${process.rssKb}\t${process.state}\t${process.name}")
        }
        // If buildMsg returns null, nothing is shared and no analytics event is logged.
        val msg = Utils.buildMsg(msgLines, getString(R.string.share_msg_footer)) ?: return
        Utils.share(context, getString(R.string.share_msg_subject_process), msg.toString())
        Analytics.logAnalyticsEvent(context, "share_process_list")
    }

    private fun currentDevice(): AndroidDevice? {
        // Read at each call rather than cached, so it always reflects the holder's current device.
        return adbDeviceHolder?.device
    }

    private fun sortLabel(sort: ProcessSort): Int {
        return when (sort) {
            ProcessSort.NAME -> R.string.sort_name
            ProcessSort.MEMORY -> R.string.process_sort_memory
            ProcessSort.PID -> R.string.process_sort_pid
            ProcessSort.USER -> R.string.process_sort_user
            ProcessSort.STATE -> R.string.process_sort_state
        }
    }

    companion object {
        /**
         * The upper bound, in milliseconds, for the rich package metadata fetch in
         * loadPackageInfo; when it is reached, the minimal list stays in use.
         */
        private const val PACKAGE_METADATA_TIMEOUT_MS = 10_000L

        fun newInstance(string: String): ProcessFragment {
            val f = ProcessFragment()
            val args = Bundle()
            // The given string is stored in the fragment's arguments under the key "msg".
            args.putString("msg", string)
            f.arguments = args
            return f
        }
    }
}
