/*
 * Handles install result broadcasts from PackageInstaller for a direct app update and turns each
 * one into a stored state through DirectUpdateInstallStatusStore. The target version code comes
 * from the broadcast extra when it is positive; otherwise it comes from the store's pending record
 * if the sessions agree. A pending-user-action result first records awaiting_confirmation and then
 * launches the system confirmation screen. If the confirmation cannot be shown, a second record
 * overwrites that state with failure. Success and every other status are recorded and logged.
 */
package ru.jalralia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

class DirectUpdateInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any broadcast with a different action is ignored without touching the store.
        if (intent.action != DirectUpdatePackageInstaller.INSTALL_STATUS_ACTION) return

        // Defaults to 0 when the extra is missing, which resolveTargetVersionCode treats as
        // unknown and replaces with the stored target.
        val callbackTargetVersionCode =
            intent.getLongExtra("targetVersionCode", 0L)
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the failure branch
        // below.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        // A missing session id arrives as -1 and becomes null, which makes the store drop its
        // session key.
        val sessionId = intent
            .getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            .takeIf { it >= 0 }
        val targetVersionCode = DirectUpdateInstallStatusStore.resolveTargetVersionCode(
            context = context,
            callbackTargetVersionCode = callbackTargetVersionCode,
            callbackSessionId = sessionId,
        )
        val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val statusName = DirectUpdateInstallStatusStore.platformStatusName(status)

        when (status) {
            // The awaiting_confirmation record is written before the confirmation intent is
            // checked. Each record call also broadcasts a change, so listeners may see that state
            // briefly before a failure replaces it.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                DirectUpdateInstallStatusStore.record(
                    context = context,
                    targetVersionCode = targetVersionCode,
                    state = "awaiting_confirmation",
                    sessionId = sessionId,
                    platformStatus = status,
                    platformStatusName = statusName,
                    detail = detail,
                )
                // Without an EXTRA_INTENT the install cannot continue, so a synthetic status name
                // marks this case and the receiver returns.
                val confirmationIntent = confirmationIntent(intent) ?: run {
                    DirectUpdateInstallStatusStore.record(
                        context = context,
                        targetVersionCode = targetVersionCode,
                        state = "failure",
                        sessionId = sessionId,
                        platformStatus = PackageInstaller.STATUS_FAILURE,
                        platformStatusName = "STATUS_PENDING_USER_ACTION_WITHOUT_INTENT",
                        detail = "Android requested confirmation without providing an install intent.",
                    )
                    return
                }
                try {
                    // NEW_TASK is needed because the activity is started from a receiver's context
                    // rather than from an activity.
                    confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirmationIntent)
                } catch (error: Exception) {
                    Log.e(LOG_TAG, "Unable to open Android install confirmation", error)
                    DirectUpdateInstallStatusStore.record(
                        context = context,
                        targetVersionCode = targetVersionCode,
                        state = "failure",
                        sessionId = sessionId,
                        platformStatus = PackageInstaller.STATUS_FAILURE,
                        platformStatusName = "STATUS_CONFIRMATION_LAUNCH_FAILED",
                        detail = "${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                    )
                }
            }

            // Success is stored with the platform status and message unchanged.
            PackageInstaller.STATUS_SUCCESS -> {
                DirectUpdateInstallStatusStore.record(
                    context = context,
                    targetVersionCode = targetVersionCode,
                    state = "success",
                    sessionId = sessionId,
                    platformStatus = status,
                    platformStatusName = statusName,
                    detail = detail,
                )
                Log.i(
                    LOG_TAG,
                    "Install result target=$targetVersionCode session=${sessionId ?: -1} " +
                        "status=$statusName detail=${detail.orEmpty()}",
                )
            }

            else -> {
                // Covers every status other than pending and success, including codes
                // platformStatusName does not know.
                DirectUpdateInstallStatusStore.record(
                    context = context,
                    targetVersionCode = targetVersionCode,
                    state = "failure",
                    sessionId = sessionId,
                    platformStatus = status,
                    platformStatusName = statusName,
                    detail = detail,
                )
                Log.i(
                    LOG_TAG,
                    "Install result target=$targetVersionCode session=${sessionId ?: -1} " +
                        "status=$statusName detail=${detail.orEmpty()}",
                )
            }
        }
    }

    /**
     * API 33 and later use the typed getParcelableExtra overload; older versions fall back to the
     * deprecated untyped one, whose warning is suppressed.
     */
    @Suppress("DEPRECATION")
    private fun confirmationIntent(source: Intent): Intent? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            source.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)

        else -> source.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
    }

    private companion object {
        const val LOG_TAG = "SemiurgUpdate"
    }
}
