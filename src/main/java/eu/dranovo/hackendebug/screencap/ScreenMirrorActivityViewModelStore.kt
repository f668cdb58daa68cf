/*
 * Adapts a ComponentActivity into a function that returns the activity's ViewModelStore, fetched
 * again on each call.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ScreenMirrorActivityViewModelStore(
        private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
