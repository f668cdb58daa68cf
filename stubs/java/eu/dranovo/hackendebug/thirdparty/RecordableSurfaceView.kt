// Stand-in for the third-party RecordableSurfaceView (a SurfaceView with its own EGL/GLES 2 render
// thread that can also record what it draws through MediaRecorder), which no registry serves.
// Only the members this app calls: RendererCallbacks, setRendererCallbacks, pause, resume,
// initRecorder, startRecording, stopRecording.
package eu.dranovo.hackendebug.thirdparty

import android.content.Context
import android.media.MediaRecorder
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File

open class RecordableSurfaceView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs),
    SurfaceHolder.Callback {

    /**
     * Called on the render thread with the view's GL context current. onDrawFrame returns true
     * when it drew a frame that should be shown.
     */
    interface RendererCallbacks {
        fun onSurfaceCreated()
        fun onSurfaceChanged(width: Int, height: Int)
        fun onSurfaceDestroyed()
        fun onContextCreated()
        fun onPreDrawFrame()
        fun onDrawFrame(): Boolean
    }

    companion object {
        private const val TAG = "RecordableSurfaceView"
        private const val EGL_RECORDABLE_ANDROID = 0x3142
        private const val FRAME_INTERVAL_MS = 16L
    }

    private val lock = Object()
    private var callbacks: RendererCallbacks? = null
    private var hasSurface = false
    private var resumed = false
    private var width = 0
    private var height = 0
    private var sizeChanged = false
    private var renderThread: RenderThread? = null

    private var mediaRecorder: MediaRecorder? = null
    private var recordWidth = 0
    private var recordHeight = 0
    @Volatile
    private var recorderSurface: Surface? = null

    init {
        holder.addCallback(this)
    }

    fun setRendererCallbacks(callbacks: RendererCallbacks) {
        synchronized(lock) { this.callbacks = callbacks }
    }

    /** Starts rendering once the view's surface exists. */
    fun resume() {
        synchronized(lock) {
            resumed = true
            startThreadLocked()
        }
    }

    /** Stops the render thread; its GL context is released. */
    fun pause() {
        val thread: RenderThread?
        synchronized(lock) {
            resumed = false
            thread = renderThread
            renderThread = null
        }
        thread?.finish()
    }

    /**
     * Prepares a MediaRecorder that takes its video from a surface this view also draws to, at
     * width x height, into outFile in outputFormat (a MediaRecorder.OutputFormat).
     */
    fun initRecorder(outFile: File, width: Int, height: Int, errorListener: MediaRecorder.OnErrorListener?,
                     infoListener: MediaRecorder.OnInfoListener?, outputFormat: Int) {
        val recorder = MediaRecorder()
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(outputFormat)
        recorder.setOutputFile(outFile.absolutePath)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setVideoSize(width, height)
        recorder.setVideoFrameRate(30)
        recorder.setVideoEncodingBitRate(4 * width * height)
        errorListener?.let { recorder.setOnErrorListener(it) }
        infoListener?.let { recorder.setOnInfoListener(it) }
        recorder.prepare()
        synchronized(lock) {
            mediaRecorder?.release()
            mediaRecorder = recorder
            recordWidth = width
            recordHeight = height
        }
    }

    /** Starts the prepared recorder; every drawn frame is drawn to it too. */
    fun startRecording() {
        val recorder = synchronized(lock) { mediaRecorder } ?: throw IllegalStateException("initRecorder first")
        recorder.start()
        recorderSurface = recorder.surface
    }

    fun stopRecording() {
        val recorder: MediaRecorder?
        synchronized(lock) {
            recorder = mediaRecorder
            mediaRecorder = null
        }
        recorderSurface = null
        // The render thread drops its recorder EGL surface before the next frame.
        synchronized(lock) { renderThread }?.awaitFrame()
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            Log.e(TAG, "stop recording failed", e)
        } finally {
            recorder?.release()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        synchronized(lock) {
            hasSurface = true
            startThreadLocked()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        synchronized(lock) {
            this.width = width
            this.height = height
            sizeChanged = true
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        val thread: RenderThread?
        synchronized(lock) {
            hasSurface = false
            thread = renderThread
            renderThread = null
        }
        thread?.finish()
    }

    private fun startThreadLocked() {
        if (resumed && hasSurface && renderThread == null && callbacks != null) {
            renderThread = RenderThread(callbacks!!).also { it.start() }
        }
    }

    private inner class RenderThread(val cb: RendererCallbacks) : Thread("RecordableSurfaceView-GL") {
        @Volatile
        var running = true
        private var frames = 0L
        private val frameLock = Object()
        private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
        private var config: EGLConfig? = null
        private var windowSurface: EGLSurface = EGL14.EGL_NO_SURFACE
        private var recordSurface: EGLSurface = EGL14.EGL_NO_SURFACE
        private var recordTarget: Surface? = null

        fun finish() {
            running = false
            if (currentThread() !== this) join()
        }

        /** Waits until one more frame loop has passed (or the thread ended). */
        fun awaitFrame() {
            synchronized(frameLock) {
                val target = frames + 1
                while (running && isAlive && frames < target) frameLock.wait(100)
            }
        }

        override fun run() {
            try {
                setUpEgl()
                cb.onContextCreated()
                cb.onSurfaceCreated()
                while (running) {
                    val changed = synchronized(lock) {
                        val c = sizeChanged; sizeChanged = false; if (c) Pair(width, height) else null
                    }
                    changed?.let { (w, h) -> cb.onSurfaceChanged(w, h) }
                    updateRecordSurface()
                    cb.onPreDrawFrame()
                    if (cb.onDrawFrame()) {
                        EGL14.eglSwapBuffers(display, windowSurface)
                        if (recordSurface != EGL14.EGL_NO_SURFACE) drawToRecorder()
                    }
                    synchronized(frameLock) { frames++; frameLock.notifyAll() }
                    sleep(FRAME_INTERVAL_MS)
                }
            } catch (e: InterruptedException) {
                Log.d(TAG, "render thread interrupted")
            } catch (e: Exception) {
                Log.e(TAG, "render thread failed", e)
            } finally {
                try {
                    cb.onSurfaceDestroyed()
                } finally {
                    releaseEgl()
                    synchronized(frameLock) { running = false; frameLock.notifyAll() }
                }
            }
        }

        private fun setUpEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
            val attribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE)
            val configs = arrayOfNulls<EGLConfig>(1)
            val num = IntArray(1)
            check(EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0) && num[0] > 0) { "no EGL config" }
            config = configs[0]
            eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            check(eglContext != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
            windowSurface = EGL14.eglCreateWindowSurface(display, config, holder.surface, intArrayOf(EGL14.EGL_NONE), 0)
            check(windowSurface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed" }
            check(EGL14.eglMakeCurrent(display, windowSurface, windowSurface, eglContext)) { "eglMakeCurrent failed" }
        }

        private fun updateRecordSurface() {
            val target = recorderSurface
            if (target === recordTarget) return
            if (recordSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, recordSurface)
                recordSurface = EGL14.EGL_NO_SURFACE
            }
            recordTarget = target
            if (target != null) {
                recordSurface = EGL14.eglCreateWindowSurface(display, config, target, intArrayOf(EGL14.EGL_NONE), 0)
            }
        }

        /** Draws the same frame again onto the recorder's surface, stamped with the current time. */
        private fun drawToRecorder() {
            EGL14.eglMakeCurrent(display, recordSurface, recordSurface, eglContext)
            GLES20.glViewport(0, 0, recordWidth, recordHeight)
            cb.onDrawFrame()
            EGLExt.eglPresentationTimeANDROID(display, recordSurface, System.nanoTime())
            EGL14.eglSwapBuffers(display, recordSurface)
            EGL14.eglMakeCurrent(display, windowSurface, windowSurface, eglContext)
            val (w, h) = synchronized(lock) { Pair(width, height) }
            GLES20.glViewport(0, 0, w, h)
        }

        private fun releaseEgl() {
            if (display == EGL14.EGL_NO_DISPLAY) return
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (recordSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, recordSurface)
            if (windowSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, windowSurface)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, eglContext)
            EGL14.eglTerminate(display)
            display = EGL14.EGL_NO_DISPLAY
        }
    }
}
