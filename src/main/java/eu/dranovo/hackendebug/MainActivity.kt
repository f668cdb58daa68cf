/*
 * Lists the targets the in-app ADB server knows and tracks the one the tabs work on. listTargets
 * runs "devices -l" on the IO dispatcher through one lazily made AdbClient. parseDevices turns the
 * output into AndroidDevice objects, and showTargets fills the spinner with them and keeps or
 * changes the pick. selectDevice stores the pick in selectedDevice, which fragments read through
 * getDevice, and pushes it to DeviceSelectedListener fragments and a local broadcast. Listing runs
 * again on create, on each broadcast targetsReceiver gets and on scan. A settings fragment on the
 * back stack hides the tabs, and tip notification extras open a dialog that can switch tabs.
 */
package eu.dranovo.hackendebug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.commands.CommandsFragment
import eu.dranovo.hackendebug.commands.InteractiveShellService
import eu.dranovo.hackendebug.engagement.EngagementManager
import eu.dranovo.hackendebug.engagement.TipDialogFragment
import eu.dranovo.hackendebug.help.HelpDialog
import eu.dranovo.hackendebug.logcat.LeanLogcatFragment
import eu.dranovo.hackendebug.prefs.PrefsFragment
import eu.dranovo.hackendebug.processes.ProcessFragment
import eu.dranovo.hackendebug.utils.ConnectDialog
import eu.dranovo.hackendebug.utils.DeviceSelectedListener
import eu.dranovo.hackendebug.utils.ThemeManager
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The start: lists the targets the in-app ADB server knows, lets the user pick one and hosts the
 * commands, logcat and processes tabs that work on the picked target.
 */
class MainActivity : AppCompatActivity(), AdbDeviceHolder, ConnectDialog.ConnectDialogListener {

    companion object {
        private const val TAG = "MainActivity"

        /** Local broadcast LeanLogcatFragment and LogcatFragment restart on. */
        const val ACTION_DEVICE_SELECTED = LeanLogcatFragment.ACTION_DEVICE_SELECTED
        const val KEY_DEVICE = "key_device"
        /** UsbReceiber's forwarded USB attach */
        const val ACTION_USB_DEVICE_CONNECTED = "action.usb.device.connected"

        /**
         * ViewPager positions. TabsAdapter and tabFragment map them to fragments, and
         * handleTipExtras accepts a tab only in 0 until TAB_COUNT.
         */
        const val TAB_COMMANDS = 0
        const val TAB_LOGCAT = 1
        const val TAB_PROCESSES = 2
        private const val TAB_COUNT = 3

        // Extras EngagementManager puts on its tip notification's intent
        const val EXTRA_SHOW_TIP_DIALOG = "extra_show_tip_dialog"
        const val EXTRA_TIP_TITLE = "extra_tip_title"
        const val EXTRA_TIP_MSG = "extra_tip_msg"
        const val EXTRA_TARGET_TAB = "extra_target_tab"

        const val TAG_SETTINGS = "settings"
        const val TAG_TIP = "tip"
        private const val KEY_SELECTED_SERIAL = "key_selected_serial"
        private const val CODE_NOTIFICATION_PERM = 6670
    }

    /**
     * Survives configuration changes, so its flag can tell a rotation from a restart after the
     * process was killed.
     */
    private val viewModel: MainActivityViewModel by viewModels()

    /**
     * Null while no target is listed or none was picked yet; getDevice hands this to the tabs.
     */
    private var selectedDevice: AndroidDevice? = null
    /**
     * Serial from the saved state, used once by the first showTargets and then cleared.
     */
    private var restoredSerial: String? = null
    /**
     * When not empty it runs parallel to the spinner's entries, so spinner position i is
     * devices[i]. When empty, the spinner holds only the "no target" entry, which has no device.
     */
    private val devices = ArrayList<AndroidDevice>()

    private lateinit var targetSpinner: Spinner
    private lateinit var targetAdapter: ArrayAdapter<String>
    lateinit var viewPager: ViewPager
        private set
    private lateinit var mainPane: View
    private lateinit var settingsContainer: View

    /**
     * Written on the IO dispatcher in listTargets and cleared on the main thread in onDestroy.
     */
    @Volatile
    private var adbClient: AdbClient? = null

