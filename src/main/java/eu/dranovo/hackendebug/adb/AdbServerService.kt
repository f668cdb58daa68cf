package eu.dranovo.hackendebug.adb

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import dadb.AdbKeyPair
import dadb.Dadb
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app's ADB private key (PKCS#8 PEM), in the app's files dir. */
fun getPrivateAdbKeyFile(context: Context): File = File(context.filesDir, "adbkey")

/** The app's ADB public key, in the form a target keeps in its adb_keys file. */
fun getPublicAdbKeyFile(context: Context): File = File(context.filesDir, "adbkey.pub")

/**
 * The MD5 fingerprint of the app's public key as a target shows it when it asks to allow USB
 * debugging ("AB:CD:..."). Makes the key pair when it is missing; null when it cannot be read.
 */
fun getAdbFingerprint(context: Context): String? = try {
    AdbServerService.ensureKeyPair(context)
    val encoded = getPublicAdbKeyFile(context).readText().trim().split(Regex("\\s+"))[0]
    MessageDigest.getInstance("MD5").digest(Base64.decode(encoded, Base64.DEFAULT))
        .joinToString(":") { "%02X".format(it) }
} catch (e: Exception) {
    Log.e("AdbServerService", "No ADB fingerprint: $e")
    null
}

/** A connected target in the server's registry. The serial is "host:port". */
class AdbTarget(val serial: String, val dadb: Dadb) {
    /** "device", "unauthorized" or "offline", as adb names them. */
    @Volatile var state = "unauthorized"
    @Volatile var product: String? = null
    @Volatile var model: String? = null
    @Volatile var device: String? = null
}

/**
 * The in-app ADB server: holds the app's key pair and the process-wide registry of connected
 * targets, and tells the app when a target comes or goes.
 */
class AdbServerService : Service() {

