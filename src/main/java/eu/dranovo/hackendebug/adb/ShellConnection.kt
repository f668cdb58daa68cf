package eu.dranovo.hackendebug.adb

import dadb.AdbShellStream
import java.io.IOException

/** One shell session on a target (shell protocol v2: stdin, stdout, stderr and exit code). */
class ShellConnection(private val stream: AdbShellStream) {

    @Volatile
    private var disconnected = false

    /** Sends a command line to the shell's stdin; a missing newline is added. */
    @Throws(IOException::class)
    fun write(command: String) {
        stream.write(if (command.endsWith("\n")) command else "$command\n")
    }

    /**
     * Passes the output (stdout and stderr, in whole lines) to the listener until the shell ends,
     * and returns its exit code; -1 when the session ended without one (disconnected or closed).
     */
    @Throws(IOException::class)
    fun read(listener: (String) -> Unit): Int = try {
        AdbClient.readShell(stream) { text -> listener(text) }
    } catch (e: Exception) {
        if (disconnected) -1 else throw e
    }

    /** Ends the session; a read in progress returns. */
    fun disconnect() {
        disconnected = true
        AdbClient.closeQuietly(stream)
    }
}
