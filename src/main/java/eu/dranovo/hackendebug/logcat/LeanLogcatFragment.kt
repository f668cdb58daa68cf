/*
 * Streams the selected device's logcat output into a filterable RecyclerView. start() launches one
 * IO coroutine that connects through adbClient, retrying every 3 seconds, and pushes each line it
 * reads into a buffer. A child loop drains that buffer every 200 ms on the main thread into
 * unfilteredListItems, trims it to MAX_LIST_ENTRIES and reapplies the adapter's filter. stop()
 * cancels the job, disconnects the connection in the background and clears the list, and restart()
 * chains the two for swipe-to-refresh and device broadcasts. onResume registers the receivers and
 * starts streaming, onPause undoes both, and the search query and follow flag are kept across
 * recreation through the saved instance state.
 */
package eu.dranovo.hackendebug.logcat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.ShellConnection
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.regRec
import java.io.BufferedWriter
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LeanLogcatFragment : Fragment() {

    companion object {
        internal const val TAG = "LeanLogcat"
        /**
         * Upper bound on kept lines: with 14900 held and 300 new, the batching loop removes the
         * oldest 200 so 15000 remain.
         */
        internal const val MAX_LIST_ENTRIES = 15000
        /** Local broadcast of the host's target selection; the stream restarts on it. */
        const val ACTION_DEVICE_SELECTED = "bugjaeger.action.device.selected"
    }

    /**
     * Lazy, so requireContext() runs only on first use, which start() reaches after the fragment
     * is attached.
     */
    private val adbClient: AdbClient2 by lazy { AdbClient2(AdbServerService.getClientToken(requireContext())) }

    internal var adapter: LogcatAdapter? = null
    private var layoutManager: FixLinearLayoutManager? = null
    var logList: RecyclerView? = null

    /**
     * Written by the IO coroutine and taken by stop() on the main thread; both go through
     * connectionLock.
     */
    @Volatile
    private var logcatConnection: ShellConnection? = null
    /** Guards storing logcatConnection against stop() taking it. */
    private val connectionLock = Any()
    private var logcatJob: Job? = null

    private var searchView: SearchView? = null
    private var searchItem: MenuItem? = null
    private var logcatPauseItem: MenuItem? = null
    private var adbDeviceHolder: AdbDeviceHolder? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * The empty string means no filter; it can become null after a restore, which the menu code
     * checks for.
     */
    internal var filterStr: String? = ""
    /**
     * True while the list follows the newest line; the pause item flips it and each batch passes
     * it to the adapter.
     */
    internal var scrollToLastLine = true
    /**
     * Full history, shared with LogcatAdapter by reference, so lines appended here reach the
     * screen once the filter is reapplied.
     */
    internal val unfilteredListItems = ArrayList<String>()

    /**
     * Restarts the stream on adb connect and disconnect broadcasts; registered in onResume and
     * unregistered in onPause.
     */
    private val deviceChange: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.d(TAG, "Device change detected ${action!!}")

            when (action) {
                "action.adb.device.connected" -> {
                    Log.d(TAG, "Device connected ${intent.getStringExtra("key_serial")}")
                    restart()
                }
                "action.adb.device.disconnected" -> {
                    Log.d(TAG, "Device disconnected ${intent.getStringExtra("key_serial")}")
                    restart()
                }
            }
        }
    }

    /**
     * Restarts on every ACTION_DEVICE_SELECTED local broadcast, without reading the intent.
     */
    private val deviceSelectionReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            restart()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d(TAG, "onCreateView")
        val v = inflater.inflate(R.layout.logcat_fragment, container, false)
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        initView(v)
        return v
    }

    private fun initView(v: View) {
        swipeRefreshLayout = v.findViewById(R.id.swiperefresh)
        swipeRefreshLayout!!.setOnRefreshListener {
            restart()
        }

        logList = v.findViewById(R.id.rv_log_list)
        logList!!.setHasFixedSize(true)

        layoutManager = FixLinearLayoutManager(context)
        logList!!.layoutManager = layoutManager
        adapter = LogcatAdapter(unfilteredListItems, logList)
        logList!!.adapter = adapter

        adapter!!.notifyDataSetChanged()
        // Returning false leaves the touch to the RecyclerView, so scrolling still works after the
        // keyboard is hidden.
        logList!!.setOnTouchListener({ _, _ ->
            Utils.hideSoftKeyboard(context, view)
            false
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.logcat_menu, menu)
        Utils.fixSearchViewColor(requireContext(), menu)
        searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem!!.actionView as SearchView
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                filterStr = query
                adapter!!.filter.filter(query)
                searchView!!.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                filterStr = newText
                adapter!!.filter.filter(newText)
                return true
            }
        })
        searchView!!.setIconifiedByDefault(true)
        // When the menu is rebuilt with a non-empty query, the search view is reopened and the
        // query is re-submitted.
        if (filterStr != null && filterStr!!.isNotEmpty()) {
            Log.d(TAG, "restoring filterStr")
            searchView!!.setIconified(false)
            searchItem!!.expandActionView()
            // Posted so setQuery runs after the expand; submit=true routes it through
            // onQueryTextSubmit, which reapplies the filter.
            searchView!!.post { searchView!!.setQuery(filterStr, true) }
            searchView!!.clearFocus()
        }
        logcatPauseItem = menu.findItem(R.id.action_pause)
        // The icon shows the current state: pause while following the last line, play while
        // paused.
        if (scrollToLastLine) {
            logcatPauseItem?.icon = requireContext().resources.getDrawable(R.drawable.ic_pause_circle_outline_blue_24dp, null)
        } else {
            logcatPauseItem?.icon = requireContext().resources.getDrawable(R.drawable.ic_play_circle_outline_blue_24dp, null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_go_bottom -> logList!!.scrollToPosition(adapter!!.itemCount - 1)
            R.id.action_go_top -> logList!!.scrollToPosition(0)
            R.id.action_pause -> {
                scrollToLastLine = !scrollToLastLine
                Log.d(TAG, "scrollToLastLine=$scrollToLastLine")
                if (scrollToLastLine) {
                    item.setIcon(requireContext().resources.getDrawable(R.drawable.ic_pause_circle_outline_blue_24dp, null))
                } else {
                    item.setIcon(requireContext().resources.getDrawable(R.drawable.ic_play_circle_outline_blue_24dp, null))
                }
            }
            R.id.action_share -> {
                // Refilters with the current query so getFilteredData() reflects the latest lines
                // before the message is built.
                adapter?.filter?.filter(filterStr)
                adapter?.notifyDataSetChanged()
                val log = Utils.buildMsg(adapter!!.getFilteredData(), getString(R.string.share_msg_footer))
                log?.let {
                    // Over 3000 characters the log is written to a cache file and shared as a
                    // file; shorter logs go out as plain text.
                    if (log.length > 3000) { // Too long to be sent as text message
                        generateLogFile(log.toString())?.let { logFilePath ->
                            Utils.shareFile(
                                context,
                                getString(R.string.share_msg_subject_log),
                                getString(R.string.share_msg_footer),
                                logFilePath
                            )
                        }
                    } else {
                        Utils.share(
                            requireContext(),
                            getString(R.string.share_msg_subject_log),
                            log.toString()
                        )
                    }
                    Analytics.logAnalyticsEvent(context, "share_log")
                } ?: Utils.showShortToast(context, getString(R.string.share_no_data))
            }
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // When the page becomes visible with a non-empty query, the search view is reopened to
        // show it.
        if (isVisibleToUser) {
            filterStr?.let {
                if (filterStr!!.isNotEmpty()) {
                    searchItem?.expandActionView()
                    searchView?.setIconified(false)
                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement AdbDeviceHolder, adbDeviceHolder stays null and start()
        // never connects.
        if (context is AdbDeviceHolder) {
            Log.d(TAG, "onAttach() context is AdbDeviceHolder")
            this.adbDeviceHolder = context
        }
    }

    override fun onResume() {
        super.onResume()
        registerDeviceConnectedReceiver()
        registerDeviceSelectedReceiver()
        // Receivers are registered before start() so a device change arriving during the first
        // connect still restarts the stream.
        start()
        Utils.hideSoftKeyboard(context, view)
    }

    override fun onPause() {
        super.onPause()
        requireContext().unregisterReceiver(deviceChange)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(deviceSelectionReceiver)
        // Runs after the receivers are removed, so no broadcast can restart the stream once the
        // fragment is paused.
        stop()
    }

    /** The file's path, or null (after a toast) when it could not be written. */
    private fun generateLogFile(logStr: String): String? {
        // Always the same file, so each share overwrites the previous log.
        val logFilePath = requireContext().cacheDir.absolutePath + "/log.txt"
        try {
            BufferedWriter(FileWriter(logFilePath)).use { writer -> writer.write(logStr) }
        } catch (e: IOException) {
            e.printStackTrace()
            Utils.showShortToast(context, getString(R.string.error_x, e.message))
            return null
        }
        return logFilePath
    }

    fun start() {
        Log.d(TAG, "start()")
        // A job counts as running until stop() cancels it, even after its stream has ended,
        // because its batching child only exits on cancellation; restart() clears it first.
        if (logcatJob?.isActive == true) {
            Log.d(TAG, "Logcat job already running.")
            return
        }

        val device = adbDeviceHolder?.device
        if (device == null) {
            Log.w(TAG, "No device selected, not starting logcat.")
            // Stops a swipe-to-refresh spinner that would otherwise stay visible when no device is
            // selected.
            swipeRefreshLayout?.isRefreshing = false
            return
        }

        // Keep retrying the connection until it succeeds or the job is cancelled
        logcatJob = lifecycleScope.launch(Dispatchers.IO) {
            // Shared by the read callback and the batching loop; every copy, clear and add holds
            // its monitor.
            val lineBuffer = ArrayList<String>()

            // Batching loop for UI updates
            launch {
                while (isActive) {
                    try {
                        delay(200)
                        if (lineBuffer.isNotEmpty()) {
                            val itemsToPost: List<String>
                            synchronized(lineBuffer) {
                                itemsToPost = lineBuffer.toList()
                                lineBuffer.clear()
                            }
                            // The list and the adapter are touched only here on the main thread.
                            withContext(Dispatchers.Main) {
                                swipeRefreshLayout?.isRefreshing = false
                                unfilteredListItems.addAll(itemsToPost)
                                if (unfilteredListItems.size > MAX_LIST_ENTRIES) {
                                    // Drops the oldest lines so at most MAX_LIST_ENTRIES remain.
                                    unfilteredListItems.subList(0, unfilteredListItems.size - MAX_LIST_ENTRIES).clear()
                                }
                                adapter?.setScrollToLastLine(scrollToLastLine)
                                // Filtering is what hands the new lines to the adapter, since it
                                // shows filtered data.
                                adapter?.filter?.filter(filterStr)
                            }
                        }
                    } catch (e: Throwable) { // Catch all errors in the UI updater loop
                        Log.e(TAG, "UI logcat updater loop failed", e)
                    }
                }
            }

            // Connection loop
            var connected = false
            // Retries only until a connection is stored. After connected=true, a read that returns
            // or throws ends the loop, and no reconnect follows until a restart.
            while(isActive && !connected) {
                try {
                    Log.d(TAG, "Attempting to connect logcat...")
                    // With a cancelled job, the catch below only logs and the loop ends because
                    // isActive is false.
                    val connection = adbClient.connectLogcat(device)
                    // Stored so stop() can disconnect this connection. A job that stop() cancelled
                    // while it connected disconnects it here instead, so it never replaces the
                    // connection of a following start().
                    synchronized(connectionLock) {
                        if (isActive) logcatConnection = connection else connection.disconnect()
                    }
                    connected = true
                    Log.d(TAG, "Logcat connected, starting stream read.")

                    connection.read { logcatLine ->
                        val lines = logcatLine.split('\n').filter { it.isNotBlank() }
                        if(lines.isNotEmpty()) {
                            synchronized(lineBuffer) { lineBuffer.addAll(lines) }
                        }
                    }

                } catch (e: Throwable) { // Catch all errors from connection and streaming
                    if (isActive) {
                        Log.e(TAG, "Failed to connect or read logcat: ${e.message}. Retrying in 3s...", e)
                        // A cancellation during this delay throws out of the job, ending it.
                        delay(3000)
                    } else {
                        Log.d(TAG, "Logcat job cancelled during connection attempt.")
                    }
                }
            }
            Log.d(TAG, "Logcat coroutine finished.")
            // The connection loop is done, but the job stays active while its batching child runs.
            withContext(Dispatchers.Main) {
                swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    /**
     * Must run on the main thread, since it clears the list shared with the adapter.
     */
    fun stop() {
        Log.d(TAG, "stop()")
        if (logcatJob?.isActive == true) {
            logcatJob?.cancel()
        }
        // Cleared so the next start() does not see an old job and return early.
        logcatJob = null

        // Disconnecting runs on the IO dispatcher instead of the main thread. The connection is
        // taken now, so a following start()'s new connection is not the one disconnected.
        val connection = synchronized(connectionLock) { logcatConnection.also { logcatConnection = null } }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                connection?.disconnect()
                Log.d(TAG, "Logcat connection disconnected.")
            } catch (e: Exception) {
                Log.e(TAG, "Error disconnecting logcat socket", e)
            }
        }
        // The history is discarded, so a restart begins with an empty list.
        unfilteredListItems.clear()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Used by swipe-to-refresh and every device broadcast; stop() clears logcatJob, so start()
     * always launches a fresh job.
     */
    fun restart() {
        stop()
        start()
    }

    /**
     * Empties the history without touching the stream; new lines keep arriving in later batches.
     */
    fun clearLog() {
        unfilteredListItems.clear()
        adapter?.notifyDataSetChanged()
    }

    private fun registerDeviceConnectedReceiver() {
        val filter = IntentFilter().apply {
            addAction("action.adb.device.connected")
            addAction("action.adb.device.disconnected")
        }
        requireContext().regRec(deviceChange, filter)
    }

    private fun registerDeviceSelectedReceiver() {
        val filter = IntentFilter(ACTION_DEVICE_SELECTED)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(deviceSelectionReceiver, filter)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the query and the follow flag survive recreation; the log lines do not.
        outState.putString("filterStr", filterStr)
        outState.putBoolean("scrollToLastLine", scrollToLastLine)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            filterStr = savedInstanceState.getString("filterStr")
            // A bundle without the key restores false, so following stops rather than resumes.
            scrollToLastLine = savedInstanceState.getBoolean("scrollToLastLine", false)
        }
    }
}
