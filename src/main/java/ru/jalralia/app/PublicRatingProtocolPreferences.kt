/*
 * Keeps the installation ID and the revisioned protocol state in one private SharedPreferences
 * file and hands revision checks to PublicRatingProtocolStateMachine. Every access holds
 * GLOBAL_LOCK, and writes use commit so that a failed disk write comes back as false.
 */
package ru.jalralia.app

import android.content.Context
import android.content.SharedPreferences

class PublicRatingProtocolPreferences(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    /**
     * A missing revision reads as 0 and a missing payload as "{}", so the first compareAndSet must
     * expect 0. Payload and revision are written in a single edit.
     */
    private val state = PublicRatingProtocolStateMachine(
        readRevision = { preferences.getLong(STATE_REVISION, 0L) },
        readPayload = { preferences.getString(STATE_PAYLOAD, null) ?: "{}" },
        commit = { revision, payload ->
            preferences.edit()
                .putString(STATE_PAYLOAD, payload)
                .putLong(STATE_REVISION, revision)
                .commit()
        },
    )

    fun installationId(): String? =
        synchronized(PublicRatingIdentityBridge.GLOBAL_LOCK) {
            preferences.getString(INSTALLATION_ID, null)
        }

    /**
     * Write-once: returns false without writing anything when an ID is already stored.
     */
    fun bindInstallationId(value: String): Boolean =
        synchronized(PublicRatingIdentityBridge.GLOBAL_LOCK) {
            !preferences.contains(INSTALLATION_ID) &&
                preferences.edit().putString(INSTALLATION_ID, value).commit()
        }

    fun load(): Map<String, Any> = state.load()

    fun compareAndSet(expectedRevision: Long, payload: String): Map<String, Any> =
        state.compareAndSet(expectedRevision, payload)

    companion object {
        const val FILE = "public_rating_identity_v1"
        private const val INSTALLATION_ID = "installation_id"
        private const val STATE_REVISION = "state_revision"
        private const val STATE_PAYLOAD = "state_payload"
    }
}
