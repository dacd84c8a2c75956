/*
 * The host's and the Dart side's part, shared by the start example and the tests: installs the
 * AndroidKeyStore stand-in and the sending-app provider, starts MainActivity under Robolectric,
 * calls its channels through the stand-in messenger, listens to its event channels, and plays the
 * system for intents, keys, install results and rotation.
 */
package ru.jalralia.app.example

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.util.ReflectionHelpers
import ru.jalralia.app.MainActivity
import stubs.AndroidKeyStoreStandIn
import stubs.SendingAppProvider

/**
 * One started MainActivity; print receives each line that comes back from the app.
 */
class Host(launch: Intent = Intent(Intent.ACTION_MAIN), private val print: (String) -> Unit = {}) {
    init {
        AndroidKeyStoreStandIn.install()
        Robolectric.buildContentProvider(SendingAppProvider::class.java).create(SendingAppProvider.AUTHORITY)
    }

    private var controller = start(launch)
    val activity: MainActivity get() = controller.get()

    /**
     * What the app sent with invokeMethod, as "channel method arguments-json".
     */
    val invoked = mutableListOf<String>()

    /**
     * The events of each channel listened to, in order.
     */
    val events = HashMap<String, MutableList<Any?>>()

    private fun start(launch: Intent) = Robolectric.buildActivity(MainActivity::class.java, launch).setup().also {
        it.get().flutterEngine!!.dartExecutor.binaryMessenger.dart = { channel, method, arguments ->
            invoked += "$channel $method ${json(arguments)}"
            print("invoke $channel $method ${json(arguments)}")
        }
    }

    /**
     * Destroys the activity and starts a new one, as after the app is closed and opened again.
     */
    fun restart(launch: Intent = Intent(Intent.ACTION_MAIN)) {
        controller.pause().stop().destroy()
        controller = start(launch)
    }

    /**
     * Calls a channel method as Dart does and waits, running the main looper, for its answer.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        messenger().call(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(code = errorCode, message = errorMessage, details = errorDetails)
            }
            override fun notImplemented() { reply = Reply(implemented = false) }
        })
        val deadline = System.currentTimeMillis() + 30_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        return checkNotNull(reply) { "no answer from $channel $method" }
    }

    fun listen(channel: String): Boolean = messenger().listen(channel, object : EventChannel.EventSink {
        override fun success(event: Any?) = event(channel, event, "event $channel ${json(event)}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            event(channel, errorCode, "event-error $channel $errorCode $errorMessage ${json(errorDetails)}")
        override fun endOfStream() = event(channel, null, "end $channel")
    }).also { idle() }

    fun cancel(channel: String) = messenger().cancel(channel)

    /**
     * Delivers an intent to the running activity through onNewIntent.
     */
    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    /**
     * Dispatches a key event to the activity; true when it was consumed.
     */
    fun key(action: Int, keyCode: Int, repeat: Int = 0): Boolean =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, keyCode, repeat)).also { idle() }

    /**
     * Completes the last committed PackageInstaller session as the system does, sending its
     * status receiver the status, session id, message and, for pending user action, an intent.
     */
    fun completeInstall(status: Int, message: String?) {
        val sessions: Map<Int, PackageInstaller.Session> =
            ReflectionHelpers.getField(Shadow.extract(activity.packageManager.packageInstaller), "sessions")
        val (sessionId, sender) = sessions.entries
            .mapNotNull { (id, session) ->
                ReflectionHelpers.getField<IntentSender?>(Shadow.extract(session), "statusReceiver")?.let { id to it }
            }
            .maxBy { it.first }
        val fillIn = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            fillIn.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        }
        sender.sendIntent(activity, 0, fillIn, null, null)
        idle()
    }

    /**
     * Turns the display, so that display listeners fire.
     */
    fun rotate(rotation: Int) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun messenger() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    private fun event(channel: String, value: Any?, line: String) {
        events.getOrPut(channel) { mutableListOf() } += value
        print(line)
    }

    /**
     * The answer to one call: a value, an error or notImplemented.
     */
    class Reply(
        val value: Any? = null,
        val code: String? = null,
        val message: String? = null,
        val details: Any? = null,
        val implemented: Boolean = true,
    ) {
        override fun toString() = when {
            !implemented -> "notImplemented"
            code != null -> "error $code $message ${json(details)}"
            else -> "result ${json(value)}"
        }
    }

    companion object {
        /**
         * An intent as the view and send commands give it: "view <uri> [mime]",
         * "send <mime> text=<text>" or "send <mime> stream=<uri>".
         */
        fun intent(words: List<String>): Intent = when (words[0]) {
            "view" -> Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(words[1]), words.getOrNull(2))
            "send" -> Intent(Intent.ACTION_SEND).setType(words[1]).apply {
                val extra = words.drop(2).joinToString(" ")
                if (extra.startsWith("stream=")) putExtra(Intent.EXTRA_STREAM, Uri.parse(extra.removePrefix("stream=")))
                else putExtra(Intent.EXTRA_TEXT, extra.removePrefix("text="))
            }
            else -> throw IllegalArgumentException("unknown intent ${words[0]}")
        }

        /**
         * A channel value as JSON text.
         */
        fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
            null, JSONObject.NULL -> "null"
            is String -> JSONObject.quote(wrapped)
            else -> wrapped.toString()
        }

        /**
         * JSON text as a channel value: maps, lists, strings, numbers, booleans and null.
         */
        fun fromJson(text: String): Any? = plain(JSONTokener(text).nextValue())

        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
