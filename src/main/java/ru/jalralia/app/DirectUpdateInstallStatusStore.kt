/*
 * Keeps the latest direct-update install state in private shared preferences. Each update
 * overwrites the single record and then broadcasts a change inside the app's own package. record()
 * writes every field and removes optional keys passed as null, so the saved record never mixes old
 * and new optional values. read() exposes the record as a map, or null if nothing was ever
 * recorded. resolveTargetVersionCode() falls back to the stored target when an install callback
 * lacks one.
 */
package ru.jalralia.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

object DirectUpdateInstallStatusStore {
    /**
     * Broadcast after every record() call; it carries no extras, so listeners call read() for the
     * new values.
     */
    const val STATUS_CHANGED_ACTION = "ru.jalralia.app.DIRECT_UPDATE_INSTALL_STATUS_CHANGED"

    private const val PREFERENCES = "direct_update_install_status"
    private const val KEY_TARGET_VERSION_CODE = "target_version_code"
    private const val KEY_STATE = "state"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_PLATFORM_STATUS = "platform_status"
    private const val KEY_PLATFORM_STATUS_NAME = "platform_status_name"
    private const val KEY_DETAIL = "detail"
    private const val KEY_UPDATED_AT_MILLIS = "updated_at_millis"

    /**
     * Replaces the whole record; timestamps use the wall clock at write time.
     */
    fun record(
        context: Context,
        targetVersionCode: Long,
        state: String,
        sessionId: Int? = null,
        platformStatus: Int? = null,
        platformStatusName: String? = null,
        detail: String? = null,
    ) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val editor = preferences.edit()
            .putLong(KEY_TARGET_VERSION_CODE, targetVersionCode)
            .putString(KEY_STATE, state)
            .putLong(KEY_UPDATED_AT_MILLIS, System.currentTimeMillis())

        // Null optional fields remove their keys, so read() reports them as null rather than as
        // values from an earlier record.
        if (sessionId == null) editor.remove(KEY_SESSION_ID)
        else editor.putInt(KEY_SESSION_ID, sessionId)
        if (platformStatus == null) editor.remove(KEY_PLATFORM_STATUS)
        else editor.putInt(KEY_PLATFORM_STATUS, platformStatus)
        if (platformStatusName == null) editor.remove(KEY_PLATFORM_STATUS_NAME)
        else editor.putString(KEY_PLATFORM_STATUS_NAME, platformStatusName)
        // Trims the detail, treats an empty result as absent, and caps it at 1200 characters; for
        // example, "  \n " trims to "" and the key is removed.
        val trimmedDetail = detail?.trim().takeUnless { it.isNullOrEmpty() }?.take(1200)
        if (trimmedDetail == null) editor.remove(KEY_DETAIL) else editor.putString(KEY_DETAIL, trimmedDetail)
        // commit writes synchronously, so the new values are stored before the broadcast below
        // reaches any listener that reads them.
        editor.commit()
        // setPackage limits delivery to receivers in this app's own package.
        context.sendBroadcast(
            Intent(STATUS_CHANGED_ACTION).setPackage(context.packageName),
        )
    }

    fun read(context: Context): Map<String, Any?>? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The target key is always written by record(), so its absence means no record exists yet.
        // A missing state reads as "unknown".
        if (!preferences.contains(KEY_TARGET_VERSION_CODE)) return null
        return mapOf(
            "targetVersionCode" to preferences.getLong(KEY_TARGET_VERSION_CODE, 0L),
            "state" to preferences.getString(KEY_STATE, "unknown"),
            "sessionId" to
                if (preferences.contains(KEY_SESSION_ID)) preferences.getInt(KEY_SESSION_ID, -1)
                else null,
            "platformStatus" to
                if (preferences.contains(KEY_PLATFORM_STATUS)) preferences.getInt(KEY_PLATFORM_STATUS, PackageInstaller.STATUS_FAILURE)
                else null,
            "platformStatusName" to preferences.getString(KEY_PLATFORM_STATUS_NAME, null),
            "detail" to preferences.getString(KEY_DETAIL, null),
            "updatedAtMillis" to preferences.getLong(KEY_UPDATED_AT_MILLIS, 0L),
        )
    }

    fun resolveTargetVersionCode(
        context: Context,
        callbackTargetVersionCode: Long,
        callbackSessionId: Int?,
    ): Long {
        // A positive callback target always wins; 0 or a negative value means the callback did not
        // supply one.
        if (callbackTargetVersionCode > 0L) return callbackTargetVersionCode

        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (!preferences.contains(KEY_TARGET_VERSION_CODE)) return 0L

        val pendingSessionId =
            if (preferences.contains(KEY_SESSION_ID)) preferences.getInt(KEY_SESSION_ID, -1)
            else null
        // Sessions are treated as matching when either side is unknown. With callback session 12
        // and stored session 7 the result is 0. With a null callback session, the stored target is
        // returned.
        val sameSession = when {
            callbackSessionId == null || pendingSessionId == null -> true
            else -> callbackSessionId == pendingSessionId
        }
        if (!sameSession) return 0L
        return preferences.getLong(KEY_TARGET_VERSION_CODE, 0L)
    }

    /**
     * Maps PackageInstaller status codes to their constant names for storage and logs; any other
     * code becomes STATUS_UNKNOWN.
     */
    fun platformStatusName(status: Int): String = when (status) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> "STATUS_PENDING_USER_ACTION"
        PackageInstaller.STATUS_SUCCESS -> "STATUS_SUCCESS"
        PackageInstaller.STATUS_FAILURE -> "STATUS_FAILURE"
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "STATUS_FAILURE_BLOCKED"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "STATUS_FAILURE_ABORTED"
        PackageInstaller.STATUS_FAILURE_INVALID -> "STATUS_FAILURE_INVALID"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "STATUS_FAILURE_CONFLICT"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "STATUS_FAILURE_STORAGE"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "STATUS_FAILURE_INCOMPATIBLE"
        PackageInstaller.STATUS_FAILURE_TIMEOUT -> "STATUS_FAILURE_TIMEOUT"
        else -> "STATUS_UNKNOWN"
    }
}
