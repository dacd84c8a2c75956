/*
 * Streams the activity's display id and rotation to Dart as [displayId, rotation], or null when no
 * valid display is available. A Dart subscription registers a display listener on the main looper.
 * Each display event takes a fresh sample, which is sent only when it differs from the previous
 * one.
 */
package ru.jalralia.app

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Publishes Android's current Display id and Surface.ROTATION_* value.
 */
class ReaderReportDisplayRotationChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler, DisplayManager.DisplayListener {
    private val channel = EventChannel(messenger, CHANNEL)
    private val displayManager = activity.getSystemService(DisplayManager::class.java)
    private var sink: EventChannel.EventSink? = null
    // Last published sample; identical consecutive samples are not sent again.
    private var lastSample: Pair<Int, Int>? = null

    init {
        channel.setStreamHandler(this)
    }

    /**
     * Clears any earlier subscription first so the listener is never registered twice. Resetting
     * lastSample ensures the new subscriber gets an initial value.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        onCancel(null)
        sink = events
        displayManager?.registerDisplayListener(
            this,
            Handler(Looper.getMainLooper()),
        )
        publishRotation()
    }

    /**
     * Unregisters only when a sink is set, because the listener is registered only together with a
     * sink.
     */
    override fun onCancel(arguments: Any?) {
        if (sink != null) {
            displayManager?.unregisterDisplayListener(this)
        }
        sink = null
        lastSample = null
    }

    fun dispose() {
        onCancel(null)
        channel.setStreamHandler(null)
    }

    override fun onDisplayAdded(displayId: Int) {
        publishRotation()
    }

    override fun onDisplayRemoved(displayId: Int) {
        publishRotation()
    }

    override fun onDisplayChanged(displayId: Int) {
        publishRotation()
    }

    private fun publishRotation() {
        // Every event rereads the activity's own display, whatever displayId the callback
        // reported.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay
        }
        val sample = display
            .takeIf { it?.isValid == true }
            ?.let { it.displayId to it.rotation }
        if (sample == lastSample) {
            return
        }
        lastSample = sample
        sink?.success(sample?.let { listOf(it.first, it.second) })
    }

    private companion object {
        const val CHANNEL = "jalralia/reader_report_display_rotation"
    }
}
