package eu.dranovo.hackendebug.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The one place the app's preference files are opened: the default file the settings screen
 * writes, and named private files.
 */
object PreferenceProvider {

    @JvmStatic
    fun getDefaultSharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic
    fun getSharedPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
