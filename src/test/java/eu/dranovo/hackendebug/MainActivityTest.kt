/*
 * Checks MainActivity under Robolectric through the AppDriver helpers. The first test looks only
 * at what activity setup produces: the recorded ADB server start, three tabs with their fragments,
 * the action menu, the help dialog and the forwarding of a USB attach. The second test drives the
 * connect dialog against a StandInAdbd target on a free port. It connects once successfully, then
 * tries a refused port, then reopens a cancelled dialog. Its finally block disconnects the serial
 * and closes the target, so no connection to that port remains for later tests.
 */
package eu.dranovo.hackendebug

import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.widget.Spinner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.UsbReceiber
import eu.dranovo.hackendebug.commands.CommandsFragment
import eu.dranovo.hackendebug.help.HelpDialog
import eu.dranovo.hackendebug.logcat.LeanLogcatFragment
import eu.dranovo.hackendebug.processes.ProcessFragment
import eu.dranovo.hackendebug.utils.ConnectDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInAdbd

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsServerWithTabsAndActions() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records the start, and nextStartedService consumes that record, so this
        // reads it before anything else takes it; the first recorded start must be the ADB server.
        assertEquals(AdbServerService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Commands", "Logcat", "Processes"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(setOf(CommandsFragment::class.java, LeanLogcatFragment::class.java, ProcessFragment::class.java),
            a.supportFragmentManager.fragments.map { it.javaClass }.toSet())
        // optionsMenu fills a detached MenuBuilder through the activity's own panel callbacks, so
        // these titles are the ones the action bar would get.
        val menu = AppDriver.optionsMenu(a)
        assertEquals(listOf("Connect", "Help", "Settings"),
            listOf(R.id.action_connect, R.id.action_help, R.id.action_settings).map { menu.findItem(it).title.toString() })
        shadowOf(a).clickMenuItem(R.id.action_help); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotNull(a.supportFragmentManager.findFragmentByTag(HelpDialog::class.java.name))
        // Opening the asset throws if help/index.html is not packaged, which fails the test.
        a.assets.open("help/index.html").close()
        // A forwarded USB attach reaches the app only, and the screen lists targets on it
        UsbReceiber().onReceive(a, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // The receiver is expected to re-broadcast as ACTION_USB_DEVICE_CONNECTED restricted to
        // this package; last() takes the newest broadcast the application recorded.
        val fwd = shadowOf(a.application).broadcastIntents.last()
        assertEquals(MainActivity.ACTION_USB_DEVICE_CONNECTED to a.packageName, fwd.action to fwd.`package`)
        // Some registered receiver's filter must accept the forwarded action, or the attach would
        // reach nobody in the app.
        assertTrue(shadowOf(a.application).registeredReceivers.any { it.intentFilter.hasAction(fwd.action) })
    }

    @Test
    fun connectThroughDialogSelectsTargetAndShowsErrors() {
        val t = StandInAdbd.start(0)
        val serial = "127.0.0.1:${t.port()}"
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val picked = ArrayList<AndroidDevice>()
            // Registered locally, so it only sees the in-process selection broadcast; each
            // selection appends its AndroidDevice, and last() below is the newest.
            LocalBroadcastManager.getInstance(a).registerReceiver(object : android.content.BroadcastReceiver() {
                override fun onReceive(c: android.content.Context, i: Intent) {
                    picked.add(i.getParcelableExtra(MainActivity.KEY_DEVICE)!!)
                }
            }, IntentFilter(MainActivity.ACTION_DEVICE_SELECTED))
            // Setup only recorded the server start; running it now means the server exists before
            // the dialog's connection needs it.
            AppDriver.runStartedServices()
            AppDriver.connectThroughDialog(a, serial)
            // waitFor idles the main looper every 50 ms for up to 20 s until the activity's
            // selected device has this serial.
            assertTrue(AppDriver.waitFor { a.device?.serial == serial })
            assertFalse(a.device!!.model.isNullOrEmpty())
            assertEquals("device", a.device!!.stateStr)
            assertTrue(a.findViewById<Spinner>(R.id.spinner_targets).selectedItem.toString().contains(serial))
            assertEquals(serial, picked.last().serial)

            // Nothing is expected to listen on loopback port 1, so the connect fails; the error
            // arrives as a toast while the earlier selection stays.
            AppDriver.connectThroughDialog(a, "127.0.0.1:1")
            assertTrue(AppDriver.waitFor { ShadowToast.getTextOfLatestToast()?.contains("unable to connect") == true })
            assertEquals(serial, a.device!!.serial)

            // The same dialog shows again after it was cancelled
            val dialog = ConnectDialog.create()
            // The same DialogFragment instance is shown twice, which only works if cancelling
            // removed it; adding an already added fragment fails.
            repeat(2) {
                dialog.show(a.supportFragmentManager)
                shadowOf(android.os.Looper.getMainLooper()).idle()
                assertTrue(dialog.isAdded)
                dialog.requireDialog().findViewById<android.view.View>(R.id.but_cancel).performClick()
                shadowOf(android.os.Looper.getMainLooper()).idle()
            }
        } finally {
            // Runs even when an assertion failed, so no connection to the port that is about to
            // close is left behind.
            AdbClient().execAdbCommand(null, "disconnect", serial)
            t.close()
        }
    }
}
