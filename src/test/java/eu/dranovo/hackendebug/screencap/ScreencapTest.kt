/*
 * Checks screen capture against a StandInAdbd target. It covers a screenshot saved and announced
 * by ScreencapService, and taps and swipes on ScreenCapActivity's view turned into input commands
 * at target coordinates. It also checks getTargetCoord alone and how H264StreamExtractor splits a
 * stream into units. The tap test rebuilds where the target screen appears in the view from the
 * size screenrecord was asked for. idleUntil gives up silently after 20 seconds, so each test
 * asserts its outcome afterwards.
 */
package eu.dranovo.hackendebug.screencap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.media.MediaCodec
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.widget.CheckBox
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.screencap.ScreenCapRecordFragment.Companion.getTargetCoord
import eu.dranovo.hackendebug.screencap.ScreencapService.Companion.ACTION_CAPTURED_SCREENSHOT
import eu.dranovo.hackendebug.utils.PreferenceProvider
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
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ScreencapTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var target: StandInAdbd
    /**
     * Shared by all tests; connect() sets its serial to the target's port.
     */
    private val device = AndroidDevice()

    @Before
    fun connect() {
        target = StandInAdbd.start(0)
        device.serial = "127.0.0.1:${target.port()}"
        AdbClient(AdbServerService.getClientToken(app)).execAdbCommand(null, "connect", device.serial)
    }

    @After
    fun close() {
        AdbClient().execAdbCommand(null, "disconnect", device.serial)
        target.close()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        // Ends when done() holds or 20 seconds pass, without failing either way.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun screenshotLandsAndIsAnnounced() {
        val got = mutableListOf<Intent>()
        val rec = object : BroadcastReceiver() { override fun onReceive(c: Context?, i: Intent) { got += i } }
        regRec(app, rec, IntentFilter(ACTION_CAPTURED_SCREENSHOT))
        val intent = Intent(app, ScreencapService::class.java).setAction(ScreencapService.ACTION_START_CAPTURING_SCREENSHOT)
        // The device goes in as an extra; the result comes back only as the
        // ACTION_CAPTURED_SCREENSHOT broadcast.
        Robolectric.buildService(ScreencapService::class.java, intent.putExtra("key.android.device", device)).create().startCommand(0, 1)
        idleUntil { got.isNotEmpty() }
        // Exactly one broadcast arrived, and its path extra points into getScreenshotDir.
        val file = File(got.single().getStringExtra(ScreencapService.KEY_SCREENSHOT_PATH)!!)
        assertEquals(File(ScreencapService.getScreenshotDir(app)), file.parentFile)
        assertArrayEquals(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), file.readBytes().copyOf(4))
    }

    @Test
    fun tapAndSwipeLandOnTargetWhereSeen() {
        // Target screen is 1440x3120; the video resolution preference asks for 480x800.
        target.stateDir().resolve("display_size").toFile().writeText("1440x3120\n")
        PreferenceProvider.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_vid_resolution), "480x800").commit()
        val input = target.stateDir().resolve("input").toFile()
        val record = target.stateDir().resolve("screenrecord").toFile()
        val intent = Intent(app, ScreenCapActivity::class.java).putExtra("key.android.device", device)
        val controller = Robolectric.buildActivity(ScreenCapActivity::class.java, intent).setup()
        val view = controller.get().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView)
        controller.get().findViewById<CheckBox>(R.id.cbTap).isChecked = true
        // EGL cannot run here: the test is the view's GL thread, whose surface lets the renderer ask
        // the target for its screen video
        view.onSurfaceCreated()
        // The renderer starts screenrecord on the target; the record file's --size shows the video
        // size requested.
        idleUntil { record.exists() }
        val (vw, vh) = Regex("--size (\\d+)x(\\d+)").find(record.readText())!!.destructured.toList().map { it.toFloat() }
        // screenrecord fits the screen into the video, centred; the video fills the view
        val scale = minOf(vw / 1440, vh / 3120)
        val (pw, ph) = 1440 * scale * view.width / vw to 3120 * scale * view.height / vh
        val (left, top) = (view.width - pw) / 2 to (view.height - ph) / 2
        // Maps a view point back to target pixels; the logged input must match it within 1.5.
        fun seen(x: Int, y: Int) = listOf((x - left) / pw * 1440, (y - top) / ph * 3120)
        // Compares the trailing numbers of the input line with the expected coordinates.
        fun assertNear(expected: List<Float>, line: String) = line.split(' ').takeLast(expected.size)
            .zip(expected).forEach { (got, want) -> assertEquals(line, want, got.toFloat(), 1.5f) }
        val t0 = SystemClock.uptimeMillis()
        fun touch(vararg steps: Triple<Int, Int, Int>) {
            for ((i, step) in steps.withIndex()) {
                // The first step is DOWN, the last UP and any middle ones MOVE; each step's third
                // value is its event time offset in ms.
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == steps.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + step.third, action, step.first.toFloat(), step.second.toFloat(), 0))
            }
        }
        // A quarter into the picture from its left edge, a quarter down the view
        val (x, y) = (left + pw / 4).toInt() to view.height / 4
        // Taps before the size is known only fetch it; tap until one arrives.
        for (i in 0 until 20) {
            touch(Triple(x, y, 0), Triple(x, y, 50))
            // If the input file still does not exist, the tap only fetched the size, and the loop
            // retries up to 20 times.
            idleUntil { input.exists() }
            if (input.exists()) break
        }
        assertTrue(input.readLines().first().startsWith("tap "))
        assertNear(seen(x, y), input.readLines().first())
        // Swipe from 40 px below to 80 px above the tap point in three steps over 80 ms; the
        // logged swipe is checked against the first and last points only.
        touch(Triple(x, y + 40, 0), Triple(x, y - 20, 40), Triple(x, y - 80, 80))
        idleUntil { input.readLines().size > 1 }
        assertTrue(input.readLines().last().startsWith("touchscreen swipe "))
        assertNear(seen(x, y + 40) + seen(x, y - 80), input.readLines().last())
        // Still two lines, so the move step logged no separate command.
        assertEquals(2, input.readLines().size)
        controller.pause().stop().destroy()
    }

    @Test
    fun targetCoordMapsThroughVideoArea() {
        val video = Size(1280, 720)
        val land = Size(1920, 1080)
        // Target, view and video share one shape, so the point passes through unchanged.
        assertEquals(Point(480, 270), getTargetCoord(land, land, video, Point(480, 270)))
        // A wider target leaves bars above and below its picture
        assertEquals(Point(600, 271), getTargetCoord(Size(2400, 1080), land, video, Point(480, 325)))
        val port = Size(1080, 1920)
        // Portrait 1080x1920 fits the video at 0.375: 405 wide with 437.5 on each side. Scaled by
        // 1080/1280 to the view, that is about 341.7 wide starting at 369.1. So x = (600 - 369.1)
        // / 341.7 * 1080 ≈ 729.8, truncated to 729, while y stays 480.
        assertEquals(Point(729, 480), getTargetCoord(port, port, video, Point(600, 480)))
    }

    @Test
    fun extractorSplitsStreamIntoUnits() {
        // Four-byte start code, one type byte, then n filler bytes, so a unit is n + 5 bytes.
        fun unit(type: Int, n: Int) = byteArrayOf(0, 0, 0, 1, type.toByte()) + ByteArray(n) { 0x2a }
        val file = File(app.cacheDir, "s.h264")
        // Units of 13, 8, 1105, 305 and 10 bytes.
        file.writeBytes(unit(0x67, 8) + unit(0x68, 3) + unit(0x65, 1100) + unit(0x41, 300) + unit(0x41, 5))
        val extractor = H264StreamExtractor(app, FileInputStream(file).fd)
        extractor.start()
        // Waits up to 5 seconds for the reader thread to finish the whole file before samples are
        // read.
        extractor.readerThread!!.join(5000)
        val info = MediaCodec.BufferInfo()
        // Reads four samples, pairing each size with the flags that call left in info.
        val seen = (0 until 4).map { ByteBuffer.allocate(2000).let { b -> extractor.readSampleData(b, info) to info.flags } }
        // Each unit runs from its 00 00 01 to the next one's leading zero; the last one is left.
        assertEquals(listOf(13 to MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 8 to MediaCodec.BUFFER_FLAG_CODEC_CONFIG,
            1105 to MediaCodec.BUFFER_FLAG_KEY_FRAME, 305 to MediaCodec.BUFFER_FLAG_PARTIAL_FRAME), seen)
        // The returned sizes equal the first four unit sizes; -1 here means there is no fifth
        // sample.
        assertEquals(-1, extractor.readSampleData(ByteBuffer.allocate(2000), info))
    }
}
