/*
 * Backs a Flutter method channel that creates and keeps a per-installation signing identity, signs
 * proof tokens with it, and stores rating protocol state and a hidden work ID list. onMethodCall
 * dispatches each call by name and turns every failure into a channel error. The identity is an
 * installation ID held in PublicRatingProtocolPreferences, paired with a P-256 key under one fixed
 * Keystore alias. The ID and key must exist together, so the load and ensure paths refuse an ID
 * without a key and a key without an ID. All stateful work runs under GLOBAL_LOCK.
 */
package ru.jalralia.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import java.util.UUID
import org.json.JSONArray

/**
 * Android Keystore owns the installation key.
 */
class PublicRatingIdentityBridge(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val appContext = context.applicationContext
    /**
     * Holds the installation ID and the revisioned protocol state, and takes the same GLOBAL_LOCK
     * as this bridge.
     */
    private val store = PublicRatingProtocolPreferences(appContext)
    /**
     * Registered in init and unregistered by dispose; after dispose, calls on this channel find no
     * handler.
     */
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    /**
     * PublicRatingNativeException codes reach Dart unchanged. Any other exception becomes
     * PUBLIC_RATING_NATIVE_FAILED, for example a JSONException from a malformed hidden-ID file or
     * an ArithmeticException from the revision increment.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "loadInstallation" ->
                    result.success(loadInstallation())

                "ensureInstallation" ->
                    result.success(ensureInstallation())

                "signDpop" ->
                    result.success(signDpop(call))

                "loadProtocolState" ->
                    result.success(store.load())

                "compareAndSetProtocolState" ->
                    result.success(
                        store.compareAndSet(
                            expectedRevision = requireLong(call, "expectedRevision"),
                            payload = requireString(call, "payload"),
                        )
                    )

                "loadHiddenWorkIds" ->
                    result.success(loadHiddenWorkIds())

                "storeHiddenWorkIds" ->
                    result.success(
                        storeHiddenWorkIds(call.argument<List<String>>("workIds"))
                    )

                else ->
                    result.notImplemented()
            }
        } catch (e: PublicRatingNativeException) {
            result.error(e.code, e.message, null)
        } catch (e: Exception) {
            result.error("PUBLIC_RATING_NATIVE_FAILED", e.message, null)
        }
    }

    /**
     * Returns null when no ID has been bound yet. An ID whose Keystore key is gone throws
     * IDENTITY_UNAVAILABLE instead of creating a new identity.
     */
    private fun loadInstallation(): Map<String, Any>? =
        synchronized(GLOBAL_LOCK) {
            val id = store.installationId() ?: return null
            val keyPair = loadKeyPair()
                ?: throw PublicRatingNativeException(
                    "IDENTITY_UNAVAILABLE",
                    "The stored public-rating identity has no matching Android Keystore key"
                )
            installationMap(id, keyPair.public as ECPublicKey)
        }

    /**
     * A bound ID is returned with its existing key. Otherwise a key is generated first and the ID
     * is bound afterwards, so a failed bind has to delete the key to keep the pair consistent.
     */
    private fun ensureInstallation(): Map<String, Any> =
        synchronized(GLOBAL_LOCK) {
        store.installationId()?.let { id ->
            val keyPair = loadKeyPair()
                ?: throw PublicRatingNativeException(
                    "IDENTITY_UNAVAILABLE",
                    "The stored public-rating identity has no matching Android Keystore key"
                )
            return@synchronized installationMap(id, keyPair.public as ECPublicKey)
        }

        // A key under the alias with no bound ID is treated as an error and is not replaced by a
        // new key.
        if (loadKeyPair() != null) {
            throw PublicRatingNativeException(
                "IDENTITY_UNAVAILABLE",
                "An unbound public-rating key already exists"
            )
        }

        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            ANDROID_KEY_STORE
        )
        // A secp256r1 signing-only key with SHA-256 digests, which matches the Curve.P_256 used
        // when the public JWK is exported.
        generator.initialize(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        val keyPair = generator.generateKeyPair()
        // 32 random bytes give 43 unpadded URL-safe Base64 characters, so each ID is 46 characters
        // long including the prefix.
        val id = "ai_" + base64Url(randomBytes(32))
        // Binding fails if an ID is already stored or the commit fails. In both cases the new key
        // is deleted so that no unbound key is left behind.
        if (!store.bindInstallationId(id)) {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            keyStore.deleteEntry(KEY_ALIAS)
            throw PublicRatingNativeException("STORAGE_UNAVAILABLE", "Identity commit failed")
        }
        installationMap(id, keyPair.public as ECPublicKey)
        }

    /**
     * Uses whatever key is under the alias and does not check for a bound ID. The HTTP method is
     * uppercased with Locale.ROOT, so "post" becomes "POST" on every locale. iat is whole seconds
     * since the epoch, and each proof gets a fresh random UUID as its jti.
     */
    private fun signDpop(call: MethodCall): String =
        synchronized(GLOBAL_LOCK) {
            val method = requireString(call, "method").uppercase(Locale.ROOT)
            val url = requireString(call, "url")
            val nonce = requireString(call, "nonce")
            val keyPair = loadKeyPair()
                ?: throw PublicRatingNativeException(
                    "IDENTITY_UNAVAILABLE",
                    "Public-rating key is unavailable"
                )
            PublicRatingDpopProof.create(
                privateKey = keyPair.private,
                publicKey = keyPair.public as ECPublicKey,
                method = method,
                url = url,
                nonce = nonce,
                iatSeconds = System.currentTimeMillis() / 1000L,
                jti = UUID.randomUUID().toString(),
            )
        }

    /**
     * Returns null, without throwing, when the alias is missing, holds a non-EC key, or has no
     * certificate with an EC public key. Callers decide whether that counts as an error.
     */
    private fun loadKeyPair(): KeyPair? {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey ?: return null
        if (!privateKey.algorithm.equals(KeyProperties.KEY_ALGORITHM_EC, ignoreCase = true)) {
            return null
        }
        val publicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey as? ECPublicKey ?: return null
        return KeyPair(publicKey, privateKey)
    }

    /**
     * A missing file means an empty list. Entries are read with optString and kept only if they
     * match WORK_ID. The result is deduplicated and sorted numerically, so ["10","abc","9","10"]
     * gives ["9","10"].
     */
    private fun loadHiddenWorkIds(): List<String> =
        synchronized(GLOBAL_LOCK) {
            val file = hiddenWorkIdsFile()
            if (!file.exists()) {
                return@synchronized emptyList()
            }
            val array = JSONArray(file.readText(Charsets.UTF_8))
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optString(index)
                    if (WORK_ID.matches(value)) {
                        add(value)
                    }
                }
            }.distinct().sortedBy { it.toLong() }
        }

    /**
     * Unlike the load path, one invalid entry rejects the whole list. The list is written to a
     * .tmp sibling, synced to disk, then renamed over the destination.
     */
    private fun storeHiddenWorkIds(raw: List<String>?): Boolean =
        synchronized(GLOBAL_LOCK) {
            if (raw == null) {
                throw PublicRatingNativeException("ARGUMENT", "workIds are required")
            }
            if (raw.any { !WORK_ID.matches(it) }) {
                throw PublicRatingNativeException("ARGUMENT", "Invalid hidden work ID")
            }
            val values = raw.distinct().sortedBy { it.toLong() }
            val destination = hiddenWorkIdsFile()
            val temporary = File(destination.parentFile, "${destination.name}.tmp")
            // A leftover temporary file is removed first; if it cannot be deleted, nothing is
            // written.
            if (temporary.exists() && !temporary.delete()) {
                throw PublicRatingNativeException(
                    "STORAGE_UNAVAILABLE",
                    "Stale hidden-ID temporary file"
                )
            }
            temporary.outputStream().use { stream ->
                stream.write(JSONArray(values).toString().toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            if (!temporary.renameTo(destination)) {
                temporary.delete()
                throw PublicRatingNativeException("STORAGE_UNAVAILABLE", "Hidden-ID commit failed")
            }
            true
        }

    /**
     * Lives in the no-backup directory, so Android backup excludes it.
     */
    private fun hiddenWorkIdsFile(): File =
        File(appContext.noBackupFilesDir, "author_today_shared_hidden_work_ids_v1.json")

    private fun installationMap(
        installationId: String,
        publicKey: ECPublicKey,
    ): Map<String, Any> =
        mapOf(
            "installationId" to installationId,
            "publicJwk" to publicJwk(publicKey).toJSONObject(),
        )

    private fun publicJwk(publicKey: ECPublicKey): ECKey =
        ECKey.Builder(Curve.P_256, publicKey)
            .build()
            .toPublicJWK()

    /**
     * A missing value, null, or blank text such as "  " all fail with ARGUMENT.
     */
    private fun requireString(call: MethodCall, name: String): String {
        val value = call.argument<String>(name)
            ?: throw PublicRatingNativeException("ARGUMENT", "$name is required")
        if (value.isBlank()) {
            throw PublicRatingNativeException("ARGUMENT", "$name is required")
        }
        return value
    }

    /**
     * Accepts any numeric type and narrows it with toLong, so a fractional 3.7 becomes 3.
     */
    private fun requireLong(call: MethodCall, name: String): Long {
        val value = call.argument<Number>(name)
            ?: throw PublicRatingNativeException("ARGUMENT", "$name is required")
        return value.toLong()
    }

    companion object {
        const val CHANNEL = "jalralia/public_rating_identity_v1"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "jalralia_public_rating_identity_v1"
        /**
         * Positive decimal IDs of 1 to 19 digits with no leading zero.
         */
        private val WORK_ID = Regex("^[1-9][0-9]{0,18}$")

        /**
         * Shared with PublicRatingProtocolPreferences and PublicRatingProtocolStateMachine. JVM
         * monitors are reentrant, so bridge methods can call into the store while they already
         * hold the lock.
         */
        internal val GLOBAL_LOCK = Any()

        private fun randomBytes(size: Int): ByteArray =
            ByteArray(size).also { SecureRandom().nextBytes(it) }

        private fun base64Url(value: ByteArray): String =
            Base64.encodeToString(
                value,
                Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
            )
    }
}
