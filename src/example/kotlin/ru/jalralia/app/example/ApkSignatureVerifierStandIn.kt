/*
 * Stand-in for the device's APK signature verification, which Robolectric cannot run (its native
 * zip and memory-mapping code is missing): a Robolectric shadow of ApkSignatureVerifier that reads
 * the APK's JAR (v1) signature with the JDK, so that the package manager's archive parsing returns
 * the signing certificates. Registered for the tests and the start example in robolectric.properties.
 */
package ru.jalralia.app.example

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.util.apk.ApkSignatureVerifier
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = ApkSignatureVerifier::class, isInAndroidSdk = false)
object ApkSignatureVerifierStandIn {
    /**
     * The certificates that sign the APK's entries; an unsigned APK is a parse error.
     */
    @Implementation
    @JvmStatic
    fun verify(input: ParseInput, apkPath: String, minSignatureSchemeVersion: Int): ParseResult<SigningDetails> {
        val certificates = JarFile(apkPath, true).use { jar ->
            jar.entries().asSequence()
                .filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                .map { entry ->
                    jar.getInputStream(entry).use { it.readAllBytes() }
                    entry.codeSigners?.map { it.signerCertPath.certificates.first() }.orEmpty()
                }
                .firstOrNull()
                .orEmpty()
        }
        if (certificates.isEmpty()) {
            return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No signature in $apkPath")
        }
        val signatures = certificates.map { Signature(it.encoded) }.toTypedArray()
        return input.success(SigningDetails(signatures, SigningDetails.SignatureSchemeVersion.JAR))
    }

    /**
     * The same certificates, as the platform reads them without verifying.
     */
    @Implementation
    @JvmStatic
    fun unsafeGetCertsWithoutVerification(input: ParseInput, apkPath: String, minSignatureSchemeVersion: Int) =
        verify(input, apkPath, minSignatureSchemeVersion)
}
