/*
 * Turns a package listing split by two marker lines into TargetPackageInfo entries, each flagged
 * by whether it came after the system marker or the user marker.
 */
package eu.dranovo.hackendebug.processes

import eu.dranovo.hackendebug.utils.TargetPackageInfo

internal fun minimalPackageInfo(result: ProcessShellResult): List<TargetPackageInfo> {
    // Marker lines switch between the system and user package sections
    var currentOwnershipIsSystem = false
    // Lines before any marker count as user packages because the flag starts false, and a repeated
    // package name keeps only its first entry.
    return result.output.lineSequence()
        .mapNotNull { line ->
            val trimmed = line.trim()
            // A line that is not a marker counts only if it starts with package: and has a
            // non-blank name, so package:com.example yields com.example.
            when (trimmed) {
                "__BJ_SYSTEM_PACKAGES__" -> {
                    currentOwnershipIsSystem = true
                    null
                }
                "__BJ_USER_PACKAGES__" -> {
                    currentOwnershipIsSystem = false
                    null
                }
                else -> trimmed.removePrefix("package:")
                    .takeUnless { it.isBlank() || !trimmed.startsWith("package:") }
                    ?.let { packageName ->
                        TargetPackageInfo(
                            packageName,
                            "",
                            true,
                            currentOwnershipIsSystem,
                        )
                    }
            }
        }
        .distinctBy(TargetPackageInfo::packageName)
        .toList()
}
