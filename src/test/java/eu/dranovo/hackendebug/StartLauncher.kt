/*
 * Prints what the main screen shows after connecting, through the connect dialog, to the address
 * in the target system property. It takes the same path as the tests: set up MainActivity, run the
 * recorded services, fill the dialog, then wait. It asserts nothing and only reports what it sees.
 */
package eu.dranovo.hackendebug

import android.widget.Spinner
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches MainActivity, connects to -Dtarget (127.0.0.1:5555 by default) through the
 * connect dialog, selects it and prints the main screen. Run alone with -Dtest=StartLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {
    @Test
    fun start() {
        // A blank property falls back to the default just as an unset one does.
        val target = System.getProperty("target")?.takeIf { it.isNotBlank() } ?: "127.0.0.1:5555"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppDriver.runStartedServices()
        println("Connecting to $target through the connect dialog")
        AppDriver.connectThroughDialog(a, target)
        val serial = if (':' in target) target else "$target:5555"
        // Waiting ends on either a selection or any toast, since a failed connect shows its error
        // as a toast; after 20 s without either it reports no answer.
        if (!AppDriver.waitFor { a.device?.serial == serial || ShadowToast.getTextOfLatestToast() != null })
            println("No answer from $target")
        ShadowToast.getTextOfLatestToast()?.let { println("Error shown: $it") }
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        val menu = AppDriver.optionsMenu(a)
        println("==== Main screen ====")
        println("Title: ${a.title}")
        println("Target: ${a.findViewById<Spinner>(R.id.spinner_targets).selectedItem}")
        a.device?.let { println("Selected: ${it.serial} model=${it.model} state=${it.stateStr}") }
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") {
            tabs.getTabAt(it)!!.text.toString() + if (it == tabs.selectedTabPosition) " (shown)" else "" })
        // Only visible items are listed, as the action bar would show them.
        println("Actions: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }
            .joinToString(" | ") { it.title.toString() })
    }
}
