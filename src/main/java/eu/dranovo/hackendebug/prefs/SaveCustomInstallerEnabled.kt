/*
 * Saves whether custom install arguments are enabled, as a boolean in the fragment's prefsFile
 * preferences.
 */
package eu.dranovo.hackendebug.prefs

import android.util.Log
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.PreferenceProvider

internal suspend fun PrefsFragment.saveCustomInstallerEnabled(newValue: Any?) {
    Log.d(PrefsFragment.TAG, "setting custom installer package to $newValue")

    PreferenceProvider.getSharedPreferences(requireContext(), prefsFile)
        .edit()
        .putBoolean(
            getString(R.string.key_enable_custom_install_args),
            newValue == true
        )
        .apply()
}
