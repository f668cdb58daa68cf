/*
 * Tests each BackupService action against a StandInAdbd target that connect attaches with the
 * client token and close detaches. run registers for every result action, starts the service with
 * the action and the device extra, then waits for PROCESSING_FINISHED. Each action must answer
 * with exactly three broadcasts, started, one result and finished, so callers read the result at
 * index 1. archive builds backup files by hand, plain or encrypted with a password; the extract,
 * sync and broken-header tests use them.
 */
package eu.dranovo.hackendebug.backup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.backup.BackupService.*
import eu.dranovo.hackendebug.utils.regRec
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInAdbd
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class BackupServiceTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var target: StandInAdbd
    private val device = AndroidDevice()
    /**
     * Arbitrary bytes treated as the tar payload; extraction must return them byte for byte.
     */
    private val tar = "apps/com.example.notes/f/notes.txt tar bytes".toByteArray()

    @Before
    fun connect() {
        target = StandInAdbd.start(0)
        device.serial = "127.0.0.1:${target.port()}"
        // Connects with the app's client token so the service's later commands find this device.
        AdbClient(AdbServerService.getClientToken(app)).execAdbCommand(null, "connect", device.serial)
    }

    @After
    fun close() {
        AdbClient().execAdbCommand(null, "disconnect", device.serial)
        target.close()
    }

    /** Starts the service with the intent as the app does; answers the broadcasts up to FINISHED. */
    private fun run(action: String, extras: Intent.() -> Unit): List<Intent> {
        val got = mutableListOf<Intent>()
        val filter = IntentFilter()
        listOf(ACTION_PROCESSING_STARTED, ACTION_PROCESSING_FINISHED, ACTION_PACKAGE_LIST, ACTION_PERFORMED_BACKUP,
            ACTION_PERFORMED_RESTORE, ACTION_EXTRACTED_TAR, ACTION_SYNCED).forEach(filter::addAction)
        val rec = object : BroadcastReceiver() { override fun onReceive(c: Context?, i: Intent) { got += i } }
        // Registered before the service starts, so the started broadcast cannot be missed.
        regRec(app, rec, filter)
        val intent = Intent(app, BackupService::class.java).setAction(action).putExtra("key.android.device", device)
        Robolectric.buildService(BackupService::class.java, intent.apply(extras)).create().startCommand(0, 1)
        // Waits up to 30 s; after a timeout the assertions below fail instead of the test hanging.
        val end = System.currentTimeMillis() + 30000
        while (got.none { it.action == ACTION_PROCESSING_FINISHED } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        app.unregisterReceiver(rec)
        assertEquals(ACTION_PROCESSING_STARTED, got.first().action)
        assertEquals(ACTION_PROCESSING_FINISHED, got.last().action)
        // Exactly three broadcasts are allowed: a second result or a missing one fails here.
        assertEquals(3, got.size)
        return got
    }

    private fun backup(): File {
        val file = File(app.cacheDir, "notes.ab")
        // The parameters are passed in adb backup form: "-f", the output path, then the package
        // name.
        run(ACTION_PERFORM_BACKUP) { putStringArrayListExtra(KEY_BACKUP_PARAMS, arrayListOf("-f", file.path, "com.example.notes")) }
        return file
    }

    @Test
    fun packageListIsSorted() {
        // The expected list is the first space-separated field of each line of the target's
        // packages file, sorted.
        val expected = target.stateDir().resolve("packages").toFile().readLines().map { it.split(" ")[0] }.sorted()
        val reply = run(ACTION_GET_PACKAGE_LIST) {}[1]
        assertEquals(ACTION_PACKAGE_LIST, reply.action)
        assertEquals(expected, reply.getStringArrayListExtra("key.result"))
    }

    @Test
    fun backupWritesArchiveOfPackage() {
        val file = backup()
        assertEquals("none", BackupArchive.getHeader(file)["encryption"])
        val out = File(app.cacheDir, "notes.tar")
        BackupArchive.copyWithTrimmedHeader(file, out)
        // ISO-8859-1 maps every byte to exactly one char, so searching the binary tar for text
        // cannot fail on invalid sequences.
        assertTrue(String(out.readBytes(), Charsets.ISO_8859_1).contains("first note"))
    }

    @Test
    fun restoreSendsArchiveBack() {
        val notes = target.stateDir().resolve("data/com.example.notes/f/notes.txt").toFile()
        val file = backup()
        // Changed after the backup, so the restore must bring the first note back.
        notes.writeText("changed\n")
        val reply = run(ACTION_PERFORM_RESTORE) { putExtra(KEY_BACKUP_PARAMS, file.path) }[1]
        assertEquals(ACTION_PERFORMED_RESTORE, reply.action)
        assertEquals("first note\n", notes.readText())
    }

    @Test
    fun extractTarPlainEncryptedAndErrors() {
        // Two good cases: no password for a plain archive, and the right password for an encrypted
        // one.
        for ((pw, given) in listOf(null to null, "secret" to "secret")) {
            val reply = run(ACTION_EXTRACT_TAR) { putExtra(KEY_BACKUP_FILE, archive(pw).path); putExtra(KEY_BACKUP_PASSWORD, given) }[1]
            assertArrayEquals(tar, File(reply.getStringExtra("key.result")!!).readBytes())
        }
        // A wrong password on an encrypted archive and a file that does not exist both must end
        // with KEY_ERROR and no result path.
        for (src in listOf(archive("secret").path, "/nonexistent/x.ab")) {
            val reply = run(ACTION_EXTRACT_TAR) { putExtra(KEY_BACKUP_FILE, src); putExtra(KEY_BACKUP_PASSWORD, "wrong") }[1]
            assertNotNull(reply.getStringExtra(KEY_ERROR))
            assertNull(reply.getStringExtra("key.result"))
        }
    }

    @Test
    fun syncCopiesIntoSyncDir() {
        val src = archive(null)
        val reply = run(ACTION_SYNC) { putExtra(KEY_BACKUP_FILE, src.path) }[1]
        val copy = File(getSyncDir(app), src.name)
        assertEquals(listOf(copy.path), reply.getStringArrayListExtra("key.result"))
        assertArrayEquals(src.readBytes(), copy.readBytes())
    }

    @Test
    fun brokenHeaderOrKeyFails() {
        // Three bad headers: a wrong magic line, an unknown encryption name, and AES-256 with its
        // fields cut short; getHeader must throw IOException for each.
        for (head in listOf("ANDROID BACKUX\n5\n1\nnone\n", "ANDROID BACKUP\n5\n1\nROT13\n", "ANDROID BACKUP\n5\n1\nAES-256\nAB\n")) {
            val f = File.createTempFile("bad", ".ab").apply { writeText(head) }
            assertThrows(IOException::class.java) { BackupArchive.getHeader(f) }
        }
        val f = archive("secret")
        val header = BackupArchive.getHeader(f)
        val payload = File.createTempFile("pay", ".bin").apply { BackupArchive.copyWithTrimmedHeader(f, this) }
        val out = File.createTempFile("out", ".tar")
        val salt = header["master_key_checksum_salt"]!!
        // Flips the lowest bit of the salt's first byte, e.g. "3A…" becomes "3B…"; the master key
        // checksum then does not match, so decrypt must throw even with the right password.
        header["master_key_checksum_salt"] = "%02X".format(salt.substring(0, 2).toInt(16) xor 1) + salt.substring(2)
        assertThrows(Exception::class.java) { BackupArchive.decrypt(header, "secret", payload.path, out.path) }
    }

    /** A compressed backup archive of tar, AES-256 encrypted with pw unless it is null. */
    private fun archive(pw: String?): File {
        val rnd = SecureRandom()
        fun bytes(n: Int) = ByteArray(n).also(rnd::nextBytes)
        fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
        fun key(p: CharArray, salt: ByteArray) =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(p, salt, 1000, 256)).encoded
        fun aes(k: ByteArray, iv: ByteArray, d: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(iv)) }.doFinal(d)
        // The tar is deflated in zlib format first; only the compressed body is encrypted.
        val body = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(tar) } }.toByteArray()
        val f = File.createTempFile("bak", ".ab")
        // A plain archive is the four header lines followed directly by the compressed body.
        if (pw == null) return f.apply { writeBytes("ANDROID BACKUP\n5\n1\nnone\n".toByteArray() + body) }
        // All random: us and cs are 64-byte salts, uiv is a 16-byte IV, mk is a 32-byte key with
        // miv as its 16-byte IV.
        val us = bytes(64); val cs = bytes(64); val uiv = bytes(16); val mk = bytes(32); val miv = bytes(16)
        // Each key byte becomes a char through a sign-extending toInt, so e.g. byte 0x80 becomes
        // char 0xFF80 rather than 0x0080.
        val ck = key(CharArray(32) { mk[it].toInt().toChar() }, cs)
        // The IV, the key and the checksum are each prefixed by one byte giving their length: 16,
        // 32 and 32.
        val blob = byteArrayOf(16) + miv + byteArrayOf(32) + mk + byteArrayOf(32) + ck
        // After the version lines come the encryption name, both salts, the rounds, the IV and the
        // blob encrypted with the password's key, all in uppercase hex.
        val head = "ANDROID BACKUP\n5\n1\nAES-256\n${hex(us)}\n${hex(cs)}\n1000\n${hex(uiv)}\n${hex(aes(key(pw.toCharArray(), us), uiv, blob))}\n"
        // The body itself is encrypted with mk and miv, not with the password's key.
        return f.apply { writeBytes(head.toByteArray() + aes(mk, miv, body)) }
    }
}
