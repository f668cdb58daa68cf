/*
 * Tests the ADB layer end to end against a StandInAdbd target on a free port, which each test gets
 * fresh and which close tears down. connectThroughService takes the plug dialog's path: it starts
 * AdbServerService, runs ConnectionService with the address, then waits for the result broadcast.
 * The main test lists devices, checks the allowed key's fingerprint, runs shell commands, pulls
 * files and reboots the target. The other tests cover refused and malformed connects and the
 * creation of the key pair.
 */
package eu.dranovo.hackendebug.adb

import android.content.Intent
import android.os.Looper
import android.util.Base64
import eu.dranovo.hackendebug.ConnectionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInAdbd
import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AdbLayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so these initializers give each test its
     * own target, serial and device.
     */
    private val target = StandInAdbd.start(0)
    private val serial = "127.0.0.1:${target.port()}"
    private val device = AndroidDevice().apply { serial = this@AdbLayerTest.serial }

    @After
    fun close() {
        // Disconnects before the target closes, so no connection to its port outlives the test.
        AdbClient().execAdbCommand(null, "disconnect", serial)
        target.close()
    }

    /** The plug dialog's path: ConnectionService connects and broadcasts its result. */
    private fun connectThroughService(address: String): Intent {
        // The server service is started first, as the app does, before ConnectionService connects
        // through it.
        Robolectric.buildService(AdbServerService::class.java).create().startCommand(0, 1)
        val intent = Intent(app, ConnectionService::class.java)
            .setAction(ConnectionService.ACTION_ADB_CONNECT)
            .putExtra(ConnectionService.KEY_IP_ADDRESS, address)
        Robolectric.buildIntentService(ConnectionService::class.java, intent).create().startCommand(0, 1)
        return waitBroadcast(ConnectionService.ACTION_ADB_CONNECT_RESULT)
    }

    /**
     * Polls for up to 20 s, idling the main looper every 20 ms; lastOrNull returns the newest
     * recorded broadcast with the action, which may be one sent earlier in the same test.
     */
    private fun waitBroadcast(action: String): Intent {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).broadcastIntents.lastOrNull { it.action == action }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no broadcast $action")
    }

    @Test
    fun connectListRunPullAndReboot() {
        val result = connectThroughService(serial)
        assertNull(result.getStringExtra(ConnectionService.KEY_ERROR))
        assertEquals(serial, waitBroadcast(AdbServerService.ACTION_ADB_DEVICE_CONNECTED)
            .getStringExtra(AdbServerService.KEY_SERIAL))

        // The token is a key file path, as keyPairIsMadeOnceAndItsFingerprintIsStable reads it
        // with File(token).
        val client = AdbClient(AdbServerService.getClientToken(app))
        val devices = client.execAdbCommand(null, "devices", "-l")
        // The (?m) flag makes ^ match at each line start; one or more spaces separate the serial
        // from its state and properties.
        assertTrue(devices, Regex("(?m)^127\\.0\\.0\\.1:${target.port()} +device product:standin " +
                "model:Standin_Pixel device:standin").containsMatchIn(devices))

        // The target keeps the key it allowed; its MD5 is the fingerprint the settings show.
        val allowed = File(target.stateDir().toFile(), "adb_keys").readText().trim().split(" ")[0]
        val md5 = MessageDigest.getInstance("MD5").digest(Base64.decode(allowed, Base64.DEFAULT))
        // Each digest byte becomes two uppercase hex digits joined by colons, e.g. bytes 0x0A and
        // 0xFF give "0A:FF".
        assertEquals(md5.joinToString(":") { "%02X".format(it) }, getAdbFingerprint(app))

        // shell: output of stdout and stderr, and the exit code
        val out = StringBuilder()
        // exec streams output to the read callback and returns the remote exit code, here 3;
        // stdout and stderr lines may arrive in either order, so only the set of lines is
        // compared.
        val code = AdbClient2(AdbServerService.getClientToken(app))
            .exec(device, "shell", "echo out; echo err >&2; exit 3").read { out.append(it) }
        assertEquals(3, code)
        assertEquals(setOf("out", "err"), out.lines().filter { it.isNotEmpty() }.toSet())
        assertEquals("Standin Pixel\n", client.execAdbCommand(device, "shell", "getprop ro.product.model"))

        // pull brings the file back; a missing one leaves nothing and says why
        val remote = File(target.stateDir().toFile(), "to-pull.bin")
        // The bytes repeat 0 to 250, a pattern in which a dropped, repeated or misplaced block
        // changes the byte comparison.
        remote.writeBytes(ByteArray(100_000) { (it % 251).toByte() })
        val local = File(app.cacheDir, "pulled.bin")
        val pulled = client.execAdbCommand(device, "pull", remote.path, local.path)
        assertTrue(pulled, pulled.startsWith("${remote.path}: 1 file pulled"))
        assertTrue(remote.readBytes().contentEquals(local.readBytes()))
        val missing = File(app.cacheDir, "missing.bin")
        // A failed pull answers with text starting "adb: error" and must leave no local file
        // behind.
        assertTrue(client.execAdbCommand(device, "pull", "/no/such/file", missing.path).startsWith("adb: error"))
        assertFalse(missing.exists())

        // a reboot takes the target away: the registry drops it and tells the app
        client.execAdbCommand(device, "reboot")
        assertEquals(serial, waitBroadcast(AdbServerService.ACTION_ADB_DEVICE_DISCONNECTED)
            .getStringExtra(AdbServerService.KEY_SERIAL))
        assertFalse(client.execAdbCommand(null, "devices", "-l").contains(serial))
        // Once the device is dropped, commands for it get adb's not-found message as text rather
        // than an exception.
        assertEquals("error: device '$serial' not found\n", client.execAdbCommand(device, "shell", "true"))
    }

    @Test
    fun connectRefusedAnswersTheError() {
        // Binding port 0 and closing at once yields a port nothing listens on, so the connect is
        // expected to be refused.
        val port = ServerSocket(0).use { it.localPort }
        val error = connectThroughService("127.0.0.1:$port").getStringExtra(ConnectionService.KEY_ERROR)
        assertTrue(error, error!!.startsWith("unable to connect to 127.0.0.1:$port: "))
        // no address (the dialog's scan) and a bad port
        assertEquals("adb: usage: adb connect HOST[:PORT]\n", AdbClient().execAdbCommand(null, "connect", null))
        // A non-numeric port is answered with "unable to connect" text rather than an exception.
        assertTrue(AdbClient().execAdbCommand(null, "connect", "127.0.0.1:x").startsWith("unable to connect"))
    }

    @Test
    fun keyPairIsMadeOnceAndItsFingerprintIsStable() {
        val token = AdbServerService.getClientToken(app)
        val key = File(token).readBytes()
        val fingerprint = getAdbFingerprint(app)
        assertTrue(fingerprint!!.matches(Regex("([0-9A-F]{2}:){15}[0-9A-F]{2}")))
        // A second call must return the same path with unchanged key bytes, so the pair is made
        // only once.
        assertEquals(token, AdbServerService.getClientToken(app))
        assertTrue(key.contentEquals(File(token).readBytes()))
        assertEquals(fingerprint, getAdbFingerprint(app))

        // cleared in the settings: a new pair is made
        getPrivateAdbKeyFile(app).delete()
        getPublicAdbKeyFile(app).delete()
        // With both key files gone, asking for the fingerprint makes a new pair, as the file check
        // below confirms.
        assertNotEquals(fingerprint, getAdbFingerprint(app))
        assertTrue(getPrivateAdbKeyFile(app).exists())
    }
}
