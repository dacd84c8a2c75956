/*
 * Holds one snapshot of app storage sizes in bytes, as returned by the reader.
 */
package ru.jalralia.app

internal data class AppStorageMetrics(
    val packageBytes: Long,
    val userDataBytes: Long,
    val cacheBytes: Long,
    val appCacheBytes: Long,
    val codeCacheBytes: Long,
    val externalCacheBytes: Long,
    val webViewDataBytes: Long,
)