    companion object {
        private const val TAG = "AdbServerService"
        const val ACTION_ADB_DEVICE_CONNECTED = "action.adb.device.connected"
        const val ACTION_ADB_DEVICE_DISCONNECTED = "action.adb.device.disconnected"
        const val KEY_SERIAL = "key_serial"
        private const val CHANNEL_ID = "adb_server"
        private const val NOTIFICATION_ID = 2573
        /** How long connect waits for a target to accept the key before listing it unauthorized. */
        private const val AUTH_WAIT_MS = 10_000L

        @Volatile private var appContext: Context? = null
        @Volatile private var loadedKeyPair: AdbKeyPair? = null
        private val targets = LinkedHashMap<String, AdbTarget>()

        /**
         * Makes sure the app's key pair exists and returns the private key file's path, which
         * AdbClient and AdbClient2 sign into targets with.
         */
        @JvmStatic
        fun getClientToken(context: Context): String {
            appContext = context.applicationContext ?: context
            ensureKeyPair(context)
            return getPrivateAdbKeyFile(context).absolutePath
        }

        /** Generates the key pair when either file is missing. */
        @JvmStatic
        @Synchronized
        fun ensureKeyPair(context: Context) {
            val priv = getPrivateAdbKeyFile(context)
            val pub = getPublicAdbKeyFile(context)
            if (!priv.exists() || !pub.exists()) {
                priv.delete()
                pub.delete()
                priv.parentFile?.mkdirs()
                AdbKeyPair.generate(priv, pub)
                Log.d(TAG, "Generated a new ADB key pair")
            }
        }

        /** Reads the key pair of a client token (the private key's path). */
        @JvmStatic
        fun readKeyPair(clientToken: String): AdbKeyPair =
            AdbKeyPair.read(File(clientToken), File("$clientToken.pub"))

        /** The pair the server loaded in this process, or the app's pair when it has not run. */
        @JvmStatic
        fun getLoadedKeyPair(): AdbKeyPair? {
            loadedKeyPair?.let { return it }
            val ctx = appContext ?: return null
            return readKeyPair(getClientToken(ctx)).also { loadedKeyPair = it }
        }

        @JvmStatic
        fun getTargets(): List<AdbTarget> = synchronized(targets) { ArrayList(targets.values) }

        @JvmStatic
        fun findTarget(serial: String): AdbTarget? = synchronized(targets) { targets[serial] }

        /**
         * The target a command goes to: the one with the device's serial, or with a null device
         * the first connected one, as adb without -s. Throws with adb's message when there is
         * none or it cannot be used.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun resolveTarget(device: AndroidDevice?): AdbTarget {
            val serial = device?.serial
            val target = if (serial != null) {
                findTarget(serial) ?: throw IOException("device '$serial' not found")
            } else {
                val all = getTargets()
                all.firstOrNull { it.state == "device" } ?: all.firstOrNull()
                ?: throw IOException("no devices/emulators found")
            }
            if (target.state != "device") throw IOException("device ${target.state}")
            return target
        }

        /**
         * adb connect: opens the connection, signs in with the key pair and reads the target's
         * product, model and device names. Answers as adb does.
         */
        @JvmStatic
        fun connect(address: String?, keyPair: AdbKeyPair?): String {
            if (address.isNullOrBlank()) return "adb: usage: adb connect HOST[:PORT]"
            val trimmed = address.trim()
            val colon = trimmed.lastIndexOf(':')
            val host = if (colon > 0) trimmed.substring(0, colon) else trimmed
            val port = if (colon > 0) trimmed.substring(colon + 1).toIntOrNull() else 5555
            if (port == null || port !in 1..65535) {
                return "unable to connect to $trimmed: bad port number '${trimmed.substring(colon + 1)}'"
            }
            val serial = "$host:$port"
            findTarget(serial)?.let {
                if (it.state == "device") return "already connected to $serial"
                if (it.state == "unauthorized") return "failed to authenticate to $serial"
            }
            if (keyPair == null) return "unable to connect to $serial: no ADB key pair"

            // The socket is opened here so that a refused or unreachable target answers at once.
            try {
                java.net.Socket().use { it.connect(java.net.InetSocketAddress(host, port), 5000) }
            } catch (e: Exception) {
                return "unable to connect to $serial: ${e.message ?: e.javaClass.simpleName}"
            }

            val target = AdbTarget(serial, Dadb.create(host, port, keyPair, 5000, 0))
            synchronized(targets) { targets[serial] = target }
            val done = CountDownLatch(1)
            var error: Exception? = null
            // A target that waits for its user to allow the key answers later; meanwhile it is
            // listed as unauthorized, and the sign-in completes (or fails) in the background.
            Thread({
                try {
                    val props = target.dadb.shell(
                        "getprop ro.product.name; getprop ro.product.model; getprop ro.product.device"
                    ).output.split('\n')
                    target.product = props.getOrNull(0)?.trim()
                    target.model = props.getOrNull(1)?.trim()
                    target.device = props.getOrNull(2)?.trim()
                    target.state = "device"
                    broadcast(ACTION_ADB_DEVICE_CONNECTED, serial)
                } catch (e: Exception) {
                    error = e
                    removeTarget(serial, target)
                }
                done.countDown()
            }, "adb-connect-$serial").start()

            if (!done.await(AUTH_WAIT_MS, TimeUnit.MILLISECONDS)) {
                return "failed to authenticate to $serial"
            }
            return error?.let { "unable to connect to $serial: ${it.message ?: it.javaClass.simpleName}" }
                ?: "connected to $serial"
        }

        /** adb disconnect: one target, or every target when no address is given. */
        @JvmStatic
        fun disconnect(address: String?): String {
            if (address.isNullOrBlank()) {
                getTargets().forEach { removeTarget(it.serial, it) }
                return "disconnected everything"
            }
            val serial = if (address.contains(':')) address.trim() else "${address.trim()}:5555"
            val target = findTarget(serial) ?: return "error: no such device '$serial'"
            removeTarget(serial, target)
            return "disconnected $serial"
        }

        /** Drops a target (gone, rebooting or disconnected) and tells the app. */
        @JvmStatic
        fun removeTarget(serial: String, target: AdbTarget) {
            val removed = synchronized(targets) {
                if (targets[serial] === target) targets.remove(serial) else null
            }
            try {
                target.dadb.close()
            } catch (e: Exception) {
                Log.d(TAG, "close $serial: $e")
            }
            if (removed != null && removed.state == "device") {
                broadcast(ACTION_ADB_DEVICE_DISCONNECTED, serial)
            }
        }

        /**
         * adb devices: "List of devices attached", then serial and state; with -l the product,
         * model and device, as adb writes them.
         */
        @JvmStatic
        fun listDevices(longListing: Boolean): String {
            val sb = StringBuilder("List of devices attached\n")
            getTargets().forEachIndexed { idx, t ->
                if (longListing) {
                    sb.append(String.format("%-22s %s", t.serial, t.state))
                    if (t.state == "device") {
                        sb.append(" product:").append(t.product.orEmpty())
                        sb.append(" model:").append(t.model.orEmpty().replace(Regex("[^A-Za-z0-9._-]"), "_"))
                        sb.append(" device:").append(t.device.orEmpty())
                    }
                    sb.append(" transport_id:").append(idx + 1).append('\n')
                } else {
                    sb.append(t.serial).append('\t').append(t.state).append('\n')
                }
            }
            return sb.toString()
        }

        private fun broadcast(action: String, serial: String) {
            val ctx = appContext ?: return
            Log.d(TAG, "$action $serial")
            ctx.sendBroadcast(Intent(action).putExtra(KEY_SERIAL, serial).setPackage(ctx.packageName))
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        try {
            loadedKeyPair = readKeyPair(getClientToken(this))
            Log.d(TAG, "ADB server running, key ${getAdbFingerprint(this)}")
        } catch (e: Exception) {
            Log.e(TAG, "Could not load the ADB key pair", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val foreground = PreferenceProvider.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.key_start_adb_server_foreground), false)
        if (foreground) {
            val mgr = getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mgr.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.adb_server_channel), NotificationManager.IMPORTANCE_LOW)
                )
            }
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_simplified_notification)
                .setContentTitle(getString(R.string.adb_server_running))
                .setOngoing(true)
                .build()
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            )
        } else {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
        return START_STICKY
    }

    override fun onTimeout(startId: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A server that stops drops its targets, as adb kill-server does; a new one loads the keys
        // again (they may have been cleared and regenerated).
        getTargets().forEach { removeTarget(it.serial, it) }
        loadedKeyPair = null
        Log.d(TAG, "ADB server stopped")
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
