/*
 * Mirrors a connected device's screen on a ScreencapSurfaceView and, while the tap checkbox is
 * checked, replays taps and flings made on that view on the device as adb "input tap" and "input
 * touchscreen swipe" commands. View coordinates are turned into device pixels by getTargetCoord.
 * That needs the device's screen size (targetSize), which GetTargetSizeTask parses from "dumpsys
 * display" on a background thread and writes back on the main thread. A timer started in onResume
 * and cancelled in onPause repeats that lookup every five seconds, so a rotated device gets a
 * fresh size. The fragment also reads a DCIM album to show the newest video as a thumbnail and
 * open it in a viewer. The target device always comes from the fragment arguments under
 * "key.android.device".
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton

import androidx.core.view.GestureDetectorCompat

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.jvm.JvmStatic
import kotlin.jvm.Throws
import kotlin.jvm.Volatile

class ScreenCapRecordFragment : androidx.fragment.app.Fragment() {
    companion object {
        private const val TAG: String = "ScreenCapRecordFragment"

        val VID_DEST_DIR = "BUGJAEGER_SCREENREC"
        val VID_NAME ="bugjeager"

        /**
         * Request code passed to startActivityForResult when the newest recording is opened.
         */
        val THUMB_REQUEST_CODE = 6667
        /**
         * Request code shared by the storage permission request and its result callback.
         */
        val CODE_STORAGE_PERM = 6669

        @JvmStatic
        fun getTargetCoord(targetSize : Size, surfaceViewSize : Size, videoSize : Size, touch : Point ) : Point{
            val videoAspect = videoSize.width.toFloat()/videoSize.height
            val targetAspect = targetSize.width.toFloat()/targetSize.height
            val xTarget : Float
            val yTarget : Float

            // accounting for top bottom bars - assuming we have at least one of top bottom scales camera width fully
            if (targetSize.width >= targetSize.height) {
                var offsetX = 0f; var offsetY=0f;
                Log.d(TAG, "orientation=landscape")
                // The target's picture fills the video's width, or its height when the target is
                // narrower. Example: video 1280x720 (aspect 1.78) on a 1920x1080 view, target
                // 2400x1080 (aspect 2.22) gives offsetY = (1080 - 864) / 2 = 108 and offsetX = 0; a
                // 1920x1080 target gives no offsets.
                offsetY= (surfaceViewSize.height-(surfaceViewSize.height*minOf(1f, videoAspect/targetAspect)))/2.0f
                offsetX = (surfaceViewSize.width-(surfaceViewSize.width*minOf(1f, targetAspect/videoAspect)))/2.0f
                // Continuing the example, a touch at (960, 540) maps to x = 2400 * 960 / 1920 =
                // 1200 and y = 1080 * (540 - 108) / 864 = 540, the target's centre.
                xTarget = targetSize.width.toFloat()*((touch.x-offsetX)/(surfaceViewSize.width-(offsetX*2)))
                yTarget = targetSize.height*((touch.y-offsetY)/(surfaceViewSize.height-(offsetY*2)))
                Log.d(TAG, "testing calc: offsetY=$offsetY| y=${touch.x}| Hs=${surfaceViewSize.height}| Yt=${yTarget}| Ht=${targetSize.height}")

            } else {
                // Portrait assumes the picture fills the view's height, so only horizontal bars
                // are removed and offsetY stays 0.
                var offsetX = 0f; val offsetY=0f;
                Log.d(TAG, "orientation=portrait")
                offsetX= ( (surfaceViewSize.width.toFloat()) - (surfaceViewSize.width*targetAspect*(1f/videoAspect)))/2.0f
                // The denominator reduces to the picture's shown width, width * targetAspect /
                // videoAspect. Example: view 1080 wide, target 1080x2400 (0.45), video 720x1280
                // (0.5625) gives a picture 864 wide and offsetX 108, so touch x 540 maps to 1080 *
                // 432 / 864 = 540.
                xTarget = targetSize.width*((touch.x-offsetX)/( ( (surfaceViewSize.width * targetAspect) * (1f/videoAspect) + offsetX ) - offsetX))
                // With offsetY 0, y scales straight from view height to target height.
                yTarget = targetSize.height*((touch.y-offsetY)/(surfaceViewSize.height-(offsetY*2)))
                Log.d(TAG, "testing calc: offsetX=$offsetX| x=${touch.x}| Hs=${surfaceViewSize.height}| Xt=${xTarget}| Wt=${targetSize.width}")
            }

            Log.d(TAG, "executing tap ${targetSize.toString()} vs ${surfaceViewSize.toString()} vs ${touch.toString()} at ${xTarget.toInt()},${yTarget.toInt()}" +"aspect=${videoAspect}")
            return Point(xTarget.toInt(), yTarget.toInt())
        }
    }
    internal lateinit var ibRecord: ImageButton
    lateinit var fis: FileInputStream
    private var detector: GestureDetectorCompat? = null
    internal var getTargetSizeTask: GetTargetSizeTask? = null
    /**
     * Null until the first GetTargetSizeTask finishes, and taps and flings are not forwarded while
     * it is null.
     */
    private var targetSize: Size? = null
    private lateinit var butThumb: ImageButton
    private var targetOrientationCheckTimer: Timer? = null
    /**
     * Set from the arguments on every onResume and handed to the surface view there.
     */
    @Volatile var device : AndroidDevice? = null
    private var performTouchTask : PerformTouchTask? = null
    private var performSwipeTask : PerformSwipeTask? = null

    lateinit var decoder: MediaCodec
    lateinit var pipe: Array<out ParcelFileDescriptor>
    internal var isRecording =  false

    private var surface: Surface? = null
    private var texture: SurfaceTexture? = null

    /**
     * -1 until onAttach or startRecording reads the video size preferences.
     */
    private var videoWidth : Int = -1
    private var videoHeight : Int = -1

    private val surfaceListener = object : ScreencapRenderer.SurfaceListener {
        override fun onSurfaceChanged(width: Int, height: Int) {
            Log.d(TAG, "Surface Changed in ScreenCapRecordFragment: $width x $height")
        }

        override fun onSurfaceCreated(texture: SurfaceTexture, surface: Surface) {
            // Keeps the renderer's surface and texture once the GL side has created them.
            this@ScreenCapRecordFragment.surface = surface
            this@ScreenCapRecordFragment.texture = texture

            Log.d(TAG, "decoder started")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_screencaprecord, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context?.let{
            val (vidWidth, vidHeight) = ScreencapRenderer.getVideoPrefs(it)
            videoWidth = vidWidth
            videoHeight = vidHeight
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            CODE_STORAGE_PERM -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                }
                return
            }
        }
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")

        view.findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).setSurfaceListener(surfaceListener)

        ibRecord = view.findViewById(R.id.ibRecording)
        // Recording is not started from here; a click only shows a toast.
        ibRecord.setOnClickListener {
            Utils.showLongToast(context, context?.getString(R.string.info_need_premium_for_recording))
            return@setOnClickListener
        }

        butThumb = view.findViewById(R.id.ibThumb)
        butThumb.setOnClickListener{
            playLastRecording()
        }

        // Tap mode hides the thumbnail and record buttons and starts a size lookup at once, so
        // taps can be mapped soon after.
        view.findViewById<CheckBox>(R.id.cbTap).setOnCheckedChangeListener{ checkBox, isChecked ->
            val visibility = if (isChecked) View.GONE else View.VISIBLE
            butThumb.visibility= visibility
            ibRecord.visibility= visibility

            if (isChecked){
                getTargetSizeTask = GetTargetSizeTask(WeakReference(this), arguments?.getParcelable("key.android.device"))
                getTargetSizeTask?.execute()
            }
        }

        detector = GestureDetectorCompat(requireContext(), object : GestureDetector.OnGestureListener {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                Log.d(TAG, "onSingleTapUp")
                // A tap made before the size is known, or with tap mode off, only starts a size
                // lookup and sends nothing.
                if (requireView().findViewById<CheckBox>(R.id.cbTap).isChecked && targetSize != null) {
                    val eventPoint = Point(e.x.toInt(), e.y.toInt())
                    val targetPoint = getTargetCoord(targetSize!!, Size(requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).width, requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).height), Size(videoWidth, videoHeight), eventPoint)
                    performTouchTask = PerformTouchTask(arguments?.getParcelable("key.android.device"), targetPoint)
                    performTouchTask?.execute()
                } else {
                    getTargetSizeTask = GetTargetSizeTask(WeakReference(this@ScreenCapRecordFragment), arguments?.getParcelable("key.android.device"))
                    getTargetSizeTask?.execute()
                }
                return true
            }

            override fun onShowPress(e: MotionEvent) {
            }

            // Drags are not streamed; a gesture reaches the device only once it ends as a fling.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent?) {
            }

            // Returning true makes the touch listener consume ACTION_DOWN, so the view keeps
            // receiving the rest of the gesture and the detector can report taps and flings.
            override fun onDown(e: MotionEvent): Boolean {
                Log.d(TAG, "onDown")
                return true
            }

            // e1 is the gesture's down event and e2 the up event, so the whole drag is sent as one
            // swipe from start to end.
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                Log.d(TAG, "onFling")
                if (requireView().findViewById<CheckBox>(R.id.cbTap).isChecked && targetSize != null) {
                    val startPoint =  Point(e1.x.toInt(), e1.y.toInt())
                    val targetStartPoint = getTargetCoord(targetSize!!, Size(requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).width, requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).height), Size(videoWidth, videoHeight), startPoint)

                    val endPoint = Point(e2.x.toInt(), e2.y.toInt())
                    val targetEndPoint = getTargetCoord(targetSize!!, Size(requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).width, requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).height), Size(videoWidth, videoHeight), endPoint)

                    performSwipeTask = PerformSwipeTask(arguments?.getParcelable("key.android.device"), targetStartPoint, targetEndPoint)
                    performSwipeTask?.execute()
                }
                return true
            }

        })
        // The listener consumes an event only when the detector reports it handled.
        view.findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).setOnTouchListener { _, event ->
            detector?.onTouchEvent(event) == true;
        }
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        device = arguments?.getParcelable("key.android.device")
        val size = Point()
        // Passes the real size of this phone's display, including system bars, to the surface
        // view.
        activity?.windowManager?.defaultDisplay?.getRealSize(size)

        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).onResume(device, size.x, size.y)

        // The thumbnail button is hidden when storage access is missing or the album is empty. Any
        // error here, such as a failed directory listing, is logged and leaves the button as it
        // was.
        try {
            if (Utils.needsStoragePermission(context))
                butThumb.visibility = View.GONE
            else {
                val baseDir = getPublicVideoStorageDir(VID_DEST_DIR)
                val cnt = baseDir.listFiles().size
                if (cnt == 0)
                    butThumb.visibility = View.GONE
                else
                    showLatestThumb()
            }
        }catch(e:Exception){
            logException(e)
        }

        /**
         * targetSize orientation detection
         */
        targetOrientationCheckTimer = Timer()
        // The task runs on the timer's own thread, so the work is posted to the main looper, where
        // views may be read and AsyncTask.execute is called. requireContext throws once the
        // fragment is detached, and the outer catch logs that. The first run is immediate, then
        // every 5000 ms.
        targetOrientationCheckTimer?.scheduleAtFixedRate(timerTask {
            try {
                val uiHandler = Handler(requireContext().mainLooper)
                uiHandler.post {
                    try {
                        if (requireView().findViewById<CheckBox>(R.id.cbTap).isChecked) {
                            getTargetSizeTask = GetTargetSizeTask(WeakReference(this@ScreenCapRecordFragment), arguments?.getParcelable("key.android.device"))
                            getTargetSizeTask?.execute()
                        }
                    } catch (e: Exception) {
                        logException(e)
                    }
                }
            } catch (e: Exception) {
                logException(e)
            }
        }, 0,5000)
    }

    override fun onPause() {
        super.onPause()
        // onResume makes a new Timer each time, so the old one must be cancelled here or lookups
        // would keep running while paused.
        targetOrientationCheckTimer?.cancel()
        targetOrientationCheckTimer = null
        try{
            if (isRecording){
                view?.findViewById<ScreencapSurfaceView>(R.id.camSurfaceView)?.stopRecording()
            }
        }catch(e: Exception){
            e.printStackTrace()
        }
        // The surface view is paused after any recording is stopped.
        view?.findViewById<ScreencapSurfaceView>(R.id.camSurfaceView)!!.onPause()
    }

    @Throws(IOException::class)
    fun startRecording(outFile: File, outputFormat: Int) {
        val (vidWidth, vidHeight) = ScreencapRenderer.getVideoPrefs(requireContext())
        videoWidth = vidWidth
        videoHeight = vidHeight

        // translate video size to landscape mode if necessary
        var vheight = if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoHeight
        } else videoWidth
        var vwidth = if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoWidth
        } else  videoHeight

        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).initRecorder(outFile, vheight, vwidth, MediaRecorder.OnErrorListener { mr, what, extra ->
            Log.d("rr","mediaRecorder stats error " + what)

            // On either of the two checked error codes, recording is stopped on the main thread,
            // the flag is cleared and the button icon is reset, since the listener may run off the
            // main thread.
            if ( what== MediaRecorder.MEDIA_ERROR_SERVER_DIED || what== 268435556){
                Handler(Looper.getMainLooper()).post {
                    view!!.findViewById<ScreencapSurfaceView>(R.id.camSurfaceView)!!.stopRecording()
                    isRecording = false
                    ibRecord.setImageDrawable(resources.getDrawable(R.drawable.start_recording, null))
                }
            }
        }, MediaRecorder.OnInfoListener { mr, what, extra -> Log.d("rr","mediaRecorder stats info " + what) }, outputFormat)

        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).startRecording()
    }

    fun showLatestThumb() {
        if (Utils.needsStoragePermission(context)) {
            Log.e(TAG, "No storage permission! Cannot access latest thumb")
            return
        }

        val baseDir = getPublicVideoStorageDir(VID_DEST_DIR)
        // Sorted oldest first by modification time, so last() is the newest file.
        val files = baseDir.listFiles().sortedBy { it.lastModified() }
        if (files.isNotEmpty()) {
            val latestVid = files.last()
            // If the file yields no frame, the thumbnail may be null.
            val thumb = ThumbnailUtils.createVideoThumbnail(latestVid.absolutePath,
                    MediaStore.Video.Thumbnails.MINI_KIND)
            requireView().findViewById<ImageButton>(R.id.ibThumb).setImageBitmap(thumb)
            butThumb.visibility = View.VISIBLE
        }
    }

    fun loadToGallery(file: File) {
        if (Utils.needsStoragePermission(context)) {
            Log.d(TAG, "Cannot load to gallery!! No storage perm")
            return
        }
        val dirDCIM = getPublicVideoStorageDir(VID_DEST_DIR)
        // Scanning both the file and the album directory lets the media store list the new video.
        // Passing null MIME types lets the scanner work them out.
        MediaScannerConnection.scanFile(context?.applicationContext, arrayOf(file.absolutePath, dirDCIM.absolutePath), null, null)
    }

    fun playLastRecording() {
        // Without storage access this only asks for the permission and returns; the user has to
        // tap again.
        if (Utils.needsStoragePermission(context)) {
            Utils.requestStoragePermission(this, CODE_STORAGE_PERM)
            return
        }

        val baseDir = getPublicVideoStorageDir(VID_DEST_DIR)
        val files = baseDir.listFiles().sortedBy { it.lastModified() }

        if (files.isNotEmpty()) {
            val latestVid = files.last()
            val uri = Uri.parse(latestVid.absolutePath)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The MIME type is always video/mp4, whatever the file's extension.
            intent.setDataAndType(uri, "video/mp4")

            Log.d(TAG, "mime by extension == "+latestVid.extension)

            startActivityForResult(intent, THUMB_REQUEST_CODE)
        }
    }

    private fun getPublicVideoStorageDir(albumName: String): File {
        // Album directory inside the public DCIM directory
        val file = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), albumName)
        // The album is created on first use. If it cannot be created a RuntimeException is thrown,
        // which onResume catches and logs.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw RuntimeException("Cannot create directory for storing videos")
            }
        }
        return file
    }

    /**
     * Holds the fragment only weakly, so a slow adb call does not keep a destroyed fragment alive.
     */
    class GetTargetSizeTask(val fragRef : WeakReference<ScreenCapRecordFragment>, val device: AndroidDevice?) : AsyncTask<Void, Void, Size>(){
        override fun doInBackground(vararg params: Void?): Size {
            return getTargetSize()
        }

        override fun onPostExecute(result: Size?) {
            super.onPostExecute(result)

            val fragment = fragRef.get()
            // onPostExecute runs on the main thread. The size is stored only while the fragment is
            // still attached to an activity that is not finishing.
            if (fragment != null && (fragment.activity != null) && !fragment.activity!!.isFinishing) {
                fragment.targetSize = result
                Log.d(TAG, "found target size: ${fragment.targetSize.toString()}")
            }
        }

        private fun getTargetSize() : Size{
            try {
                val adbClient = AdbClient()
                // The output is cut between each key and the character that follows its value. For
                // example, "deviceWidth=1080, deviceHeight=2400}" gives 1080 and 2400.
                val displayDump = adbClient.execAdbCommand(device, "shell", "dumpsys display")!!
                val idxStart = displayDump.indexOf("deviceWidth=")
                val idxEnd = displayDump.indexOf(",", idxStart)
                val substringWidth = displayDump.substring(idxStart + "deviceWidth=".length, idxEnd)

                val idxStartH = displayDump.indexOf("deviceHeight=")
                val idxEndH = displayDump.indexOf("}", idxStartH)
                val substringHeight = displayDump.substring(idxStartH + "deviceHeight=".length, idxEndH)

                Log.d(TAG, "found target siz:${substringWidth} x ${substringHeight}")
                return Size(substringWidth.toInt(), substringHeight.toInt())
            }catch(e: Exception){
                // Any failure, whether null output, a missing marker or a non-numeric value, falls
                // back to 1920x1080.
                return Size(1920, 1080)
            }
        }
    }

    class PerformTouchTask( val device: AndroidDevice?, val point : Point) : AsyncTask<Void, Void, Void>(){
        override fun doInBackground(vararg params: Void?): Void? {
            val adbClient = AdbClient()
            // The point must already be in device pixels, and the command's output is discarded.
            adbClient.execAdbCommand(device, "shell", "input tap ${point.x} ${point.y}")
            return null
        }
    }

    class PerformSwipeTask( val device: AndroidDevice?, val start : Point, val end : Point) : AsyncTask<Void, Void, Void>(){
        override fun doInBackground(vararg params: Void?): Void? {
            val adbClient = AdbClient()
            // The output is kept only so it can be logged.
            val result = adbClient.execAdbCommand(device, "shell", "input touchscreen swipe ${start.x} ${start.y} ${end.x} ${end.y}")
            Log.d(TAG, "doing swipe: input touchscreen swipe ${start.x} ${start.y} ${end.x} ${end.y}")
            Log.d(TAG, "doing swipe: ${result}")
            return null
        }
    }
}
