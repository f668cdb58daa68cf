/*
 * Exercises the settings screen and the engagement tips. The first test seeds one screenshot file
 * and one hidden command before the activity starts, then opens PrefsFragment through the settings
 * action. It walks the ADB fingerprint and its reset, screenshot clearing, premium-only switches,
 * enable rules between preferences, the hidden-command list and the theme. The second test checks
 * that the tip alarm follows the activity's visibility, that tips rotate through one notification,
 * and that the package-replaced notification depends on the version code. It also checks that
 * tapping a tip leads to its tab. The helpers p and userSets look up preferences by
 * string-resource keys and mimic a user edit.
 */
package eu.dranovo.hackendebug

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.*
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.commands.InteractiveShellService
import eu.dranovo.hackendebug.engagement.EngagementManager
import eu.dranovo.hackendebug.engagement.EngagementReceiver
import eu.dranovo.hackendebug.prefs.PrefsFragment
import eu.dranovo.hackendebug.screencap.ScreencapService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTipsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Keys are resolved through getString, so the lookup follows the resource values; the !! fails
     * at once if a key is not on the screen.
     */
    private fun <T : Preference> PrefsFragment.p(id: Int) = findPreference<T>(getString(id))!!
    /**
     * Like a real edit, the value is stored only after the change listener accepts it, so a
     * refused edit leaves the preference as it was; the return value is the listener's verdict.
     * Preference types other than the two listed get the listener call only.
     */
    private fun Preference.userSets(v: Any) = callChangeListener(v).also { ok ->
        if (ok) when (this) { is ListPreference -> value = v as String; is EditTextPreference -> text = v as String } }

    @Test
    fun settingsJobsAndRules() {
        // Both the directory and the file must exist before the activity starts, so the total
        // counts exactly one screenshot.
        val shots = File(ScreencapService.getScreenshotDir(app)).apply { mkdirs() }
        File(shots, "a.png").writeText("x")
        // commit writes synchronously, so the hidden set is on disk before the settings screen
        // reads it.
        app.getSharedPreferences(PrefsFragment.COMMAND_PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(PrefsFragment.KEY_HIDDEN_COMMANDS, setOf("Reboot device")).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(a).clickMenuItem(R.id.action_settings); idle()
        val f = a.supportFragmentManager.findFragmentByTag(MainActivity.TAG_SETTINGS) as PrefsFragment

        val fp = f.p<Preference>(R.string.adb_fingerprint).summary.toString()
        // The fingerprint must be sixteen uppercase hex byte pairs joined by colons, the form of
        // an MD5 digest.
        assertTrue(fp.matches(Regex("([0-9A-F]{2}:){15}[0-9A-F]{2}")))
        // Clearing the keys must lead to a new key pair, so the summary shown on the same
        // preference object changes.
        f.p<Preference>(R.string.adb_clear_keys).performClick()
        assertNotEquals(fp, f.p<Preference>(R.string.adb_fingerprint).summary.toString())

        val total = f.p<Preference>(R.string.key_total_screenshots)
        assertEquals("You stored 1 screenshots", total.title)
        f.p<Preference>(R.string.key_clear_all_screenshots).performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("You stored 0 screenshots", total.title)

        // Premium switches refuse and say so
        val premium = a.getString(R.string.only_available_in_premium_version)
        for (id in listOf(R.string.key_enable_mirroring_audio, R.string.key_enable_custom_install_args)) {
            // Reset on each pass so the assertion sees the toast from this click and not one left
            // over from the previous switch.
            ShadowToast.reset()
            f.p<CheckBoxPreference>(id).apply { performClick(); assertFalse(isChecked) }
            assertEquals(premium, ShadowToast.getTextOfLatestToast())
        }
        // The premium rule also refuses a text edit of the custom install arguments, so userSets
        // returns false and stores nothing.
        assertFalse(f.p<EditTextPreference>(R.string.pref_key_custom_install_args).userSets("-g"))
        // Enable rules and "..." titles
        val path = f.p<EditTextPreference>(R.string.pref_key_files_custom_initial_path)
        // The path preference starts disabled and titled "..."; it is enabled only once the
        // drop-down holds the custom-path value.
        assertFalse(path.isEnabled); assertEquals("...", path.title)
        f.p<DropDownPreference>(R.string.pref_key_files_last_used_vs_custom).userSets(a.getString(R.string.pref_val_custom_path))
        assertTrue(path.isEnabled)
        path.userSets("/sdcard/Music"); assertEquals("/sdcard/Music", path.title)
        val name = f.p<EditTextPreference>(R.string.pref_key_installer_name)
        assertFalse(name.isEnabled)
        // Checking this box is what enables the installer name field.
        f.p<CheckBoxPreference>(R.string.key_specify_installer_package).performClick()
        assertTrue(name.isEnabled)
        // Hidden commands listed; unchecking unhides
        val hidden = f.p<PreferenceCategory>(R.string.category_commands_settings_key).getPreference(0) as CheckBoxPreference
        assertEquals("Reboot device", hidden.title); hidden.performClick()
        // The saved set is polled rather than read once, so a write that lands after the click
        // returns is still seen.
        assertTrue(AppDriver.waitFor { app.getSharedPreferences(PrefsFragment.COMMAND_PREFS, 0)
            .getStringSet(PrefsFragment.KEY_HIDDEN_COMMANDS, null)!!.isEmpty() })
        // Back shows the tabs: the Commands tab lists the unhidden command again
        val commands = a.findViewById<RecyclerView>(R.id.rv_commands).adapter!!
        // Counted while the settings cover the tabs; going back must rebuild the list with exactly
        // one more entry, the unhidden command.
        val listed = commands.itemCount
        a.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals(listed + 1, commands.itemCount)
        // Theme applies at once
        try {
            // This key is a literal rather than a string resource, unlike the other lookups.
            f.findPreference<ListPreference>("key_theme_setting")!!.userSets("dark")
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) }
    }

    @Test
    fun tipsRotateScheduleAndOpenTheirTab() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Stopping the activity must schedule exactly one alarm, and starting it again must cancel
        // that alarm.
        c.pause().stop(); assertEquals(1, alarms.scheduledAlarms.size)
        c.start(); assertEquals(0, alarms.scheduledAlarms.size)

        // Seven deliveries must give six distinct titles with the seventh equal to the first, so
        // the tips cycle with period six; every tip reuses notification id 8888, so each read gets
        // the latest one.
        val titles = (0..6).map {
            EngagementReceiver().onReceive(app, Intent(app, EngagementReceiver::class.java))
            nm.getNotification(8888).extras.getString(Notification.EXTRA_TITLE)
        }
        assertEquals(6, titles.take(6).toSet().size); assertEquals(titles[0], titles[6])

        // The mutable package info lets the test change the version code the receiver sees on a
        // package replacement.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        for (v in listOf(290L, 291L)) {
            // cancelAll clears the previous pass's notifications, so the check on id 8889 sees
            // only what this pass posted.
            manager.cancelAll(); info.longVersionCode = v
            EngagementReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
            // A notification with id 8889 is expected only for version 290 and not for 291.
            assertEquals(v == 290L, nm.getNotification(8889) != null)
        }

        // Version 291 got tip 2 (index 1), which carries tab 2: tapping it opens the dialog, its
        // button shows the tab
        val tap = shadowOf(nm.getNotification(8888).contentIntent).savedIntent
        val a = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get(); idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(titles[1], d.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // The positive button must switch the pager to the Processes tab.
        assertEquals(MainActivity.TAB_PROCESSES, a.viewPager.currentItem)

        // The interactive shell announces its start (its onDestroy ends the process: not taken)
        Robolectric.buildService(InteractiveShellService::class.java).create()
        assertEquals(InteractiveShellService.ACTION_INTERACTIVE_SHELL_STARTED, shadowOf(app).broadcastIntents.last().action)
    }
}
