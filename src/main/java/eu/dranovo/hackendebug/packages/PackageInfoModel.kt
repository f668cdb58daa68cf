package eu.dranovo.hackendebug.packages

import android.app.Application
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import java.io.File
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/**
 * Package metadata of the target device. Both calls block (they talk to the target); call them
 * off the main thread.
 */
class PackageInfoModel(application: Application) : AndroidViewModel(application) {

    /** Icons by package; an empty Optional remembers that a package has no icon to show. */
    private val icons = ConcurrentHashMap<String, Optional<Drawable>>()

    private val adbClient: AdbClient by lazy { AdbClient(AdbServerService.getClientToken(getApplication<Application>())) }

    /** Every package of the target, with its system and enabled flags. */
    fun getPackages(device: AndroidDevice?): List<TargetPackageInfo> {
        val system = listPackages(device, "-s")
        val disabled = listPackages(device, "-d")
        return listPackages(device, "").map { packageName ->
            TargetPackageInfo(packageName, "", packageName !in disabled, packageName in system)
        }
    }

    /**
     * The launcher icon from the package's APK, pulled from the target into the cache and read
     * with the package manager; null when the APK cannot be had.
     */
    fun getIcon(device: AndroidDevice?, packageName: String): Drawable? {
        icons[packageName]?.let { return it.orElse(null) }
        val icon = try {
            loadIcon(device, packageName)
        } catch (e: Exception) {
            Log.w(TAG, "No icon for $packageName", e)
            null
        }
        icons[packageName] = Optional.ofNullable(icon)
        return icon
    }

    override fun onCleared() {
        val client = adbClient
        Thread { client.destroyAdbClient() }.start()
        super.onCleared()
    }

    private fun loadIcon(device: AndroidDevice?, packageName: String): Drawable? {
        val remote = adbClient.execAdbCommand(device, "shell", "pm path $packageName").orEmpty()
            .lineSequence().map { it.trim() }.firstOrNull { it.startsWith("package:") }
            ?.removePrefix("package:") ?: return null
        val app = getApplication<Application>()
        val local = File(app.cacheDir, "icon-$packageName.apk")
        try {
            adbClient.execAdbCommand(device, "pull", remote, local.absolutePath)
            if (!local.isFile) return null
            val pm = app.packageManager
            val info = pm.getPackageArchiveInfo(local.path, 0)?.applicationInfo ?: return null
            info.sourceDir = local.path
            info.publicSourceDir = local.path
            return info.loadIcon(pm)
        } finally {
            local.delete()
        }
    }

    private fun listPackages(device: AndroidDevice?, flag: String): Set<String> =
        adbClient.execAdbCommand(device, "shell", "pm list packages $flag".trim()).orEmpty()
            .lineSequence().map { it.trim() }
            .filter { it.startsWith("package:") }
            .map { it.removePrefix("package:") }
            .filter { it.isNotBlank() }
            .toSet()

    companion object {
        private const val TAG = "PackageInfoModel"
    }
}
