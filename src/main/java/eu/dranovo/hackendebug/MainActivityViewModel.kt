/*
 * Holds one mutable restart flag that each new ViewModel instance starts as false.
 */
package eu.dranovo.hackendebug

import androidx.lifecycle.ViewModel

class MainActivityViewModel: ViewModel() {
    var appWasKilledBySystemAndRestarted : Boolean = false
}
