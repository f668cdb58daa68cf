/*
 * Four threads take part: the caller of resume and pause, the render thread with the GL callbacks,
 * a stream thread that feeds MediaCodec, and a pump thread copying the adb stream into a pipe.
 * lock guards the fields they share and is the monitor the stream thread waits on until
 * onSurfaceCreated publishes a decoder surface. Decoded frames flip frameAvailable, and
 * onDrawFrame latches and draws them. pause clears running, closes the adb stream, joins the
 * stream thread for a bounded time and releases the surface, so a later resume needs a new
 * onSurfaceCreated.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Surface
import eu.dranovo.hackendebug.R
import dadb.AdbStream
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.PreferenceProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread

/**
 * Mirrors the target's screen: resume starts the target's H.264 screen stream
 * ("screenrecord --output-format=h264 ... -") through adb's raw exec service (binary output, as
 * "adb exec-out"), splits it into units with
 * H264StreamExtractor and decodes them with MediaCodec onto a Surface over a SurfaceTexture; the GL
 * callbacks, run by ScreencapSurfaceView's render thread, create that texture and draw it full
 * screen. A stream that fails or ends while resumed is announced with ACTION_SCREENRECORD_ERROR,
 * which closes ScreenCapActivity.
 */
class ScreencapRenderer(val context: Context) {

    /** Told on the render thread when the decoder's surface exists and when the view's size changes. */
    interface SurfaceListener {
        fun onSurfaceChanged(width: Int, height: Int)
        /**
         * Called outside the lock, after the new surface is stored and the stream thread is woken.
         */
        fun onSurfaceCreated(texture: SurfaceTexture, surface: Surface)
    }

