/*
 * Jobs 6, 7 and 9 to 12 (storage metrics, device diagnostics, reader brightness, volume-key
 * paging, reader system bars, display rotation stream) and the rules they rest on.
 */
package ru.jalralia.app

import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowInsets
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalralia.app.example.Host

/**
 * Each test gets a fresh MainActivity through Host, since JUnit makes a new instance per test
 * method. It drives the storage, feedback-platform and reader-control channels as Dart does, then
 * checks the answers, the window's requested insets, the calls the app sent back in invoked, or
 * the rotation events.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val host = Host()
    private val controls = "jalralia/reader_device_controls"

    /**
     * Fails with ClassCastException if the channel answers anything but a map.
     */
    private fun metrics() = host.call("jalralia/storage", "getStorageMetrics").value as Map<*, *>

    @Test
    fun storageMetricsKeepCachesOutOfUserDataAndCountWebView() {
        val before = metrics()
        File(host.activity.filesDir, "book.epub").writeBytes(ByteArray(100))
        File(host.activity.cacheDir, "page.png").writeBytes(ByteArray(50))
        File(host.activity.dataDir, "app_webview/cookies").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(30))
        val after = metrics()
        // The test compares differences, so files already present don't matter. userDataBytes
        // grows by 100 + 30 = 130 (files plus webview, not cache). cacheBytes and appCacheBytes
        // grow by the cache's 50, and webViewDataBytes by 30.
        val added = listOf("userDataBytes", "cacheBytes", "appCacheBytes", "webViewDataBytes")
            .map { (after[it] as Long) - (before[it] as Long) }
        assertEquals(listOf(130L, 50L, 50L, 30L), added)
    }

    @Test
    fun deviceDiagnosticsNameTheDevice() {
        val diagnostics = host.call("semiurg/feedback_platform", "deviceDiagnostics").value as Map<*, *>
        // This holds only while Robolectric runs the test at API level 35.
        assertEquals(35, diagnostics["androidApiLevel"])
    }

    @Test
    fun brightnessIsClampedCheckedAndReset() {
        // A value of 0 is raised to 0.02 and 1.5 is capped at 1.0. A call without value is
        // rejected with BRIGHTNESS_ARGUMENT.
        host.call(controls, "setApplicationBrightness", mapOf("value" to 0))
        assertEquals(0.02, host.call(controls, "getEffectiveBrightness").value as Double, 1e-6)
        host.call(controls, "setApplicationBrightness", mapOf("value" to 1.5))
        assertEquals(1.0, host.call(controls, "getEffectiveBrightness").value)
        assertEquals("BRIGHTNESS_ARGUMENT", host.call(controls, "setApplicationBrightness", emptyMap<String, Any>()).code)

        // After the reset, brightness follows the system setting on the 0–255 scale: 51 / 255 =
        // 0.2.
        Settings.System.putInt(host.activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        host.call(controls, "resetApplicationBrightness")
        assertEquals(0.2, host.call(controls, "getEffectiveBrightness").value as Double, 1e-6)
    }

    @Test
    fun volumeKeysTurnPagesOnlyWhilePaging() {
        // While paging is off, the key is not consumed and so reaches the system.
        assertEquals(false, host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        host.call(controls, "setVolumePagingActive", mapOf("active" to true))
        assertEquals(true, host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // A repeated down event is consumed but sends no second pageTurn, so invoked holds only
        // the first press and the volume-up press.
        assertEquals(true, host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, repeat = 1))
        assertEquals(true, host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(
            listOf("$controls pageTurn {\"direction\":\"next\"}", "$controls pageTurn {\"direction\":\"previous\"}"),
            host.invoked,
        )
    }

    @Test
    fun readerSystemBarsFollowImmersiveAndStatusBar() {
        // Returns whether the status bars and the navigation bars are requested visible, in that
        // order.
        fun bars(immersive: Boolean, showStatusBar: Boolean): List<Boolean> {
            host.call(controls, "setReaderSystemUi", mapOf("immersive" to immersive, "showStatusBar" to showStatusBar))
            val visible = host.activity.window.insetsController!!.requestedVisibleTypes
            return listOf(WindowInsets.Type.statusBars(), WindowInsets.Type.navigationBars()).map { visible and it != 0 }
        }
        assertEquals(listOf(false, false), bars(immersive = true, showStatusBar = false))
        assertEquals(listOf(true, false), bars(immersive = true, showStatusBar = true))
        assertEquals(listOf(true, true), bars(immersive = false, showStatusBar = false))
    }

    @Test
    fun rotationStreamSendsOnlyChangedSamples() {
        // Listening sends the current rotation 0 at once. The repeated rotate(1) adds nothing, so
        // three events arrive. Index 1 of each event holds the rotation.
        host.listen("jalralia/reader_report_display_rotation")
        host.rotate(1)
        host.rotate(1)
        host.rotate(2)
        assertEquals(listOf(0, 1, 2), host.events.getValue("jalralia/reader_report_display_rotation").map { (it as List<*>)[1] })
    }
}
