/*
 * Sets the requested orientation back to originalOrientation, and prints any exception instead of
 * throwing it.
 */
package eu.dranovo.hackendebug.screencap

suspend fun ScreenMirrorActivity.restoreOrientation() {
    try {
        requestedOrientation = originalOrientation
    }catch (e:Exception){
        e.printStackTrace()
    }
}
