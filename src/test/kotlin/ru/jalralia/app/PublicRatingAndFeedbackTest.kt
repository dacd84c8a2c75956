/*
 * Jobs 8 and 13 to 15 (feedback conversation storage, public-rating identity, rating protocol
 * state, hidden work ids) and the rules they rest on, through the channels MainActivity creates.
 */
package ru.jalralia.app

import android.content.Context
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jwt.SignedJWT
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalralia.app.example.Host
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PublicRatingAndFeedbackTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with its own Host.
     */
    private val host = Host()
    private val identity = "jalralia/public_rating_identity_v1"
    private val feedback = "semiurg/feedback_conversation_storage"

    @Test
    fun feedbackConversationIsKeptAcrossRestartsUntilCleared() {
        assertEquals(null, host.call(feedback, "loadConversation").value)
        assertEquals(true, host.call(feedback, "saveConversation", mapOf("payload" to "{\"messages\":[]}")).value)
        // The conversation survives a restart, so it is stored on disk and not only in memory.
        host.restart()
        assertEquals("{\"messages\":[]}", host.call(feedback, "loadConversation").value)
        // saveConversation without a payload fails with ARGUMENT.
        assertEquals("ARGUMENT", host.call(feedback, "saveConversation", emptyMap<String, Any>()).code)
        assertEquals(true, host.call(feedback, "clearConversation").value)
        assertEquals(null, host.call(feedback, "loadConversation").value)
    }

    @Test
    fun identityIsCreatedOnceAndSignsVerifiableDpopProofs() {
        assertEquals(null, host.call(identity, "loadInstallation").value)
        // The first ensureInstallation creates the identity; loadInstallation before it returned
        // null.
        val installation = host.call(identity, "ensureInstallation").value as Map<*, *>
        assertTrue((installation["installationId"] as String).startsWith("ai_"))
        // Later calls return the same installation and do not make a new key.
        assertEquals(installation, host.call(identity, "ensureInstallation").value)
        assertEquals(installation, host.call(identity, "loadInstallation").value)

        // The method is passed in lower case, and the htm claim checked below is "POST", so
        // signDpop upper-cases it.
        val arguments = mapOf("method" to "post", "url" to "https://ratings.example/v1/votes", "nonce" to "n-1")
        val proof = SignedJWT.parse(host.call(identity, "signDpop", arguments).value as String)
        val jwk = ECKey.parse(Host.json(installation["publicJwk"]))
        // The proof verifies against the public JWK stored with the installation, so it was signed
        // by that identity's key.
        assertTrue(proof.verify(ECDSAVerifier(jwk)))
        // The header type is dpop+jwt and the embedded JWK holds no private part.
        assertEquals(listOf("dpop+jwt", false), listOf(proof.header.type.type, proof.header.jwk.isPrivate))
        assertEquals(jwk, proof.header.jwk)
        val claims = proof.jwtClaimsSet
        assertEquals(listOf("POST", "https://ratings.example/v1/votes", "n-1"), listOf("htm", "htu", "nonce").map(claims::getStringClaim))
        // signDpop without a nonce fails with ARGUMENT.
        assertEquals("ARGUMENT", host.call(identity, "signDpop", arguments - "nonce").code)
    }

    @Test
    fun identityWithoutItsOtherHalfIsUnavailable() {
        host.call(identity, "ensureInstallation")
        // The preferences are wiped while the key stays in the keystore, and ensureInstallation
        // then refuses with IDENTITY_UNAVAILABLE instead of making a new identity.
        host.activity.getSharedPreferences(PublicRatingProtocolPreferences.FILE, Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("IDENTITY_UNAVAILABLE", host.call(identity, "ensureInstallation").code)

        // A fresh, empty keystore leaves neither half, so the next ensureInstallation creates a
        // new identity.
        AndroidKeyStoreStandIn.install()
        host.call(identity, "ensureInstallation")
        // Wiping the keystore again leaves the stored identity without its key, and both
        // loadInstallation and ensureInstallation then fail.
        AndroidKeyStoreStandIn.install()
        assertEquals("IDENTITY_UNAVAILABLE", host.call(identity, "loadInstallation").code)
        assertEquals("IDENTITY_UNAVAILABLE", host.call(identity, "ensureInstallation").code)
    }

    @Test
    fun protocolStateCommitsOnlyOnTheStoredRevision() {
        val start = host.call(identity, "loadProtocolState").value as Map<*, *>
        // The starting revision is read, not assumed; the writes below count from it.
        val revision = start["revision"] as Long
        val write = mapOf("expectedRevision" to revision, "payload" to "state-1")
        // The expected revision matches, so the write commits and the revision goes from r to r +
        // 1.
        assertEquals(mapOf("committed" to true, "revision" to revision + 1), host.call(identity, "compareAndSetProtocolState", write).value)
        // The same write again still expects r while r + 1 is stored, so it is refused and reports
        // the current revision.
        assertEquals(mapOf("committed" to false, "revision" to revision + 1), host.call(identity, "compareAndSetProtocolState", write).value)
        assertEquals(mapOf("revision" to revision + 1, "payload" to "state-1"), host.call(identity, "loadProtocolState").value)
        // A write without a payload fails with ARGUMENT.
        assertEquals("ARGUMENT", host.call(identity, "compareAndSetProtocolState", write - "payload").code)
    }

    @Test
    fun hiddenWorkIdsAreValidatedFilteredAndSorted() {
        assertEquals(emptyList<String>(), host.call(identity, "loadHiddenWorkIds").value)
        // Duplicates are accepted on store.
        assertEquals(true, host.call(identity, "storeHiddenWorkIds", mapOf("workIds" to listOf("10", "9", "10"))).value)
        // On load the ids come back deduplicated and sorted as numbers, so "9" comes before "10",
        // which a plain string sort would reverse.
        assertEquals(listOf("9", "10"), host.call(identity, "loadHiddenWorkIds").value)
        // One invalid id, "0", makes the whole store fail, and the list stored before stays as it
        // was, as the next line shows.
        assertEquals("ARGUMENT", host.call(identity, "storeHiddenWorkIds", mapOf("workIds" to listOf("11", "0"))).code)
        assertEquals(listOf("9", "10"), host.call(identity, "loadHiddenWorkIds").value)

        // The ids live in this file under noBackupFilesDir; written by hand, it gives "abc" and
        // the second "12" dropped and the rest sorted, which yields ["3","12"].
        File(host.activity.noBackupFilesDir, "author_today_shared_hidden_work_ids_v1.json").writeText("[\"12\",\"abc\",\"3\",\"12\"]")
        assertEquals(listOf("3", "12"), host.call(identity, "loadHiddenWorkIds").value)
    }
}
