/*
 * Installs a downloaded update APK through PackageInstaller after checking that it is the expected
 * package, at the expected version, signed with the expected certificate. The session's result
 * comes back as a broadcast to DirectUpdateInstallStatusReceiver; before the commit, the store
 * records "pending" with the session id.
 */
package ru.jalralia.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

class DirectUpdatePackageInstaller(private val context: Context) {
    /**
     * Throws when the APK cannot be read, fails a check, or the session cannot be written; a
     * session that was opened is then abandoned.
     */
    fun verifyAndRequestInstall(
        apk: File,
        applicationId: String,
        versionCode: Long,
        signingCertificateSha256: String,
    ) {
        val info = readArchive(apk)
        check(info.packageName == applicationId) {
            "Package ${info.packageName} is not $applicationId"
        }
        val apkVersionCode = versionCode(info)
        check(apkVersionCode == versionCode) { "Version code $apkVersionCode is not $versionCode" }
        val expected = normalizeSha256(signingCertificateSha256)
        check(signingCertificateDigests(info).contains(expected)) {
            "Signing certificate does not match"
        }

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(applicationId)
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            session.openWrite("update.apk", 0, apk.length()).use { output ->
                apk.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            DirectUpdateInstallStatusStore.record(
                context = context,
                targetVersionCode = versionCode,
                state = "pending",
                sessionId = sessionId,
            )
            val statusIntent = Intent(INSTALL_STATUS_ACTION)
                .setPackage(context.packageName)
                .putExtra("targetVersionCode", versionCode)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags)
            session.commit(pendingIntent.intentSender)
        } catch (error: Exception) {
            session.abandon()
            throw error
        } finally {
            session.close()
        }
    }

    /**
     * Parses the archive with its signing certificates (GET_SIGNATURES gives the signer on every
     * API level); an unreadable file throws.
     */
    @Suppress("DEPRECATION")
    private fun readArchive(apk: File): PackageInfo =
        context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
            ?: throw IllegalArgumentException("Unreadable APK ${apk.path}")

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()

    /**
     * SHA-256 of each signing certificate, as lowercase hex without separators.
     */
    @Suppress("DEPRECATION")
    private fun signingCertificateDigests(info: PackageInfo): List<String> {
        val digest = MessageDigest.getInstance("SHA-256")
        return info.signatures.orEmpty().map { signature ->
            digest.digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }

    private fun normalizeSha256(value: String): String = value.replace(":", "").lowercase()

    companion object {
        const val INSTALL_STATUS_ACTION = "ru.jalralia.app.DIRECT_UPDATE_INSTALL_STATUS"
    }
}
