package eu.dranovo.hackendebug.processes

/** The order is the order of the sort dialog's items. */
enum class ProcessSort { NAME, MEMORY, PID, USER, STATE }
