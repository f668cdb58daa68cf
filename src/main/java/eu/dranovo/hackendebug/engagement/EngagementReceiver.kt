package eu.dranovo.hackendebug.engagement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the tip alarm EngagementManager schedules (shows the next tip) and the app's own
 * package being replaced (update message or tip).
 */
class EngagementReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "received=$intent")
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            EngagementManager.onPackageReplaced(context)
        } else {
            EngagementManager.showNextTip(context)
        }
    }

    companion object {
        private const val TAG = "EngagementReceiver"
    }
}
