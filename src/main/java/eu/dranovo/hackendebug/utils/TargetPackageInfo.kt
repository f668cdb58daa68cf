package eu.dranovo.hackendebug.utils

/**
 * A package installed on the target device. label is empty when it is not known.
 */
data class TargetPackageInfo(
    val packageName: String,
    val label: String,
    val enabled: Boolean,
    val isSystemApp: Boolean,
)
