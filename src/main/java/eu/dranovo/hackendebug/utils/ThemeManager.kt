package eu.dranovo.hackendebug.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Applies the theme setting ("light", "dark", or "system" to follow the device) to the whole app.
 */
object ThemeManager {

    const val KEY_THEME = "key_theme_setting"
    const val THEME_SYSTEM = "system"

    @JvmStatic
    fun applyTheme(themeValue: String?) {
        val mode = when (themeValue) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // Setting the same mode again recreates nothing; a new mode recreates started activities.
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    /**
     * Applies the stored setting; called when the app starts.
     */
    @JvmStatic
    fun applyStoredTheme(context: Context) {
        applyTheme(PreferenceProvider.getDefaultSharedPreferences(context).getString(KEY_THEME, THEME_SYSTEM))
    }
}
