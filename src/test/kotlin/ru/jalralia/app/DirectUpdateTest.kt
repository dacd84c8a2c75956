/*
 * Jobs 4 and 5 (direct app update and its install status stream) and the rules they rest on:
 * argument and APK checks before any session, the receiver's branches and the status store.
 */
package ru.jalralia.app

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalralia.app.example.Host

/**
 * Each test drives the jalralia/app_update channel of a fresh activity, or calls the status
 * receiver and store directly. InstallSessionStandIn keeps committed sessions unsent, and
 * Host.completeInstall later plays the system's result. The status is read back through
 * getInstallStatus after each step.
 */
@RunWith(RobolectricTestRunner::class)
class DirectUpdateTest {
    private val host = Host()
    /**
     * The APK path is resolved against the working directory and is read by
     * ApkSignatureVerifierStandIn. The colon-separated uppercase fingerprint is reduced by
     * normalizeSha256 to lowercase hex before it is compared.
     */
    private val update = mapOf(
        "path" to "target/update.apk",
        "applicationId" to "ru.jalralia.app",
        "versionCode" to 2,
        "signingCertificateSha256" to "D3:B5:41:A7:99:A5:9E:4C:E6:2B:CA:57:42:F1:4D:92:5E:D2:2B:6A:1D:2B:3F:5A:CA:4A:DF:CC:54:93:D7:89",
    )

    /**
     * The result is null while nothing has been recorded.
     */
    private fun status() = host.call("jalralia/app_update", "getInstallStatus").value as Map<*, *>?

    @Test
    fun verifiedApkIsCommittedAsPending() {
        assertEquals("ru.jalralia.app", (host.call("jalralia/app_update", "getInstalledIdentity").value as Map<*, *>)["applicationId"])
        assertEquals(false, host.call("jalralia/app_update", "ensureInstallPermission").value)

        // implemented is also true for an error reply, so this only rules out notImplemented.
        assertTrue(host.call("jalralia/app_update", "verifyAndRequestInstall", update).implemented)
        val session = host.activity.packageManager.packageInstaller.allSessions.single()
        assertEquals("ru.jalralia.app", session.appPackageName)
        // The target version comes back as a Long, hence 2L.
        assertEquals(mapOf(2L to "pending"), status()!!.let { mapOf(it["targetVersionCode"] to it["state"]) })
        assertEquals(session.sessionId, status()!!["sessionId"])
    }

    @Test
    fun installResultsReachTheStream() {
        host.call("jalralia/app_update", "verifyAndRequestInstall", update)
        host.listen("jalralia/app_update_install_status")
        // Pending user action carries a CONFIRM_INSTALL intent, and the receiver starts that
        // intent. The stream first repeats the current "pending" state that was recorded before
        // listening.
        host.completeInstall(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(host.activity.application).nextStartedActivity.action)
        host.completeInstall(PackageInstaller.STATUS_SUCCESS, null)
        assertEquals(
            listOf("pending", "awaiting_confirmation", "success"),
            host.events.getValue("jalralia/app_update_install_status").map { (it as Map<*, *>)["state"] },
        )
        assertEquals("STATUS_SUCCESS", status()!!["platformStatusName"])
    }

    @Test
    fun badArgumentsAndWrongApksFailBeforeAnySession() {
        // A missing path is rejected as an argument error rather than an install failure.
        assertEquals("UPDATE_ARGUMENTS", host.call("jalralia/app_update", "verifyAndRequestInstall", update - "path").code)
        // The four cases are a different APK, a version the APK doesn't have, a fingerprint that
        // matches no certificate, and a file that is not an archive. Each must fail as
        // INSTALL_FAILED.
        for (wrong in listOf(
            update + ("path" to "target/update-other.apk"),
            update + ("versionCode" to 3),
            update + ("signingCertificateSha256" to "00".repeat(32)),
            update + ("path" to "pom.xml"),
        )) {
            assertEquals("INSTALL_FAILED", host.call("jalralia/app_update", "verifyAndRequestInstall", wrong).code)
        }
        // The checks run before createSession and before the store records anything, so a failure
        // leaves neither a session nor a status.
        assertEquals(emptyList<Any>(), host.activity.packageManager.packageInstaller.allSessions)
        assertEquals(null, status())
    }

    @Test
    fun receiverRecordsEachBranch() {
        // The status is seeded for session 3 at target version 7, so the receiver's branches below
        // can be matched to it.
        DirectUpdateInstallStatusStore.record(host.activity, 7L, "pending", sessionId = 3)
        fun receive(status: Int, sessionId: Int, detail: String? = null) = DirectUpdateInstallStatusReceiver().onReceive(
            host.activity,
            Intent("ru.jalralia.app.DIRECT_UPDATE_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, detail),
        )

        // Without EXTRA_INTENT, pending user action is recorded as a failure under its own status
        // name.
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, 3)
        assertEquals(listOf(7L, "failure", "STATUS_PENDING_USER_ACTION_WITHOUT_INTENT"), status()!!.let { listOf(it["targetVersionCode"], it["state"], it["platformStatusName"]) })
        // The 2011-character message, "  conflict " plus 2000 x's, is stored trimmed and cut to
        // 1200 characters.
        receive(PackageInstaller.STATUS_FAILURE_CONFLICT, 3, "  conflict ${"x".repeat(2000)}")
        assertEquals(listOf(7L, "failure", "STATUS_FAILURE_CONFLICT", 1200), status()!!.let { listOf(it["targetVersionCode"], it["state"], it["platformStatusName"], (it["detail"] as String).length) })
        assertTrue((status()!!["detail"] as String).startsWith("conflict"))
        // Session 4 differs from the recorded session 3, so the target version is not carried over
        // and reads 0.
        receive(PackageInstaller.STATUS_SUCCESS, 4)
        assertEquals(listOf(0L, "success", 4), status()!!.let { listOf(it["targetVersionCode"], it["state"], it["sessionId"]) })
    }
}