    companion object {
        private const val TAG = "ScreencapRenderer"
        /**
         * Sent only to this app's own package (see notifyError).
         */
        const val ACTION_SCREENRECORD_ERROR = "eu.dranovo.hackendebug.screencap.ACTION_SCREENRECORD_ERROR"
        private const val MIME = "video/avc"
        private const val DEFAULT_WIDTH = 1280
        private const val DEFAULT_HEIGHT = 720
        /**
         * Every wait for a decoder input buffer lasts at most 10 ms before the output is drained
         * again.
         */
        private const val TIMEOUT_US = 10_000L

        /**
         * uTexMatrix is the SurfaceTexture's transform, which maps the quad's 0..1 coordinates
         * onto the frame, flipped or cropped as needed.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }"""
        /**
         * The #extension directive must precede the shader's other statements, and
         * samplerExternalOES is needed to read the external texture SurfaceTexture fills.
         */
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }"""
        /**
         * A triangle strip of four corners covering clip space -1..1; QUAD_TEX gives the same
         * corners in 0..1.
         */
        private val QUAD = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val QUAD_TEX = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * The mirroring video size (landscape: width >= height) from the "pref_key_vid_resolution"
         * setting, written "WIDTHxHEIGHT" (e.g. "1280x720"); 1280x720 when unset or unreadable.
         */
        @JvmStatic
        fun getVideoPrefs(context: Context): Pair<Int, Int> {
            val value = PreferenceProvider.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_vid_resolution), null)
            // Example: "720x1280" gives Pair(1280, 720); "1280 x 720" splits into "1280", "", "",
            // "720", and the blanks drop out; "1920" or "0x720" gives the default.
            val parts = value?.split('x', 'X', '*', ' ')?.mapNotNull { it.trim().toIntOrNull() }
            if (parts == null || parts.size != 2 || parts[0] <= 0 || parts[1] <= 0) {
                return Pair(DEFAULT_WIDTH, DEFAULT_HEIGHT)
            }
            return Pair(maxOf(parts[0], parts[1]), minOf(parts[0], parts[1]))
        }

        /**
         * A direct buffer in native byte order, 4 bytes per float, rewound so GL reads from the
         * start.
         */
        private fun floatBuffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(values); position(0) }
    }

    /**
     * Guards surfaceListener, surfaceTexture, surface, device and streamThread; waitForSurface
     * waits on it and pause and onSurfaceCreated notify it.
     */
    private val lock = Object()
    private var surfaceListener: SurfaceListener? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var device: AndroidDevice? = null
    @Volatile
    private var running = false
    private var streamThread: Thread? = null
    @Volatile
    private var connection: AdbStream? = null

    // render-thread state
    private val frameAvailable = AtomicBoolean(false)
    /**
     * Until the first frame is latched, onDrawFrame draws nothing.
     */
    private var hasFrame = false
    private var textureId = 0
    private var program = 0
    private val texMatrix = FloatArray(16)
    private val quad = floatBuffer(QUAD)
    private val quadTex = floatBuffer(QUAD_TEX)

    fun setSurfaceListener(surfaceListener: SurfaceListener) {
        synchronized(lock) { this.surfaceListener = surfaceListener }
    }

    /**
     * Starts mirroring device (null: the only connected target) for a local screen of width x
     * height, whose shape the video does not follow; decoding begins once the render thread has
     * made the surface.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resume(device: AndroidDevice?, width: Int, height: Int) {
        synchronized(lock) {
            this.device = device
            running = true
            // A repeated resume only updates device and running; the new device is used only when
            // the thread has not opened the stream yet.
            if (streamThread == null) {
                streamThread = thread(name = "ScreencapRenderer-stream") { stream() }
            }
        }
    }

    /** Stops the stream and the decoder and drops the surface (the render thread's context goes too). */
    fun pause() {
        val t: Thread?
        synchronized(lock) {
            running = false
            t = streamThread
            streamThread = null
            // Wakes waitForSurface, which then sees running false and returns null.
            lock.notifyAll()
        }
        try {
            // Closing the stream ends the pump's copy and with it the pipe, so the stream thread
            // stops waiting for units.
            connection?.close()
        } catch (e: Exception) {
            Log.e(TAG, "disconnect failed", e)
        }
        // Waits at most three seconds.
        t?.join(3000)
        synchronized(lock) {
            surface?.release()
            surfaceTexture?.release()
            surface = null
            surfaceTexture = null
        }
        // The next draw shows nothing until a new frame arrives.
        hasFrame = false
    }

    // ---- GL callbacks (render thread) ----

    fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Runs for each new GL context, so the program and texture are rebuilt; the previous
        // surface and texture are released below under the lock.
        program = buildProgram()
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        val texture = SurfaceTexture(textureId)
        // Only a flag is set here, since updateTexImage must run on the thread that owns the GL
        // context, which onDrawFrame does.
        texture.setOnFrameAvailableListener { frameAvailable.set(true) }
        val newSurface = Surface(texture)
        val listener: SurfaceListener?
        synchronized(lock) {
            surface?.release()
            surfaceTexture?.release()
            surfaceTexture = texture
            surface = newSurface
            listener = surfaceListener
            // Wakes a stream thread waiting in waitForSurface.
            lock.notifyAll()
        }
        hasFrame = false
        listener?.onSurfaceCreated(texture, newSurface)
    }

    fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // The listener is read under the lock and called outside it.
        synchronized(lock) { surfaceListener }?.onSurfaceChanged(width, height)
    }

    /** Draws the latest decoded frame; true when a new one arrived since the last call. */
    fun onDrawFrame(gl: GL10?): Boolean {
        // No texture, between pause and the next onSurfaceCreated, means nothing to draw.
        val texture = synchronized(lock) { surfaceTexture } ?: return false
        // getAndSet consumes the flag; frames arriving between two draws give one update, and
        // updateTexImage latches the newest.
        val updated = frameAvailable.getAndSet(false)
        if (updated) {
            texture.updateTexImage()
            texture.getTransformMatrix(texMatrix)
            hasFrame = true
        }
        if (!hasFrame) return false

        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, quadTex)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
        // A redraw of an old frame still draws but returns false.
        return updated
    }

    private fun buildProgram(): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(p, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        // A link failure throws IllegalStateException with GL's log on the render thread.
        check(status[0] == GLES20.GL_TRUE) { "link failed: " + GLES20.glGetProgramInfoLog(p) }
        return p
    }

    private fun compileShader(type: Int, source: String): Int {
        val s = GLES20.glCreateShader(type)
        // trimIndent removes the raw strings' common indentation and a blank first or last line.
        GLES20.glShaderSource(s, source.trimIndent())
        GLES20.glCompileShader(s)
        val status = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, status, 0)
        check(status[0] == GLES20.GL_TRUE) { "compile failed: " + GLES20.glGetShaderInfoLog(s) }
        return s
    }

    // ---- stream and decoder (stream thread) ----

    private fun waitForSurface(): Surface? {
        synchronized(lock) {
            // Waits in 200 ms steps, checking running and surface each time; null when paused
            // before a surface exists.
            while (running && surface == null) lock.wait(200)
            return if (running) surface else null
        }
    }

    private fun stream() {
        // A pause before the surface exists ends the thread without opening the stream.
        val target = waitForSurface() ?: return
        // The setting's landscape size whatever the view's shape: the video touches are mapped against
        val (videoWidth, videoHeight) = getVideoPrefs(context)

        var decoder: MediaCodec? = null
        var extractor: H264StreamExtractor? = null
        // pipe[0] is the extractor's read end; pipe[1] belongs to the pump, and closing it when
        // the copy ends gives the extractor end of stream.
        val pipe = ParcelFileDescriptor.createPipe()
        try {
            val conn = AdbServerService.resolveTarget(synchronized(lock) { device }).dadb
                .open("exec:screenrecord --output-format=h264 --size ${videoWidth}x${videoHeight} -")
            // Published so pause can close it from its own thread.
            connection = conn
            // The stream's bytes go through a pipe, which the extractor reads as a file descriptor.
            thread(name = "ScreencapRenderer-pump") {
                ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { out ->
                    try {
                        conn.source.inputStream().copyTo(out)
                    } catch (e: Exception) {
                        Log.d(TAG, "stream pump ended: $e")
                    }
                }
            }
            extractor = H264StreamExtractor(context, pipe[0].fileDescriptor)
            extractor.start()

            decoder = MediaCodec.createDecoderByType(MIME)
            // The decoder uses the requested size and renders into the render thread's surface.
            decoder.configure(MediaFormat.createVideoFormat(MIME, videoWidth, videoHeight), target, null, 0)
            decoder.start()
            decode(decoder, extractor)
        } catch (e: Exception) {
            Log.e(TAG, "screen stream failed", e)
            // Only while running, so failures caused by pause closing the stream are not
            // announced.
            if (running) notifyError()
        } finally {
            // The connection is closed first so the pump ends, then the extractor, decoder and
            // read end are freed.
            try { connection?.close() } catch (e: Exception) { }
            connection = null
            extractor?.stop()
            try { decoder?.stop() } catch (e: Exception) { }
            decoder?.release()
            try { pipe[0].close() } catch (e: Exception) { }
        }
    }

    private fun decode(decoder: MediaCodec, extractor: H264StreamExtractor) {
        val info = MediaCodec.BufferInfo()
        var units = 0
        // Ends when pause clears running.
        while (running) {
            val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
            if (inIndex >= 0) {
                val buffer = decoder.getInputBuffer(inIndex)!!
                buffer.clear()
                var size = extractor.readSampleData(buffer, info)
                // A negative size means no unit is ready; while waiting, output is drained so
                // frames keep reaching the surface.
                while (size < 0 && running) {
                    // The extractor has stopped without ever extracting a unit; stream's catch
                    // then announces the error while running.
                    if (!extractor.keepRunning && extractor.getExtractedCount() == 0) {
                        // The stream ended: screenrecord failed or was stopped on the target.
                        throw ScreenrecordException()
                    }
                    drainOutput(decoder, info)
                    Thread.sleep(5)
                    size = extractor.readSampleData(buffer, info)
                }
                // Still negative only when running went false while waiting.
                if (size < 0) return
                units++
                // Each unit is a whole NAL unit, so only the codec-config mark is passed on.
                val flags = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                // The queue time in microseconds serves as the presentation time.
                decoder.queueInputBuffer(inIndex, 0, size, System.nanoTime() / 1000, flags)
            }
            drainOutput(decoder, info)
        }
        Log.d(TAG, "decoded $units units")
    }

    private fun drainOutput(decoder: MediaCodec, info: MediaCodec.BufferInfo) {
        while (true) {
            // Timeout 0 never blocks; format and buffer changes loop again and any other negative
            // index ends the drain.
            val outIndex = decoder.dequeueOutputBuffer(info, 0)
            if (outIndex >= 0) {
                // true renders the buffer to the surface, which fires the frame callback.
                decoder.releaseOutputBuffer(outIndex, true)
            } else if (outIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && outIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return
            }
        }
    }

    private fun notifyError() {
        val intent = Intent(ACTION_SCREENRECORD_ERROR)
        // setPackage limits delivery to this app's receivers.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