    /**
     * Each of the filtered actions leads to a new listing. Only a connect result that carries an
     * error also shows a toast.
     */
    private val targetsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "received=${intent.action}")
            if (intent.action == ConnectionService.ACTION_ADB_CONNECT_RESULT) {
                intent.getStringExtra(ConnectionService.KEY_ERROR)?.let {
                    Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show()
                }
            }
            listTargets()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so the stored theme does not recreate the activity
        ThemeManager.applyStoredTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A saved state without a retained instance (and so with a new ViewModel) means the
        // system killed the process: the in-app ADB server lost its targets, so the saved
        // selection is not restored.
        if (savedInstanceState != null && lastNonConfigurationInstance == null) {
            viewModel.appWasKilledBySystemAndRestarted = true
        }
        if (!viewModel.appWasKilledBySystemAndRestarted) {
            restoredSerial = savedInstanceState?.getString(KEY_SELECTED_SERIAL)
        }

        // Started on every create; the listTargets call at the end of onCreate queries this
        // server.
        startService(Intent(this, AdbServerService::class.java))

        mainPane = findViewById(R.id.main_pane)
        settingsContainer = findViewById(R.id.settings_container)
        initTargetSpinner()
        initTabs()

        // The direct call after the listener covers a settings fragment the system restored, which
        // must hide the tabs at once.
        supportFragmentManager.addOnBackStackChangedListener { updateSettingsVisibility() }
        updateSettingsVisibility()

        // A restored activity does not show a second tip dialog; see handleTipExtras.
        handleTipExtras(intent, savedInstanceState != null)

        // Asked only on a fresh start on API 33 and up, not again after each rotation.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), CODE_NOTIFICATION_PERM
            )
        }

        val filter = IntentFilter().apply {
            addAction(ConnectionService.ACTION_ADB_CONNECT_RESULT)
            addAction(ACTION_USB_DEVICE_CONNECTED)
            addAction(InteractiveShellService.ACTION_ADB_DEVICE_CONNECTED)
            addAction(InteractiveShellService.ACTION_ADB_DEVICE_DISCONNECTED)
        }
        // Paired with unregisterReceiver in onDestroy.
        regRec(targetsReceiver, filter)

        listTargets()
    }

    override fun onStart() {
        super.onStart()
        EngagementManager.onAppForegrounded(this)
    }

    override fun onStop() {
        super.onStop()
        // A rotation is no trip to the background
        if (!isChangingConfigurations) {
            EngagementManager.onAppBackgrounded(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate unless the process was killed in between.
        outState.putString(KEY_SELECTED_SERIAL, selectedDevice?.serial)
    }

    override fun onDestroy() {
        unregisterReceiver(targetsReceiver)
        // The field is cleared before the client is destroyed. A failure in destroyAdbClient is
        // only logged, so super.onDestroy still runs.
        adbClient?.let { client ->
            adbClient = null
            try {
                client.destroyAdbClient()
            } catch (e: Exception) {
                logException(e)
            }
        }
        super.onDestroy()
    }

    /**
     * The AdbDeviceHolder answer the tabs read; null when no target is picked.
     */
    override fun getDevice(): AndroidDevice? = selectedDevice

    private fun initTargetSpinner() {
        targetSpinner = findViewById(R.id.spinner_targets)
        targetAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ArrayList<String>())
        targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        targetAdapter.add(getString(R.string.no_target))
        targetSpinner.adapter = targetAdapter
        targetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The "no target" entry has no device and is ignored. Picking the serial already
            // selected does nothing, so the setSelection in showTargets does not cause a second
            // selectDevice.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val device = devices.getOrNull(position) ?: return
                if (device.serial != selectedDevice?.serial) {
                    selectDevice(device)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun initTabs() {
        viewPager = findViewById(R.id.pager)
        // A limit of 2 keeps all three tab fragments alive. That way selectDevice reaches each
        // listener, and tabFragment finds each tab.
        viewPager.offscreenPageLimit = TAB_COUNT - 1
        viewPager.adapter = TabsAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
    }

    /**
     * Only the visible tab is resumed; the others stay started.
     */
    private inner class TabsAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount() = TAB_COUNT

        /**
         * The else branch serves TAB_PROCESSES.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            TAB_COMMANDS -> CommandsFragment()
            TAB_LOGCAT -> LeanLogcatFragment()
            else -> ProcessFragment()
        }

        override fun getPageTitle(position: Int): CharSequence = getString(
            when (position) {
                TAB_COMMANDS -> R.string.tab_commands
                TAB_LOGCAT -> R.string.tab_logcat
                else -> R.string.tab_processes
            }
        )
    }

    /** The fragment FragmentPagerAdapter added for a tab, null before it was made. */
    private fun tabFragment(position: Int): Fragment? =
        supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position")

    /**
     * Lists the targets ("devices -l") off the main thread and shows them.
     */
    fun listTargets() {
        // lifecycleScope ties the job to the activity. One client is made and reused. A failure
        // yields null output, which parses to an empty list and shows the "no target" entry.
        lifecycleScope.launch {
            val output = withContext(Dispatchers.IO) {
                try {
                    val client = adbClient ?: AdbClient(AdbServerService.getClientToken(this@MainActivity))
                        .also { adbClient = it }
                    client.execAdbCommand(null, "devices", "-l")
                } catch (e: Exception) {
                    logException(e)
                    null
                }
            }
            Log.d(TAG, "devices: $output")
            // Parsing and showing run back on the main thread, where the spinner and
            // selectedDevice are touched.
            showTargets(parseDevices(output))
        }
    }

    /**
     * Reads adb's "devices -l" lines: serial, state, then key:value pairs (product, model, device,
     * usb). Headers and daemon messages are skipped.
     */
    private fun parseDevices(output: String?): List<AndroidDevice> {
        // Example: "emulator-5554 device product:sdk model:Pixel_6 usb:1-1" gives serial
        // emulator-5554, stateStr "device", authorised state, model Pixel_6 and devpath 1-1. Any
        // state other than "unauthorized", such as "offline", is marked authorised.
        val result = ArrayList<AndroidDevice>()
        output?.lineSequence()?.forEach { raw ->
            val line = raw.trim()
            // Skips the "List of devices attached" header and daemon lines that start with "*".
            if (line.isEmpty() || line.startsWith("List of devices") || line.startsWith("*")) return@forEach
            val tokens = line.split(Regex("\\s+"))
            if (tokens.size < 2) return@forEach
            val device = AndroidDevice()
            device.serial = tokens[0]
            device.stateStr = tokens[1]
            device.state = if (tokens[1] == "unauthorized") AndroidDevice.DeviceState.ADB_UNAUTHORISED
            else AndroidDevice.DeviceState.ADB_AUTHORISED
            // Unknown keys such as transport_id are dropped. A token without ':' gets an empty
            // value.
            tokens.drop(2).forEach { pair ->
                val value = pair.substringAfter(':', "")
                when (pair.substringBefore(':')) {
                    "product" -> device.product = value
                    "model" -> device.model = value
                    "device" -> device.device = value
                    "usb" -> device.devpath = value
                }
            }
            result.add(device)
        }
        return result
    }

    private fun targetLabel(device: AndroidDevice): String {
        // Example: model "Pixel_6", serial "abc", state "device" gives "Pixel 6 (abc)". With no
        // model and state "unauthorized" it gives "abc (abc) - unauthorized".
        val name = device.model?.replace('_', ' ') ?: device.serial
        val state = if (device.stateStr == "device") "" else " - ${device.stateStr}"
        return "$name (${device.serial})$state"
    }

    private fun showTargets(list: List<AndroidDevice>) {
        // A listing may finish while the activity is being destroyed.
        if (isDestroyed) return
        devices.clear()
        devices.addAll(list)
        targetAdapter.clear()
        // Here selectedDevice is cleared without selectDevice, so neither the listeners nor the
        // broadcast run.
        if (list.isEmpty()) {
            targetAdapter.add(getString(R.string.no_target))
            selectedDevice = null
            return
        }
        targetAdapter.addAll(list.map { targetLabel(it) })

        // Keeps the current (or restored) pick while it is listed, else picks the first target
        val current = selectedDevice ?: restoredSerial?.let { AndroidDevice().apply { serial = it } }
        restoredSerial = null
        val idx = AndroidDevice.findDeviceIdx(list, current).takeIf { it >= 0 } ?: 0
        targetSpinner.setSelection(idx)
        val device = list[idx]
        val previous = selectedDevice
        // Listeners hear only of a real change. That means another serial, or the same serial in a
        // new state, such as "unauthorized" turning into "device". Otherwise only the fresh object
        // is stored.
        if (previous == null || previous.serial != device.serial || previous.stateStr != device.stateStr) {
            selectDevice(device)
        } else {
            selectedDevice = device
        }
    }

    /**
     * Makes device the target of the tabs: DeviceSelectedListener fragments are told directly,
     * the logcat tabs through the local broadcast.
     */
    fun selectDevice(device: AndroidDevice) {
        Log.d(TAG, "Selected $device")
        selectedDevice = device
        // Only fragments of this manager are asked; the kept-alive tabs are among them.
        supportFragmentManager.fragments.filterIsInstance<DeviceSelectedListener>()
            .forEach { it.onDeviceSelected(device) }
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(ACTION_DEVICE_SELECTED).putExtra(KEY_DEVICE, device))
    }

    /**
     * The connect itself runs in ConnectionService. targetsReceiver lists the targets again on
     * ACTION_ADB_CONNECT_RESULT and shows any error it carries.
     */
    override fun onConnect(address: String) {
        startService(
            Intent(this, ConnectionService::class.java)
                .setAction(ConnectionService.ACTION_ADB_CONNECT)
                .putExtra(ConnectionService.KEY_IP_ADDRESS, address)
        )
    }

    /**
     * The address is not used; the targets are simply listed again.
     */
    override fun onScan(address: String) {
        listTargets()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val inSettings = isSettingsShown()
        // Connect, help and settings are hidden while the settings are shown.
        for (id in intArrayOf(R.id.action_connect, R.id.action_help, R.id.action_settings)) {
            menu.findItem(id)?.isVisible = !inSettings
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_connect -> ConnectDialog.create().show(supportFragmentManager)
            R.id.action_help -> HelpDialog().show(supportFragmentManager)
            R.id.action_settings -> showSettings()
            // Up is enabled only in the settings, where this pops them.
            android.R.id.home -> onBackPressedDispatcher.onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun isSettingsShown() = supportFragmentManager.findFragmentByTag(TAG_SETTINGS) != null

    private fun showSettings() {
        // Keeps a second PrefsFragment from stacking on the back stack.
        if (isSettingsShown()) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings_container, PrefsFragment(), TAG_SETTINGS)
            .addToBackStack(TAG_SETTINGS)
            .commit()
    }

    /**
     * Settings cover the tabs; back (or up) pops them and shows the tabs again.
     */
    private fun updateSettingsVisibility() {
        val inSettings = isSettingsShown()
        mainPane.visibility = if (inSettings) View.GONE else View.VISIBLE
        settingsContainer.visibility = if (inSettings) View.VISIBLE else View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(inSettings)
        title = getString(if (inSettings) R.string.action_settings else R.string.app_name)
        // The tabs' own actions belong to the tabs, not to the settings
        for (position in 0 until TAB_COUNT) {
            // Only the current tab's menu shows, and none while the settings cover the tabs.
            tabFragment(position)?.setMenuVisibility(!inSettings && position == viewPager.currentItem)
        }
        // Commands may have been unhidden in the settings; the tabs were not paused meanwhile
        if (!inSettings) (tabFragment(TAB_COMMANDS) as CommandsFragment?)?.loadCommands()
        // Reruns onPrepareOptionsMenu to match the new state.
        invalidateOptionsMenu()
    }

    /**
     * Shows the tip a tapped tip notification carries. Its button selects the tip's tab when this
     * version has that tab. A dialog the system restored gets its action back.
     */
    private fun handleTipExtras(intent: Intent, restored: Boolean) {
        if (!intent.getBooleanExtra(EXTRA_SHOW_TIP_DIALOG, false)) return
        // Example: tab 1 gets a tip_show_tab button whose tap moves the pager to logcat. A missing
        // extra (-1) or a tab of 3 or more gets no button and no action.
        val tab = intent.getIntExtra(EXTRA_TARGET_TAB, -1)
        val hasTab = tab in 0 until TAB_COUNT
        var dialog = supportFragmentManager.findFragmentByTag(TAG_TIP) as TipDialogFragment?
        if (dialog == null && !restored) {
            dialog = TipDialogFragment.newInstance(
                intent.getStringExtra(EXTRA_TIP_TITLE) ?: "",
                intent.getStringExtra(EXTRA_TIP_MSG) ?: "",
                if (hasTab) getString(R.string.tip_show_tab) else null
            )
            dialog.show(supportFragmentManager, TAG_TIP)
        }
        if (hasTab) {
            dialog?.onActionListener = { viewPager.currentItem = tab }
        }
    }
}
