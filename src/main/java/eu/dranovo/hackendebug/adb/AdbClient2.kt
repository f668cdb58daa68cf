package eu.dranovo.hackendebug.adb

import java.io.IOException

/**
 * Opens long-lived shell sessions on a target of the in-app ADB server: a command, an interactive
 * shell or a logcat stream, each as a ShellConnection. A null device means the first target.
 */
class AdbClient2(clientToken: String?) {

    private val client = AdbClient(clientToken)

    /** Runs adb's "shell <command>" (or "logcat [args]") and returns its connection. */
    @Throws(IOException::class)
    fun exec(device: AndroidDevice?, vararg args: String): ShellConnection {
        val rest = args.drop(1).toTypedArray()
        val command = when (args.firstOrNull()) {
            "shell" -> AdbClient.join(rest)
            "logcat" -> "exec logcat ${AdbClient.join(rest)}".trim()
            else -> throw IllegalArgumentException("adb: unsupported command ${args.firstOrNull()}")
        }
        return ShellConnection(client.openShell(device, command))
    }

    /** A shell reading commands from write(). */
    @Throws(IOException::class)
    fun openInteractiveShell(device: AndroidDevice?): ShellConnection =
        ShellConnection(client.openShell(device, ""))

    /** The target's log, in threadtime lines, streaming until disconnected. */
    @Throws(IOException::class)
    fun connectLogcat(device: AndroidDevice?): ShellConnection =
        ShellConnection(client.openShell(device, "exec logcat -v threadtime"))
}
