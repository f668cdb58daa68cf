/*
 * A recordable surface view that forwards its drawing callbacks to a ScreencapRenderer and sizes
 * its buffer from the video preferences. Lifecycle calls go to the view first and then to the
 * renderer. The GL callbacks pass null for the GL objects.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.thirdparty.RecordableSurfaceView

class ScreencapSurfaceView(context: Context, attrs: AttributeSet)
    : RecordableSurfaceView(context, attrs), RecordableSurfaceView.RendererCallbacks {

    init {
        holder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(false)
    }

    /**
     * Has no initializer. The init block below assigns it, and Kotlin runs init blocks in
     * declaration order, so it is set before any method can run.
     */
    var renderer: ScreencapRenderer

    init {
        renderer = ScreencapRenderer(context)
        setRendererCallbacks(this)
    }

    fun setSurfaceListener(surfaceListener: ScreencapRenderer.SurfaceListener) {
            renderer.setSurfaceListener(surfaceListener)
    }

    fun onPause() {
        pause()
        renderer.pause()
    }

    fun onResume(device: AndroidDevice?, screenWidth: Int, screenHeight: Int) {
        // The preferred size is swapped in portrait. Example: prefs (1280, 720) with a 1080x1920
        // screen give a fixed size of 720x1280.
        val (x, y) = ScreencapRenderer.getVideoPrefs(context)
        val isPortrait = screenWidth < screenHeight

        val fixedWidth = if (isPortrait) y else x
        val fixedHeight = if (isPortrait) x else y
        holder.setFixedSize(fixedWidth, fixedHeight)

        resume()
        renderer.resume(device, screenWidth, screenHeight)
    }

    override fun onContextCreated() = Unit
    override fun onPreDrawFrame() = Unit
    override fun onSurfaceDestroyed() = Unit

    override fun onSurfaceCreated() {
        renderer.onSurfaceCreated(null, null)
    }
    override fun onSurfaceChanged(width: Int, height: Int) {
        renderer.onSurfaceChanged(null, width, height)
    }
    /**
     * Returns whatever the renderer reports for this frame.
     */
    override fun onDrawFrame(): Boolean {
        return renderer.onDrawFrame(null)
    }
}
