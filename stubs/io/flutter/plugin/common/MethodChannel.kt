/*
 * Stand-in for Flutter's MethodChannel: registers its handler under its name on the messenger and
 * hands invokeMethod calls to the Dart side.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * The answer to one method call.
     */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /**
     * Handles the calls that Dart makes on this channel.
     */
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokeMethod(name, method, arguments)
    }
}
