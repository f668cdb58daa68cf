/*
 * Saves the audio-forwarding toggle under the caller's key in the default shared preferences, not
 * prefsFile. Any value except Boolean true stores false.
 */
package eu.dranovo.hackendebug.prefs

import eu.dranovo.hackendebug.utils.PreferenceProvider

internal suspend fun PrefsFragment.saveForwardAudioEnabled(newValue: Any?, forwardAudioKey: String) {
    PreferenceProvider.getDefaultSharedPreferences(requireContext())
        .edit()
        .putBoolean(forwardAudioKey, newValue == true)
        .apply()
}
