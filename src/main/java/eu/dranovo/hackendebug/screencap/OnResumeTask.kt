/*
 * Suspend extension on the mirror activity whose body is empty, so it does nothing.
 */
package eu.dranovo.hackendebug.screencap

suspend fun ScreenMirrorActivity.onResumeTask(
) {
}
