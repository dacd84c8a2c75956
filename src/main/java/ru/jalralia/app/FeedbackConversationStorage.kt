/*
 * Backs the Flutter method channel that keeps the feedback conversation on the device: one payload
 * string in a private SharedPreferences file, written with commit.
 */
package ru.jalralia.app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Registers its channel when made; dispose removes the handler.
 */
class FeedbackConversationStorage(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler(this)
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    /**
     * loadConversation answers the payload or null, saveConversation whether the commit succeeded,
     * clearConversation true; a missing payload gives ARGUMENT.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadConversation" -> result.success(preferences.getString(KEY_PAYLOAD, null))
            "saveConversation" -> {
                val payload = call.argument<String>("payload")
                    ?: return result.error("ARGUMENT", "payload is required", null)
                result.success(preferences.edit().putString(KEY_PAYLOAD, payload).commit())
            }
            "clearConversation" -> {
                preferences.edit().remove(KEY_PAYLOAD).commit()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private companion object {
        const val CHANNEL = "semiurg/feedback_conversation_storage"
        const val FILE = "feedback_conversation_storage"
        const val KEY_PAYLOAD = "payload"
    }
}
