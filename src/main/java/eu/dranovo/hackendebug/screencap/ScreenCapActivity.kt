/*
 * Shows the screen-capture recording fragment full screen and passes it the device the activity
 * was started with. The activity closes itself when the recording-error broadcast arrives. The
 * receiver is registered in onResume and removed in onPause, so it listens only while the activity
 * is in the foreground. Analytics collection is switched on only when Analytics.isTestDevice
 * returns false.
 */
package eu.dranovo.hackendebug.screencap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.regRec

class ScreenCapActivity : AppCompatActivity() {

    companion object {
        private val TAG = "ScreenCapActivity"
        /**
         * Runs once, when the class is first initialized and before any instance exists. If a
         * library is missing, class initialization fails with UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")
            System.loadLibrary("bugjaeger")
        }
    }

    var firebaseAnalytics: FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screencap)

        // hide the status bar
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // Whenever system UI visibility changes, for example when the status bar is pulled in, the
        // fullscreen flag is set again.
        window.decorView.setOnSystemUiVisibilityChangeListener(object : View.OnSystemUiVisibilityChangeListener {
            override fun onSystemUiVisibilityChange(visibility: Int) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        })

        setFragment()
        initAnalytics()
    }



    override fun onResume() {
        super.onResume()
        regRec(receiver, IntentFilter("eu.dranovo.hackendebug.screencap.ACTION_SCREENRECORD_ERROR"))
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(receiver)
    }

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "eu.dranovo.hackendebug.screencap.ACTION_SCREENRECORD_ERROR" -> {
                    finish()
                }
            }
        }
    }

    protected fun setFragment() {
        Log.d(TAG, "Permission request result - setFragment")
        val screenCapFragment = ScreenCapRecordFragment()
        // If the extra is absent this is null, and the null is passed to the fragment unchanged.
        val device = intent.getParcelableExtra<AndroidDevice>("key.android.device")
        val args = Bundle()
        args.putParcelable("key.android.device", device)
        screenCapFragment.arguments = args

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, screenCapFragment)
            .commit()
    }

    fun initAnalytics() {
        // Any failure here is printed, so the activity still starts without analytics.
        try {
            if (!Analytics.isTestDevice(this)) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                firebaseAnalytics?.setAnalyticsCollectionEnabled(true)
            }
        }catch (ex: Exception) {ex.printStackTrace()}
    }

}
