/*
 * Posts tip and update notifications and schedules a tip for when the app has been out of the
 * foreground for a while. Going to the background sets a single broadcast alarm to the engagement
 * receiver, and coming back to the foreground cancels it; both build the same PendingIntent, so
 * they act on the same alarm. After a package replacement, a fixed update message is shown only
 * for one matching version code, and otherwise the next tip is shown. All notifications use one
 * channel and open MainActivity with the title and text as extras. The rotating tip position is
 * kept in private SharedPreferences.
 */
package eu.dranovo.hackendebug.engagement

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import java.util.Date

object EngagementManager {

    private const val TAG = "EngagementManager"

    // Channels
    private const val CHANNEL_ID_TIPS = "channel_tips_updates"

    // Notification IDs
    private const val NOTIFICATION_ID_TIP = 8888
    /**
     * The tip and update notifications use different IDs, so an update notice and a tip can be
     * shown side by side without replacing each other.
     */
    private const val NOTIFICATION_ID_UPDATE = 8889

    // Preferences
    private const val PREFS_ENGAGEMENT = "prefs_engagement"
    /**
     * Holds the position of the next tip to show, which is read and advanced by showNextTip.
     */
    private const val KEY_NEXT_TIP_INDEX = "key_next_tip_index"

    // Logic Configuration
    // 5 days inactivity = 5 * 24 * 60 * 60 * 1000 ms
    private const val INACTIVITY_DELAY_MS = 5L * 24 * 60 * 60 * 1000

    // --- UPDATE CONFIGURATION ---
    // Pair: Version Code -> Message
    private val UPDATE_MESSAGE: Pair<Long, String> =  Pair(290L,
        "The pairing process in Bugjaeger was simplified, and also some issues that caused ANRs were fixed")

    /**
     * A tip's actionFragmentId is passed to MainActivity as "extra_target_tab" only when it is
     * non-null.
     */
    data class AppTip(val title: String, val message: String, val actionFragmentId : Int? = null)

    fun onPackageReplaced(context: Context) {
        // Android 9 (Pie) is API 28
        try {
            val pInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28, so older devices fall back to the
            // deprecated int versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }

            // The message is used only when the installed version code equals the first value of
            // UPDATE_MESSAGE. Any other version gets a rotating tip instead.
            val updateMessage = UPDATE_MESSAGE.takeIf { it.first == versionCode }?.second

            if (updateMessage != null) {
                Log.d(TAG, "App updated to specific version $versionCode. Showing notification.")
                showNotification(context, "Bugjaeger Updated", updateMessage, NOTIFICATION_ID_UPDATE)
            } else {
                Log.d(TAG, "App updated, but no specific message for version $versionCode")
                showNextTip(context)
            }
        } catch (e: Exception) {
            // A failing package lookup or notification is logged and then ignored, so the update
            // broadcast never fails because of it.
            e.printStackTrace()
        }
    }

    fun onAppBackgrounded(context: Context) {
        scheduleTip(context)
    }

    fun onAppForegrounded(context: Context) {
        cancelScheduledTip(context)
    }

    private fun scheduleTip(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, EngagementReceiver::class.java)
        // Request code 0 and an intent aimed only at the receiver must match cancelScheduledTip
        // exactly. Setting an alarm with an equal PendingIntent replaces the earlier one, so each
        // trip to the background moves the trigger to five days after that moment.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The alarm uses wall-clock time (RTC_WAKEUP), so changing the device clock shifts when it
        // fires.
        val triggerTime = System.currentTimeMillis() + INACTIVITY_DELAY_MS
        
        // Inexact alarm that may also fire while the device is idle
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerTime,
            pendingIntent
        )
        Log.d(TAG, "Tip scheduled for: ${Date(triggerTime)}")
    }

    private fun cancelScheduledTip(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, EngagementReceiver::class.java)
        // This PendingIntent is built the same way as in scheduleTip so that it matches the
        // scheduled alarm and cancel removes it.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        Log.d(TAG, "Tip schedule cancelled (User active)")
    }

    /**
     * Shows the next tip in rotation as a notification and advances the stored index.
     */
    fun showNextTip(context: Context) {
        val tips = getTips(context)

        val prefs = getPrefs(context)
        // With 6 tips, a stored value of 5 shows tips[5] and stores 6. On the next call, 6 >= 6
        // resets the index to 0, tips[0] is shown and 1 is stored.
        var index = prefs.getInt(KEY_NEXT_TIP_INDEX, 0)
        if (index >= tips.size) index = 0

        val tip = tips[index]
        showNotification(context, tip.title, tip.message, NOTIFICATION_ID_TIP, tip.actionFragmentId)

        // Rotate index
        prefs.edit().putInt(KEY_NEXT_TIP_INDEX, index + 1).apply()
    }

    private fun showNotification(context: Context, title: String, content: String, notifId: Int, targetTab: Int? = null) {
        // From API 33, posting requires the runtime POST_NOTIFICATIONS permission. Without it,
        // nothing is shown, and showNextTip still advances the index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                Log.w(TAG, "Cannot show tip: Notification permission missing")
                return
            }
        }

        // The channel is created on every call. Creating a channel that already exists does not
        // reset the settings the user chose for it.
        createChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK replaces any existing app task, so MainActivity
            // starts fresh and receives these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("extra_show_tip_dialog", true)
            putExtra("extra_tip_title", title)
            putExtra("extra_tip_msg", content)
            if (targetTab != null) {
                putExtra("extra_target_tab", targetTab)
            }
        }
        // With FLAG_UPDATE_CURRENT, a later notification with the same ID overwrites the extras of
        // the earlier pending intent. For example, the next tip replaces the previous tip's title
        // and text.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notifId, // Using notifId as request code to keep intents distinct
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID_TIPS)
            .setSmallIcon(R.drawable.ic_logo_simplified_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        try {
            // Errors from posting are caught and logged, so a notification that cannot be shown
            // does not crash the caller.
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_ENGAGEMENT, Context.MODE_PRIVATE)
    }

    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID_TIPS,
                "Tips & Updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications for tips and app updates"
            }
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(channel)
        }
    }

    private fun getTips(context: Context) = listOf(
        AppTip(
            "Trick With Font",
            "You can make font on your target more readable by using shell command 'settings put system font_scale 1.5'",
            0
        ),
        AppTip(
            "Extract APKs",
            "You can easily extract and save APKs from installed apps. Switch to the Packages tab and tap on the download icon next to the app you're interested in",
            2
        ),
        AppTip(
            "Screen Recorder",
            "Need to capture a bug? Use the built-in Screen Recorder tool.",
            4
        ),
        AppTip(
            "Interactive Shell",
            "Run custom ADB commands directly from your phone using the Shell.",
            0
        ),
        AppTip(
            "File Manager",
            "You can copy files, like your music, for listening on your watch even when you're offline. Use the 'Files' tab for this",
            6
        ),
        AppTip(
            "Go Wireless!",
            "Did you know you can debug devices over Wi-Fi without USB? You can enable Wireless debuggin option on target. Then you can use the 'plug' icon in Bugjaeger to pair & connect target.",
            5
        )
    )
}
