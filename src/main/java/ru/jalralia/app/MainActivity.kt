/*
 * Hosts the Flutter engine and connects its method and event channels to Android features:
 * incoming content and shared text, direct update installation, storage measurement, device
 * diagnostics, screen brightness, volume-key paging and reader system bars. Incoming intents pass
 * through handleIntent into pendingUri or pendingSharedText. Dart gets them pushed over the
 * "epub_intent" channel, or pulls them once with the getInitial calls, which clear them. Flags set
 * over the reader-controls channel are shared state that the key handlers and lifecycle callbacks
 * read later. Slow work runs on a plain background thread and replies on the UI thread.
 */
package ru.jalralia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * configureFlutterEngine and the lifecycle overrides call super before their own work, except
 * onDestroy, which releases its own resources first and calls super last.
 */
class MainActivity : AudioServiceActivity() {
    private val channelName = "epub_intent"
    /**
     * Holds the latest incoming content URI as a string until Dart reads it with
     * getInitialEpubUri; a newer intent overwrites it, so only the most recent one survives.
     */
    private var pendingUri: String? = null
    /**
     * Same read-once slot for text from a send intent, consumed by getInitialSharedText.
     */
    private var pendingSharedText: String? = null
    /**
     * Stays null until configureFlutterEngine runs; handleIntent uses a safe call, so a push
     * attempted before then is skipped and only the pending field keeps the value.
     */
    private var channel: MethodChannel? = null
    private var readerDeviceControlsChannel: MethodChannel? = null
    private var readerReportDisplayRotation: ReaderReportDisplayRotationChannel? = null
    private var feedbackConversationStorage: FeedbackConversationStorage? = null
    private var publicRatingIdentityBridge: PublicRatingIdentityBridge? = null
    /**
     * Set only while Dart listens on the install-status event channel; while it is null, status
     * broadcasts are dropped and Dart must poll getInstallStatus instead.
     */
    private var appUpdateStatusEvents: EventChannel.EventSink? = null
    /**
     * Guards registration so the receiver is registered once and unregistered only if it was
     * registered.
     */
    private var appUpdateStatusReceiverRegistered = false
    /**
     * When true, the volume keys are consumed and turned into page turns instead of changing the
     * volume; Dart sets it, and onDestroy clears it.
     */
    private var volumePagingActive = false
    /**
     * Read by applyReaderSystemUi together with readerShowStatusBar, and applied again on resume
     * and on focus gain, because the system can bring the bars back.
     */
    private var readerImmersive = false
    private var readerShowStatusBar = false

