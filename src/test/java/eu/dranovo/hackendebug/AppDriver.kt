package eu.dranovo.hackendebug

import android.app.Service
import android.os.Looper
import android.view.Menu
import android.view.Window
import androidx.appcompat.view.menu.MenuBuilder
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.utils.ConnectDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the app under Robolectric as a user and the system would (tests and StartLauncher). */
object AppDriver {
    /** Robolectric only records started services: runs the ADB server and connection ones. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className)
            if (cls == AdbServerService::class.java || cls == ConnectionService::class.java)
                Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    /** The action bar's menu as the activity and its shown tab fill it. */
    fun optionsMenu(a: MainActivity): Menu = MenuBuilder(a).also {
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, it); a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, it)
    }

    fun waitFor(ms: Long = 20000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Plug action, address typed into the dialog ("a.b.c.d[:port]"), Connect. */
    fun connectThroughDialog(a: MainActivity, address: String) {
        shadowOf(a).clickMenuItem(R.id.action_connect)
        shadowOf(Looper.getMainLooper()).idle()
        val d = (a.supportFragmentManager.findFragmentByTag(ConnectDialog::class.java.name) as DialogFragment).requireDialog()
        val parts = address.split('.', limit = 4)
        listOf(R.id.tv_ip_address0, R.id.tv_ip_address1, R.id.tv_ip_address2, R.id.tv_ip_address3)
            .forEachIndexed { i, id -> d.findViewById<TextView>(id).text = parts[i] }
        d.findViewById<TextView>(R.id.but_connect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()
    }
}
