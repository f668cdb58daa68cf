/*
 * Adapts a ComponentActivity into a function that returns the activity's default ViewModel
 * factory, reading it from the activity on each call.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ScreenMirrorActivityViewModelFactory(
        private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
