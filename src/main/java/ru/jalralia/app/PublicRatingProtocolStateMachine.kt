/*
 * Applies optimistic concurrency to storage that is passed in as three functions. A write succeeds
 * only when the expected revision equals the stored one.
 */
package ru.jalralia.app

class PublicRatingProtocolStateMachine(
    private val readRevision: () -> Long,
    private val readPayload: () -> String,
    private val commit: (Long, String) -> Boolean,
) {
    fun load(): Map<String, Any> =
        synchronized(PublicRatingIdentityBridge.GLOBAL_LOCK) {
            mapOf("revision" to readRevision(), "payload" to readPayload())
        }

    /**
     * With a stored revision of 4, an expected 4 commits revision 5. An expected 3 returns
     * committed false with revision 4, so the caller can reload. Math.addExact throws at
     * Long.MAX_VALUE instead of wrapping.
     */
    fun compareAndSet(expectedRevision: Long, payload: String): Map<String, Any> =
        synchronized(PublicRatingIdentityBridge.GLOBAL_LOCK) {
            val current = readRevision()
            if (current != expectedRevision) {
                return mapOf(
                    "committed" to false,
                    "revision" to current,
                )
            }
            val next = Math.addExact(current, 1L)
            if (!commit(next, payload)) {
                throw PublicRatingNativeException("STORAGE_UNAVAILABLE", "Protocol-state commit failed")
            }
            mapOf("committed" to true, "revision" to next)
        }
}
