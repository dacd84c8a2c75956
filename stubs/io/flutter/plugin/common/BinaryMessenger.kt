/*
 * Stand-in for Flutter's BinaryMessenger: instead of passing encoded messages to Dart, it keeps
 * one method-call handler and one stream handler per channel name and lets a Dart-side caller
 * (the start example or a test) call methods, receive invokeMethod calls and listen to event
 * channels. Values pass as they are, with no codec.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /**
     * The Dart side: receives channel, method and arguments of each invokeMethod by the app.
     */
    var dart: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    internal fun invokeMethod(channel: String, method: String, arguments: Any?) {
        dart?.invoke(channel, method, arguments)
    }

    /**
     * Calls a method as Dart does; a channel without a handler answers notImplemented.
     */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
            ?: result.notImplemented()
    }

    /**
     * Starts listening to an event channel; false when the channel has no stream handler.
     */
    fun listen(channel: String, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(null, sink)
        return true
    }

    /**
     * Stops listening to an event channel.
     */
    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}