    /**
     * Forwards the stored install status to Dart each time the status broadcast arrives; it
     * re-reads the store rather than reading intent extras.
     */
    private val appUpdateStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == DirectUpdateInstallStatusStore.STATUS_CHANGED_ACTION) {
                appUpdateStatusEvents?.success(DirectUpdateInstallStatusStore.read(context))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only logs the launch intent here; it is handled in configureFlutterEngine, once the
        // channel exists to push it.
        logIntent("onCreate", intent)
    }

    /**
     * Registers every handler on the engine's messenger, then the broadcast receiver, and handles
     * the launch intent last, so that channel is already set when handleIntent tries to push to
     * it.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        feedbackConversationStorage = FeedbackConversationStorage(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).apply {
            // Dispatches by method name; any unknown name is answered with notImplemented.
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInitialEpubUri" -> handleGetInitialUri(result)
                    "getInitialSharedText" -> handleGetInitialSharedText(result)
                    "getContentInfo" -> handleGetContentInfo(call, result)
                    "copyContentUri" -> handleCopyContentUri(call, result)
                    else -> result.notImplemented()
                }
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            APP_UPDATE_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getInstalledIdentity" -> handleGetInstalledIdentity(result)
                "ensureInstallPermission" -> handleEnsureInstallPermission(result)
                "verifyAndRequestInstall" -> handleVerifyAndRequestInstall(call, result)
                "getInstallStatus" -> result.success(DirectUpdateInstallStatusStore.read(this))
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            STORAGE_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getStorageMetrics" -> handleGetStorageMetrics(result)
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "semiurg/feedback_platform",
        ).setMethodCallHandler { call, result ->
            if (call.method == "deviceDiagnostics") {
                // Reports static Build fields; the API level is sent as an int, the others as
                // strings.
                result.success(
                    mapOf(
                        "manufacturer" to Build.MANUFACTURER,
                        "hardwareModel" to Build.MODEL,
                        "androidRelease" to Build.VERSION.RELEASE,
                        "androidApiLevel" to Build.VERSION.SDK_INT,
                    ),
                )
            } else {
                result.notImplemented()
            }
        }

        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            APP_UPDATE_STATUS_CHANNEL,
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                appUpdateStatusEvents = events
                // Replays the current status right away, only when it is non-null, so a new
                // listener need not wait for the next broadcast.
                DirectUpdateInstallStatusStore.read(this@MainActivity)?.let(events::success)
            }

            override fun onCancel(arguments: Any?) {
                // Clearing the sink stops the receiver's forwarding until Dart listens again.
                appUpdateStatusEvents = null
            }
        })

        // Kept in a field because onKeyDown sends "pageTurn" through it and onDestroy removes its
        // handler.
        readerDeviceControlsChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            READER_DEVICE_CONTROLS_CHANNEL,
        ).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "getEffectiveBrightness" -> result.success(effectiveBrightness())
                    "setApplicationBrightness" -> {
                        // Read as Number because Dart may send an int or a double; a missing value
                        // ends the call early with BRIGHTNESS_ARGUMENT.
                        val value = call.argument<Number>("value")?.toFloat()
                            ?: return@setMethodCallHandler result.error(
                                "BRIGHTNESS_ARGUMENT",
                                "Brightness value is required",
                                null,
                            )
                        setApplicationBrightness(value)
                        result.success(null)
                    }
                    "resetApplicationBrightness" -> {
                        resetApplicationBrightness()
                        result.success(null)
                    }
                    "setVolumePagingActive" -> {
                        // Anything other than an explicit true, including a missing argument,
                        // turns paging off.
                        volumePagingActive = call.argument<Boolean>("active") == true
                        result.success(null)
                    }
                    "setReaderSystemUi" -> {
                        // Both flags default to false when absent and take effect at once through
                        // applyReaderSystemUi.
                        readerImmersive = call.argument<Boolean>("immersive") == true
                        readerShowStatusBar = call.argument<Boolean>("showStatusBar") == true
                        applyReaderSystemUi()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // These helpers register on the same messenger and are disposed in onDestroy.
        readerReportDisplayRotation = ReaderReportDisplayRotationChannel(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        publicRatingIdentityBridge = PublicRatingIdentityBridge(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        registerAppUpdateStatusReceiver()

        // The initial flag changes only the log output; the same path handles later intents from
        // onNewIntent.
        handleIntent(intent, initial = true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returns null for any key but the two volume keys, which then go to the default handling.
        val direction = pageTurnDirection(keyCode)
        if (!volumePagingActive || direction == null) {
            return super.onKeyDown(keyCode, event)
        }
        // Only the first press sends a page turn, so holding the key turns one page rather than
        // one per auto-repeat; repeats are still consumed.
        if (event.repeatCount == 0) {
            readerDeviceControlsChannel?.invokeMethod(
                "pageTurn",
                mapOf("direction" to direction),
            )
        }
        // Returning true consumes the event, so the system volume does not change while paging is
        // on.
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes the matching key-up too, so the down and up of a paging key are both kept from
        // the default handling.
        if (volumePagingActive && pageTurnDirection(keyCode) != null) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the bar state, because the system can restore the bars while the activity is
        // in the background.
        applyReaderSystemUi()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyReaderSystemUi()
    }

    override fun onDestroy() {
        // Unregisters only when registered; unregistering a receiver that was never registered
        // would throw.
        if (appUpdateStatusReceiverRegistered) {
            unregisterReceiver(appUpdateStatusReceiver)
            appUpdateStatusReceiverRegistered = false
        }
        appUpdateStatusEvents = null
        volumePagingActive = false
        // Removing the handler before dropping the reference stops Dart from calling into a
        // destroyed activity through this channel.
        readerDeviceControlsChannel?.setMethodCallHandler(null)
        readerDeviceControlsChannel = null
        readerReportDisplayRotation?.dispose()
        readerReportDisplayRotation = null
        publicRatingIdentityBridge?.dispose()
        publicRatingIdentityBridge = null
        feedbackConversationStorage?.dispose()
        feedbackConversationStorage = null
        super.onDestroy()
    }

    /**
     * Maps volume up to the previous page and volume down to the next; any other key returns null.
     */
    private fun pageTurnDirection(keyCode: Int): String? = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP -> "previous"
        KeyEvent.KEYCODE_VOLUME_DOWN -> "next"
        else -> null
    }

    /**
     * A window override in 0..1 is returned as it stands. A negative value means "follow the
     * system", so the system setting is read, treated as 0–255, defaulting to 128, and scaled: 128
     * gives about 0.502, and 0 is clamped up to 0.02.
     */
    private fun effectiveBrightness(): Double {
        val current = window.attributes.screenBrightness
        if (current >= 0f) return current.toDouble()
        val hardwareLevel = Settings.System.getInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
            128,
        )
        return (hardwareLevel / 255.0).coerceIn(0.02, 1.0)
    }

    private fun setApplicationBrightness(value: Float) {
        val attributes = window.attributes
        // Clamps the value, so 0 becomes 0.02 and 1.5 becomes 1.0, and the screen never goes fully
        // dark; assigning the attributes back to the window is what applies the change.
        attributes.screenBrightness = value.coerceIn(0.02f, 1f)
        window.attributes = attributes
    }

    private fun resetApplicationBrightness() {
        val attributes = window.attributes
        // Hands brightness back to the system; effectiveBrightness then falls through to the
        // system-setting path.
        attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = attributes
    }

    private fun applyReaderSystemUi() {
        // From API 30 the insets controller is used; swipe-to-show lets the user peek at the bars
        // briefly in immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without a controller nothing is applied now; the next resume or focus gain tries
            // again.
            val controller = window.insetsController ?: return
            controller.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (!readerImmersive) {
                controller.show(WindowInsets.Type.systemBars())
            } else {
                // Immersive mode always hides the navigation bar; the status bar follows
                // readerShowStatusBar.
                controller.hide(WindowInsets.Type.navigationBars())
                if (readerShowStatusBar) controller.show(WindowInsets.Type.statusBars())
                else controller.hide(WindowInsets.Type.statusBars())
            }
            return
        }

        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (!readerImmersive) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            @Suppress("DEPRECATION")
            val barsFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            // FULLSCREEN, which hides the status bar, is added only when the status bar is not
            // wanted; otherwise 0 leaves it showing.
            barsFlags or if (readerShowStatusBar) {
                0
            } else {
                @Suppress("DEPRECATION")
                View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
    }

    private fun registerAppUpdateStatusReceiver() {
        if (appUpdateStatusReceiverRegistered) return
        val filter = IntentFilter(DirectUpdateInstallStatusStore.STATUS_CHANGED_ACTION)
        // From API 33 a receiver registered at runtime must declare whether it is exported;
        // NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(appUpdateStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(appUpdateStatusReceiver, filter)
        }
        appUpdateStatusReceiverRegistered = true
    }

    private fun handleGetInstalledIdentity(result: MethodChannel.Result) {
        try {
            // Queries this app's own package; a null versionName is sent as an empty string, and
            // any exception becomes IDENTITY_FAILED.
            val info = packageManager.getPackageInfo(packageName, 0)
            result.success(
                mapOf(
                    "applicationId" to packageName,
                    "versionCode" to packageVersionCode(info),
                    "versionName" to (info.versionName ?: ""),
                ),
            )
        } catch (error: Exception) {
            result.error("IDENTITY_FAILED", error.message, null)
        }
    }

    private fun handleEnsureInstallPermission(result: MethodChannel.Result) {
        // Below API 26 the per-app unknown-sources permission does not exist, so true is returned
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
            result.success(true)
            return
        }
        try {
            // Opens this app's settings page and returns false at once without waiting for the
            // user, so Dart has to ask again after returning.
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            result.success(false)
        } catch (error: Exception) {
            result.error("INSTALL_PERMISSION_FAILED", error.message, null)
        }
    }

    private fun handleGetStorageMetrics(result: MethodChannel.Result) {
        // Measuring storage reads the disk, so it runs on a new thread; Flutter results must be
        // delivered on the UI thread, hence runOnUiThread.
        Thread {
            try {
                val metrics = AppStorageMetricsReader(applicationContext).read()
                runOnUiThread {
                    result.success(
                        mapOf(
                            "packageBytes" to metrics.packageBytes,
                            "userDataBytes" to metrics.userDataBytes,
                            "cacheBytes" to metrics.cacheBytes,
                            "appCacheBytes" to metrics.appCacheBytes,
                            "codeCacheBytes" to metrics.codeCacheBytes,
                            "externalCacheBytes" to metrics.externalCacheBytes,
                            "webViewDataBytes" to metrics.webViewDataBytes,
                        ),
                    )
                }
            } catch (error: Exception) {
                Log.e(
                    LOG_TAG,
                    "Application storage measurement failed",
                    error,
                )
                runOnUiThread {
                    result.error(
                        "STORAGE_METRICS_FAILED",
                        error.message ?: error.javaClass.simpleName,
                        null,
                    )
                }
            }
        }.start()
    }

    private fun handleVerifyAndRequestInstall(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        val applicationId = call.argument<String>("applicationId")
        val versionCode = call.argument<Number>("versionCode")?.toLong()
        val certificateSha256 = call.argument<String>("signingCertificateSha256")
        // All four arguments are checked on the calling thread before any work starts; a blank
        // path or certificate counts as missing.
        if (
            path.isNullOrBlank() ||
            applicationId.isNullOrBlank() ||
            versionCode == null ||
            certificateSha256.isNullOrBlank()
        ) {
            result.error("UPDATE_ARGUMENTS", "Invalid direct-update arguments", null)
            return
        }
        Thread {
            try {
                DirectUpdatePackageInstaller(this).verifyAndRequestInstall(
                    File(path),
                    applicationId,
                    versionCode,
                    certificateSha256,
                )
                // Success is reported only after verifyAndRequestInstall returns without throwing;
                // any exception becomes INSTALL_FAILED, with the exception class name in the
                // details.
                runOnUiThread { result.success(null) }
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Direct update installation failed", error)
                runOnUiThread {
                    result.error(
                        "INSTALL_FAILED",
                        error.message ?: error.javaClass.simpleName,
                        mapOf("exception" to error.javaClass.name),
                    )
                }
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun packageVersionCode(info: PackageInfo): Long {
        // From API 28 longVersionCode is used; older versions widen the int versionCode to Long,
        // so Dart always gets a Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see this one rather than the
        // launch intent.
        setIntent(intent)
        logIntent("onNewIntent", intent)
        handleIntent(intent, initial = false)
    }

    private fun handleGetInitialUri(result: MethodChannel.Result) {
        Log.d(LOG_TAG, "getInitialEpubUri called, pending=$pendingUri")
        // Read-and-clear: a second call returns null until another intent arrives, so only one
        // consumer gets each URI.
        val current = pendingUri
        pendingUri = null
        Log.d(LOG_TAG, "getInitialEpubUri returning=$current (pending cleared)")
        result.success(current)
    }

    private fun handleGetInitialSharedText(result: MethodChannel.Result) {
        Log.d(LOG_TAG, "getInitialSharedText called, pending=${pendingSharedText != null}")
        val current = pendingSharedText
        pendingSharedText = null
        Log.d(LOG_TAG, "getInitialSharedText returning=${current != null} (pending cleared)")
        result.success(current)
    }

    private fun handleIntent(intent: Intent?, initial: Boolean) {
        // Shared text takes precedence: a text send never reaches the URI path, even if it carries
        // a stream extra.
        val sharedText = extractSharedText(intent)
        if (!sharedText.isNullOrBlank()) {
            Log.d(
                LOG_TAG,
                "Shared text intent initial=$initial length=${sharedText.length}",
            )
            if (pendingSharedText != null) {
                Log.d(LOG_TAG, "pendingSharedText overwritten")
            }
            pendingSharedText = sharedText
            // The text is both kept pending and pushed, so Dart can get it from the push or from a
            // later getInitialSharedText call.
            channel?.invokeMethod("incomingSharedText", mapOf("text" to sharedText))
            return
        }

        // A send intent without usable text is dropped here, so files sent with a stream extra are
        // not opened.
        if (intent?.action == Intent.ACTION_SEND) {
            Log.d(LOG_TAG, "Ignoring SEND intent without shared text")
            return
        }

        val uri = extractUri(intent) ?: return
        Log.d(LOG_TAG, "Epub intent initial=$initial uri=$uri")
        if (pendingUri != null) {
            Log.d(LOG_TAG, "pendingEpubUri overwritten, previous=$pendingUri new=$uri")
        }
        // Takes the persistable grant before storing, so a URI from a document picker stays
        // readable after this session; a missing intent counts as no flags.
        tryPersistPermission(uri, intent?.flags ?: 0)
        pendingUri = uri.toString()
        Log.d(LOG_TAG, "pendingEpubUri stored=$pendingUri")
        channel?.invokeMethod("incomingEpubUri", mapOf("uri" to pendingUri))
    }

    /**
     * Tries the intent data, then EXTRA_STREAM, then the first clip item; later clip items are
     * ignored.
     */
    private fun extractUri(intent: Intent?): Uri? {
        if (intent == null) return null
        intent.data?.let { return it }

        val streamed = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (streamed != null) {
            return streamed
        }

        val clip = intent.clipData
        if (clip != null && clip.itemCount > 0) {
            val item = clip.getItemAt(0)
            if (item != null && item.uri != null) {
                return item.uri
            }
        }
        return null
    }

    private fun extractSharedText(intent: Intent?): String? {
        // Only send intents with a MIME type starting with "text/" qualify; a null type becomes ""
        // and is rejected.
        if (intent == null || intent.action != Intent.ACTION_SEND) {
            return null
        }
        if (!(intent.type ?: "").startsWith("text/")) {
            return null
        }
        // Blank EXTRA_TEXT falls through to the clip, where the first item is coerced to text.
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
            if (text.isNotBlank()) return text
        }

        val clip = intent.clipData
        if (clip != null && clip.itemCount > 0) {
            val item = clip.getItemAt(0)
            val text = item?.coerceToText(this)?.toString()
            if (!text.isNullOrBlank()) return text
        }
        return null
    }

    private fun logIntent(tag: String, intent: Intent?) {
        if (intent == null) {
            Log.d(LOG_TAG, "$tag: intent=null")
            return
        }
        Log.d(
            LOG_TAG,
            "$tag: action=${intent.action} data=${intent.data} type=${intent.type} " +
                "flags=${intent.flags}",
        )
        val clip = intent.clipData
        if (clip == null) {
            return
        }
        Log.d(LOG_TAG, "$tag: clipData items=${clip.itemCount}")
        for (i in 0 until clip.itemCount) {
            val item = clip.getItemAt(i)
            // Each clip item is logged as its URI or, when it has none, as its text.
            val content = item.uri ?: item.text
            Log.d(LOG_TAG, "$tag: clip[$i]=$content")
        }
    }

    private fun tryPersistPermission(uri: Uri, flags: Int) {
        // The grant can be persisted only if the sender offered a persistable grant; otherwise the
        // call is skipped.
        if ((flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) {
            return
        }
        try {
            // Only read access is persisted; a SecurityException is logged and swallowed, so the
            // URI is still stored and used with the grant it came with.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
            Log.d(LOG_TAG, "Persisted read permission for $uri")
        } catch (e: SecurityException) {
            Log.w(LOG_TAG, "Failed to persist permission for $uri: ${e.message}")
        }
    }

    private fun handleGetContentInfo(call: MethodCall, result: MethodChannel.Result) {
        val uriString = call.argument<String>("uri")
        if (uriString.isNullOrEmpty()) {
            result.error("ARG_ERROR", "uri is required", null)
            return
        }
        val uri = Uri.parse(uriString)
        var displayName: String? = null
        // Queried on the calling thread; displayName stays null when the cursor is null, the
        // column is missing or there are no rows, and a map is returned even then.
        val cursor = contentResolver.query(uri, null, null, null, null)
        cursor?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) {
                displayName = c.getString(idx)
            }
        }
        result.success(mapOf("displayName" to displayName))
    }

    private fun handleCopyContentUri(call: MethodCall, result: MethodChannel.Result) {
        val uriString = call.argument<String>("uri")
        val destPath = call.argument<String>("destPath")
        if (uriString.isNullOrEmpty() || destPath.isNullOrEmpty()) {
            result.error("ARG_ERROR", "uri and destPath are required", null)
            return
        }
        val uri = Uri.parse(uriString)
        var input: InputStream? = null
        var output: FileOutputStream? = null
        try {
            input = contentResolver.openInputStream(uri)
            if (input == null) {
                result.error("STREAM_NULL", "Unable to open stream for $uri", null)
                return
            }
            val destFile = File(destPath)
            // Creates missing parent folders; FileOutputStream then replaces any existing file at
            // destPath.
            destFile.parentFile?.mkdirs()
            output = FileOutputStream(destFile)
            // Copies on the calling thread, so a large file delays the reply until the copy ends.
            input.copyTo(output)
            Log.d(LOG_TAG, "Copied $uri to ${destFile.absolutePath}")
            result.success(mapOf("path" to destFile.absolutePath))
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to copy content uri", e)
            result.error("COPY_FAILED", e.message, null)
        } finally {
            try {
                input?.close()
            } catch (_: Exception) {
            }
            try {
                output?.flush()
                output?.close()
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        /**
         * These channel names must match the names the Dart side uses.
         */
        private const val LOG_TAG = "SemiurgOpenWith"
        private const val APP_UPDATE_CHANNEL = "jalralia/app_update"
        private const val APP_UPDATE_STATUS_CHANNEL = "jalralia/app_update_install_status"
        private const val STORAGE_CHANNEL = "jalralia/storage"
        private const val READER_DEVICE_CONTROLS_CHANNEL = "jalralia/reader_device_controls"
    }
}
