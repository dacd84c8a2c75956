/*
 * Stand-in for Flutter's EventChannel: registers its stream handler under its name on the
 * messenger, which calls it when the Dart side listens or cancels.
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Starts and stops the events of this channel.
     */
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    /**
     * Takes the events that go to the listening Dart side.
     */
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setStreamHandler(name, handler)
    }
}
