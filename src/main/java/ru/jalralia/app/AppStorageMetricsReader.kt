/*
 * Measures the app's storage by walking its files on disk and adding up the byte lengths of
 * regular files. read() builds separate totals for the installed package, user data, each cache
 * kind and WebView data. Every total goes through logicalBytes with its own set of visited
 * canonical paths. Inside one set a path is counted once, but the sets are separate. Because of
 * that, WebView folders under the data directory count in both userDataBytes and webViewDataBytes.
 */
package ru.jalralia.app

import android.content.Context
import java.io.File

internal class AppStorageMetricsReader(private val context: Context) {
    fun read(): AppStorageMetrics {
        val applicationInfo = context.applicationInfo
        // Cache directories are excluded from the user data total.
        val cacheRoots = buildList {
            add(context.cacheDir)
            add(context.codeCacheDir)
            addAll(context.externalCacheDirs.filterNotNull())
        }

        val packageRoots = buildList {
            add(File(applicationInfo.sourceDir))
            applicationInfo.splitSourceDirs?.forEach { add(File(it)) }
            applicationInfo.nativeLibraryDir?.let { add(File(it)) }
        }
        // Package roots share one visited set, so a split or library path reached twice is counted
        // only once.
        val packageVisited = mutableSetOf<String>()
        val packageBytes = packageRoots.sumOf { logicalBytes(it, emptyList(), packageVisited) }

        // Sums the internal data directory and every external files directory, skipping anything
        // at or under a cache root; the shared set keeps a path reached from two roots from
        // counting twice.
        val userDataVisited = mutableSetOf<String>()
        val userDataBytes = logicalBytes(File(applicationInfo.dataDir), cacheRoots, userDataVisited) +
            context.getExternalFilesDirs(null)
                .filterNotNull()
                .sumOf { logicalBytes(it, cacheRoots, userDataVisited) }

        // The three cache totals share one visited set, so a directory nested inside one already
        // walked would count only in the earlier total; cacheBytes is the plain sum of the three.
        val cacheVisited = mutableSetOf<String>()
        val appCacheBytes = logicalBytes(context.cacheDir, emptyList(), cacheVisited)
        val codeCacheBytes = logicalBytes(context.codeCacheDir, emptyList(), cacheVisited)
        val externalCacheBytes = context.externalCacheDirs
            .filterNotNull()
            .sumOf { logicalBytes(it, emptyList(), cacheVisited) }
        val cacheBytes = appCacheBytes + codeCacheBytes + externalCacheBytes

        // Only direct children of the data directory named app_webview, starting with
        // app_webview_, or equal to webview (compared in lower case) are counted; an unlistable
        // data directory gives 0.
        val webViewDataBytes = File(applicationInfo.dataDir).listFiles()
            .orEmpty()
            .filter { file -> isWebViewDataRoot(file.name) }
            .sumOf { logicalBytes(it, emptyList(), mutableSetOf()) }

        return AppStorageMetrics(
            packageBytes = packageBytes,
            userDataBytes = userDataBytes,
            cacheBytes = cacheBytes,
            appCacheBytes = appCacheBytes,
            codeCacheBytes = codeCacheBytes,
            externalCacheBytes = externalCacheBytes,
            webViewDataBytes = webViewDataBytes,
        )
    }

    private fun isWebViewDataRoot(name: String): Boolean {
        val n = name.lowercase()
        return n == "app_webview" || n.startsWith("app_webview_") || n == "webview"
    }

    private fun logicalBytes(
        entity: File,
        excludedRoots: List<File>,
        visited: MutableSet<String>,
    ): Long {
        // Canonical resolution follows symbolic links, so a link back to an ancestor resolves to a
        // path already in visited and the walk stops there; if resolution throws, the unresolved
        // absolute path is used instead.
        val canonical = try {
            entity.canonicalFile
        } catch (_: Exception) {
            entity.absoluteFile
        }
        val canonicalPath = canonical.path
        if (excludedRoots.any { isSameOrWithin(canonicalPath, it) }) return 0L
        // Returns 0 for a path already seen in this pass or one that does not exist; unreadable
        // directories also add 0 because listFiles yields null.
        if (!visited.add(canonicalPath) || !canonical.exists()) return 0L
        if (canonical.isFile) return canonical.length().coerceAtLeast(0L)
        if (!canonical.isDirectory) return 0L
        return canonical.listFiles().orEmpty().sumOf { child ->
            logicalBytes(child, excludedRoots, visited)
        }
    }

    private fun isSameOrWithin(candidatePath: String, root: File): Boolean {
        val rootPath = try {
            root.canonicalPath
        } catch (_: Exception) {
            root.absolutePath
        }
        // The separator suffix keeps siblings apart: with root /data/cache, /data/cache/img
        // matches but /data/cache2 does not.
        return candidatePath == rootPath || candidatePath.startsWith("$rootPath${File.separator}")
    }
}
