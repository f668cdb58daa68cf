package eu.dranovo.hackendebug.screencap

suspend fun ScreenMirrorActivity.showThumb()
{
    TODO("no implemented showing thumb")
}
