/*
 * Toggles recording on the mirror activity. If the recorder is running, it stops it, sets the
 * start icon and restores originalOrientation. Otherwise it locks the orientation, starts the
 * recorder, adds tracks, notifies targetConnection and sets the stop icon. View and orientation
 * changes run on the main dispatcher.
 */
package eu.dranovo.hackendebug.screencap

import android.content.pm.ActivityInfo
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ScreenMirrorActivity.toggleRecording() {
    Log.d("Recorderx", "stop button")
    if (recorder.isRecording()) {
        recorder.stop()
        withContext(Dispatchers.Main) {
            butRecord.setImageDrawable(startRecordingDrawable)
        }

        withContext(Dispatchers.Main) {
            try {
                requestedOrientation = originalOrientation
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    } else {
        withContext(Dispatchers.Main) {
            try {
                // Holds the current orientation while recording, and the stop branch restores it.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }catch (e:Exception){
                e.printStackTrace()
            }

        }


        recorder.start()

        // Skipped when initialVideoFormat is null, so recording starts without tracks added here.
        initialVideoFormat?.let {
            recorder.addTracks(
                it, initialAudioFormat
            )
            {
                // Stop on error
                onRecordingError(it)
            }
        }

        targetConnection.sendRecorderStarted()

        withContext(Dispatchers.Main) {
            butRecord.setImageDrawable(stopRecordingDrawable)
        }
    }
}
