package eu.dranovo.hackendebug.processes

/** The order is the order of the filter dialog's items. */
enum class ProcessFilter { ALL, APPLICATIONS, SYSTEM }
