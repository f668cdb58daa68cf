package eu.dranovo.hackendebug.utils

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

private const val TAG = "Utils"

/**
 * Registers a receiver for the app's own broadcasts (not exported, as Android 14 requires a flag
 * for context-registered receivers). Unregister with Context.unregisterReceiver.
 */
fun regRec(context: Context, receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
    ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

@JvmName("regRecOn")
fun Context.regRec(receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
    regRec(this, receiver, filter)

/**
 * Logs a caught exception with its stack trace.
 */
fun logException(e: Throwable) {
    Log.e(TAG, "Exception: ${e.message}", e)
}

/**
 * Called from Service.onTimeout once the foreground time limit of the service's type is reached:
 * leaves the foreground and stops the service for this start request, as the platform requires.
 */
fun stopServiceAfterForegroundTimeout(service: Service, startId: Int) {
    Log.w(TAG, "Foreground timeout reached, stopping ${service.javaClass.simpleName} (startId=$startId)")
    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    service.stopSelf(startId)
}
