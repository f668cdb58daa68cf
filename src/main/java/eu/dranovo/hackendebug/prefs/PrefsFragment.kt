/*
 * Builds a settings screen from the R.xml.prefs resource. Once the view exists, it attaches
 * listeners that save values, enable dependent fields, refuse premium-only changes, and manage
 * stored screenshots, ADB keys and hidden commands. onCreatePreferences must inflate the hierarchy
 * before onViewCreated calls initView, because every lookup there goes through findPreference.
 * Several listeners write the new value to shared preferences in an IO coroutine tied to the
 * fragment's lifecycle, and they return true so the widget keeps the value too. Removing
 * screenshots takes two steps: a click opens a confirmation dialog aimed at this fragment, then
 * onActivityResult empties the directory and refreshes the count.
 */
package eu.dranovo.hackendebug.prefs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.DropDownPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.getAdbFingerprint
import eu.dranovo.hackendebug.adb.getPrivateAdbKeyFile
import eu.dranovo.hackendebug.adb.getPublicAdbKeyFile
import eu.dranovo.hackendebug.screencap.ScreencapService
import eu.dranovo.hackendebug.utils.ConfirmationDialog
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.ThemeManager
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrefsFragment : PreferenceFragmentCompat() {

    /**
     * Kept so onActivityResult can refresh the count title after deleting files. It stays null
     * until initView runs, or for good if the key is absent from the XML.
     */
    private var totalScreenshotsInfo: Preference? = null

    companion object {
        const val TAG = "PrefsFragment"
        /**
         * Request code handed to the confirmation dialog with setTargetFragment. onActivityResult
         * matches it to know the result belongs to screenshot removal.
         */
        const val CONFIRMATION_DIALOG_DISMISSED_CODE = 6668
        const val DOWNLOAD_DIALOG_DISMISSED_CODE = 6669
        /**
         * Name of a separate preferences file that holds the set of hidden command names under
         * KEY_HIDDEN_COMMANDS.
         */
        const val COMMAND_PREFS = "main_command_prefs"
        const val KEY_HIDDEN_COMMANDS = "key_hidden_commands"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Files are deleted only when the confirmation dialog returns RESULT_CONFIRMED for this
        // request code. Any other result leaves the screenshots in place.
        if (requestCode == CONFIRMATION_DIALOG_DISMISSED_CODE && resultCode == ConfirmationDialog.RESULT_CONFIRMED) {
            try {
                val screenshotsFile = File(ScreencapService.getScreenshotDir(requireContext()))
                // listFiles returns null when the directory is missing or unreadable, so the ?.
                // call skips deletion. Results of delete are ignored, so a file that stays on disk
                // is still counted in the refreshed title.
                screenshotsFile.listFiles()?.forEach { it.delete() }
                totalScreenshotsInfo?.title = getStoredScreenshotsText()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * File name passed to PreferenceProvider.getSharedPreferences when the installer-arguments
     * title is loaded in initView.
     */
    val prefsFile = "main_prefs_file"

    private fun initView(view: View) {

        findPreference<ListPreference>("key_theme_setting")?.apply {
            // The theme is applied at once rather than after the write. The UI therefore changes
            // before the IO coroutine finishes, and returning true lets the ListPreference keep
            // the value as well.
            setOnPreferenceChangeListener { preference, newValue ->
                val themeValue = newValue.toString()
                // Save off the main thread
                lifecycleScope.launch(Dispatchers.IO) {
                    PreferenceProvider.getDefaultSharedPreferences(requireContext())
                        .edit()
                        .putString("key_theme_setting", themeValue)
                        .apply()
                }
                ThemeManager.applyTheme(themeValue)
                true
            }
        }

        // The !! throws if the XML lacks this key, so the prefs resource and this string must stay
        // in step. The other !! lookups below have the same rule.
        findPreference<CheckBoxPreference>(getString(R.string.key_start_adb_server_foreground))!!.apply {
            setOnPreferenceChangeListener { _, newValue ->
                this@PrefsFragment.context?.let { ctx ->
                    // Save off the main thread
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            Log.d(TAG, "Configuring foreground ADB server: $newValue")
                            PreferenceProvider.getDefaultSharedPreferences(ctx)
                                .edit()
                                .putBoolean(
                                    ctx.getString(R.string.key_start_adb_server_foreground),
                                    newValue == true
                                )
                                .apply()
                        } catch (e: IllegalStateException) {
                            Log.e(TAG, "Fragment detached during pref save", e)
                        }
                    }
                    // Without a context the lambda yields false, so the change is refused and the
                    // checkbox does not flip.
                    true
                } ?: false
            }
        }

        initAdbKeySection()

        totalScreenshotsInfo =
                findPreference(requireContext().getString(R.string.key_total_screenshots))
        totalScreenshotsInfo?.title = getStoredScreenshotsText()

        val resetScreenshotsPref =
                findPreference<Preference>(requireContext().getString(R.string.key_clear_all_screenshots))
        resetScreenshotsPref?.setOnPreferenceClickListener {
            val confirmationDialog = ConfirmationDialog.create(
                    "",
                    "Remove all screenshots?",
            )
            // A new dialog is built on each click. The result reaches onActivityResult through the
            // target fragment and request code set below.
            if (!confirmationDialog.isAdded && !confirmationDialog.isVisible) {
                confirmationDialog.setTargetFragment(
                        this@PrefsFragment,
                        CONFIRMATION_DIALOG_DISMISSED_CODE
                )
                confirmationDialog.show(fragmentManager)
            }
            // Returning true marks the click as handled.
            true
        }

        val vidResKey =
                requireContext().getString(R.string.pref_key_vid_resolution)
        val vidResPrefs = findPreference<Preference>(vidResKey)
        // Same pattern as the ADB server checkbox: the value is saved on IO, and the change is
        // rejected only when no context is attached.
        vidResPrefs?.setOnPreferenceChangeListener { _, newValue ->
            context?.let { ctx ->
                Log.d(TAG, "Resolution prefs changed to " + newValue)
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        PreferenceProvider.getDefaultSharedPreferences(ctx)
                            .edit()
                            .putString(vidResKey, newValue.toString())
                            .apply()
                    } catch (e: IllegalStateException) {
                        Log.e(TAG, "Fragment detached during pref save", e)
                    }
                }
                true
            } ?: false
        }

        val mirroringAudioKey = getString(R.string.key_enable_mirroring_audio)
        val mirroringAudioPref = findPreference<CheckBoxPreference>(mirroringAudioKey)
        // Always returns false and shows a premium-only toast, so the checkbox keeps its stored
        // value.
        mirroringAudioPref?.setOnPreferenceChangeListener { _, newValue ->
            context?.let { ctx ->
                Toast.makeText(ctx, ctx.getString(R.string.only_available_in_premium_version), Toast.LENGTH_LONG).show()
                false // Don't let the user flip the ghost switch
            } ?: false
        }

        val initialPathKey = getString(R.string.pref_key_files_last_used_vs_custom)
        val initialPathPref = findPreference<DropDownPreference>(initialPathKey)!!

        val pathKey = getString(R.string.pref_key_files_custom_initial_path)
        val pathPref = findPreference<EditTextPreference>(pathKey)!!

        // The custom path field is editable only while the drop-down holds pref_val_custom_path.
        // The listener runs before the value is stored, so it compares newValue rather than
        // initialPathPref.value.
        initialPathPref.setOnPreferenceChangeListener { _, newValue ->
            pathPref.isEnabled = (newValue == getString(R.string.pref_val_custom_path))
            true
        }

        var pathText = pathPref.text
        // Null or blank text shows "..." as the title. For example, "" gives "..." and "/sdcard"
        // is shown as is.
        pathPref.title = if (pathText.isNullOrBlank()) "..." else pathText
        pathPref.setOnPreferenceChangeListener { preference, newValue ->
            pathPref.title = if (newValue.toString().isNullOrBlank()) "..." else newValue.toString()
            true
        }
        // Sets the starting enabled state from the stored value, matching what the listener does
        // on later changes.
        pathPref.isEnabled =
                (initialPathPref.value == getString(R.string.pref_val_custom_path))

        val installPackageKey = getString(R.string.key_specify_installer_package)
        val installPackagePref = findPreference<CheckBoxPreference>(installPackageKey)!!

        val installPackageNameKey = getString(R.string.pref_key_installer_name)
        val installPackageNamePref = findPreference<EditTextPreference>(installPackageNameKey)!!

        // The installer name field is enabled only while its checkbox is being checked. newValue
        // == true treats anything but Boolean true as unchecked.
        installPackagePref.setOnPreferenceChangeListener { _, newValue ->
            installPackageNamePref.isEnabled = (newValue == true)
            true
        }

        installPackageNamePref.isEnabled = installPackagePref.isChecked
        // pathText is reused here for the installer name text and gets the same "..." fallback.
        pathText = installPackageNamePref.text
        installPackageNamePref.title = if (pathText.isNullOrBlank()) "..." else pathText
        installPackageNamePref.setOnPreferenceChangeListener { _, newValue ->
            installPackageNamePref.title =
                    if (newValue.toString().isNullOrBlank()) "..." else newValue.toString()
            true
        }

        val customInstallerArgsCheckKey = getString(R.string.key_enable_custom_install_args)
        val customInstallerArgsCheckPref =
                findPreference<CheckBoxPreference>(customInstallerArgsCheckKey)!!

        val customInstallerArgsKey = getString(R.string.pref_key_custom_install_args)
        val customInstallerArgsPref = findPreference<EditTextPreference>(customInstallerArgsKey)!!

        // Every change is refused with a toast, so this checkbox never changes from this screen.
        customInstallerArgsCheckPref.setOnPreferenceChangeListener { _, newValue ->
            context?.let { ctx ->
                Utils.showLongToast(ctx, ctx.getString(R.string.only_available_in_premium_version))
                false // Don't let the user flip the ghost switch
            } ?: false
        }
        // Follows the stored checkbox state, which the listener above never lets change.
        customInstallerArgsPref.isEnabled = customInstallerArgsCheckPref.isChecked

        // Reads the stored arguments on IO, falling back to default_custom_installer_args when
        // none are saved. It then sets the title on the main thread only if the fragment is still
        // added, since it may have detached meanwhile.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                context?.let { ctx ->
                    val customInstallerArgsValue =
                            PreferenceProvider.getSharedPreferences(ctx, prefsFile)
                                .getString(
                                    ctx.getString(R.string.pref_key_custom_install_args),
                                    ctx.getString(R.string.default_custom_installer_args)
                                )
                    withContext(Dispatchers.Main) {
                        if (isAdded) {
                            customInstallerArgsPref.title =
                                    if (customInstallerArgsValue.isNullOrBlank()) "..." else customInstallerArgsValue
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Fragment detached before args could be loaded", e)
            }
        }

        // Edits to the arguments are always rejected, so the stored text is kept.
        customInstallerArgsPref.setOnPreferenceChangeListener { _, _ ->
            context?.let { ctx ->
                Utils.showLongToast(ctx, ctx.getString(R.string.only_available_in_premium_version))
                false // Don't let the user flip the ghost switch
            } ?: false
        }

        initCommandsSection(view)
    }

    /**
     * Counts entries in the screenshot directory. A missing directory makes listFiles return null,
     * which counts as 0 and gives "You stored 0 screenshots".
     */
    private fun getStoredScreenshotsText(): String {
        return "You stored " +
               (File(ScreencapService.getScreenshotDir(requireContext())).listFiles()?.size ?: 0) +
               " screenshots"
    }

    /**
     * Maps an index to a label. An index outside 0..11 throws, and the catch returns "8 Mbps". For
     * example, 2 gives "1 Mbps", while 12 or -1 gives "8 Mbps".
     */
    private fun getBitrateStr(bitrateId: Int): String {
        Log.d(TAG, "got bitrate: " + bitrateId)
        val bitratesStr = arrayOf(
                "56 Kbps",
                "500 Kbps",
                "1 Mbps",
                "2 Mbps",
                "3 Mbps",
                "4 Mbps",
                "5 Mbps",
                "6 Mbps",
                "7 Mbps",
                "8 Mbps",
                "9 Mbps",
                "10 Mbps"
        )

        try {
            return bitratesStr[bitrateId]
        } catch (e: Exception) {
            return "8 Mbps"
        }
    }

    private fun initAdbKeySection() {
        loadFingerprint()

        val ctx = requireContext()

        val clearKeysBtn =
                findPreference<Preference>(ctx.getString(R.string.adb_clear_keys))!!

        val publicKey = getPublicAdbKeyFile(ctx)
        val privateKey = getPrivateAdbKeyFile(ctx)

        // The clear button is shown only when both the public and the private key file exist.
        clearKeysBtn.isVisible = publicKey.exists() && privateKey.exists()
        clearKeysBtn.setOnPreferenceClickListener {

            // Deletes both keys, hides the button, then stops and starts AdbServerService before
            // reloading the fingerprint shown. Any exception ends the sequence early without a
            // message.
            try {
                publicKey.delete()
                privateKey.delete()

                clearKeysBtn.isVisible = false

                Utils.killServiceIfRunning(ctx, AdbServerService::class.java)
                ctx.startService(Intent(ctx, AdbServerService::class.java))

                loadFingerprint()
            } catch (e: Exception) {
                // Errors while clearing the keys are ignored
            }

            // Returning false reports the click as not handled.
            false
        }
    }

    /**
     * Shows the fingerprint as the summary, or adb_fingerprint_default when getAdbFingerprint
     * returns null.
     */
    private fun loadFingerprint() {
        val ctx = requireContext()
        try {
            val adbFingerprint = getAdbFingerprint(ctx) ?: ctx.getString(R.string.adb_fingerprint_default)

            val fingerprintPref =
                    findPreference<Preference>(ctx.getString(R.string.adb_fingerprint))!!

            fingerprintPref.summary = adbFingerprint
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)

            // Uses ?. rather than !! so a missing preference does not throw again inside the
            // handler. The exception text becomes the summary.
            findPreference<Preference>(ctx.getString(R.string.adb_fingerprint))?.let {
                it.summary = e.toString()
            }
        }
    }

    /**
     * Adds one checked checkbox for each stored hidden command name. Unchecking a box removes its
     * row and drops the name from the stored set.
     */
    private fun initCommandsSection(view: View) {
        val ctx = requireContext()
        val prefs = ctx.getSharedPreferences(COMMAND_PREFS, Context.MODE_PRIVATE)
        // A null set falls back to an empty one, so no rows are added.
        val hiddenCommandPrefs = prefs.getStringSet(KEY_HIDDEN_COMMANDS, HashSet()) ?: HashSet()

        val commandsCategory = findPreference<PreferenceCategory>(
                ctx.getString(R.string.category_commands_settings_key)
        )

        hiddenCommandPrefs.forEach { commandName ->
            val commandPref = CheckBoxPreference(requireContext()).apply {
                title = commandName
                isChecked = true
            }

            commandPref.setOnPreferenceChangeListener() { pref, newValue ->
                if (newValue == false) {
                    commandsCategory?.removePreference(pref)
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Unhide the command by dropping it from the stored set
                        val hiddenCommands = HashSet(prefs.getStringSet(KEY_HIDDEN_COMMANDS, HashSet()) ?: HashSet())
                        // Removal is by title, which was set to the command name when the row was
                        // built.
                        hiddenCommands.remove(pref.title.toString())
                        prefs.edit().putStringSet(KEY_HIDDEN_COMMANDS, hiddenCommands).apply()
                    }
                }
                // Returning true accepts both unchecking and checking. Only unchecking has side
                // effects.
                true
            }

            commandsCategory?.addPreference(commandPref)
        }
    }
}
