/*
 * Saves the custom install arguments text to the fragment's prefsFile preferences. The write is
 * asynchronous because it uses apply.
 */
package eu.dranovo.hackendebug.prefs

import android.util.Log
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.PreferenceProvider

internal suspend fun PrefsFragment.saveCustomInstallArgs(newValue: Any?) {
    Log.d(PrefsFragment.TAG, "setting custom installer package to $newValue")

    PreferenceProvider.getSharedPreferences(requireContext(), prefsFile)
        .edit()
        .putString(
            getString(R.string.pref_key_custom_install_args),
            newValue?.toString() ?: ""
        )
        .apply()
}
