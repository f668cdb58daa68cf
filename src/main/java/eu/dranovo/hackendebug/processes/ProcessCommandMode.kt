package eu.dranovo.hackendebug.processes

/**
 * How the process commands run on the target: as the shell user, through su or through sudo.
 * The order is the order of the command mode dialog's items.
 */
enum class ProcessCommandMode {
    STANDARD,
    SU,
    SUDO;

    fun wrap(command: String): String {
        val quoted = "'" + command.replace("'", "'\\''") + "'"
        return when (this) {
            STANDARD -> command
            SU -> "su -c $quoted"
            SUDO -> "sudo sh -c $quoted"
        }
    }
}
