/*
 * Jobs 1 to 3 (open a book, receive shared text, inspect and import content) and the intent rules
 * they rest on, through MainActivity and the "epub_intent" channel as the Dart side calls it.
 */
package ru.jalralia.app

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalralia.app.example.Host
import stubs.SendingAppProvider

@RunWith(RobolectricTestRunner::class)
class EpubIntentTest {
    private val book = Uri.parse("content://stubs.sender/book.epub")

    @Test
    fun viewIntentOpensBookAtLaunchOnceAndLater() {
        val host = Host(Intent(Intent.ACTION_VIEW, book))
        // The launch URI comes back once: the second call gets null, so the Dart side cannot open
        // the same book twice on a later query.
        assertEquals(book.toString(), host.call("epub_intent", "getInitialEpubUri").value)
        assertEquals(null, host.call("epub_intent", "getInitialEpubUri").value)

        // An intent that arrives after launch is not kept for getInitialEpubUri; it is pushed to
        // Dart at once through invokeMethod.
        host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/next.epub")))
        assertEquals(listOf("epub_intent incomingEpubUri {\"uri\":\"file:\\/\\/\\/sdcard\\/next.epub\"}"), host.invoked)
    }

    @Test
    fun sharedTextArrivesAtLaunchOnceAndLater() {
        val host = Host(Host.intent(listOf("send", "text/plain", "text=a quote")))
        // Shared text follows the same once-only rule as the launch URI.
        assertEquals("a quote", host.call("epub_intent", "getInitialSharedText").value)
        assertEquals(null, host.call("epub_intent", "getInitialSharedText").value)

        host.newIntent(Host.intent(listOf("send", "text/plain", "text=another")))
        assertEquals(listOf("epub_intent incomingSharedText {\"text\":\"another\"}"), host.invoked)
    }

    @Test
    fun contentIsInspectedAndCopied() {
        val host = Host()
        val source = File(host.activity.cacheDir, "Some Book.epub").apply { writeText("epub bytes") }
        val uri = SendingAppProvider.share(source).toString()
        // The test does not create books/, so copyContentUri has to make the parent folder itself
        // for the read below to succeed.
        val destination = File(host.activity.filesDir, "books/copy.epub")

        // The display name comes from the provider's query row; the size it also returns is not in
        // the answer.
        assertEquals(mapOf("displayName" to "Some Book.epub"), host.call("epub_intent", "getContentInfo", mapOf("uri" to uri)).value)
        val copied = host.call("epub_intent", "copyContentUri", mapOf("uri" to uri, "destPath" to destination.path))
        assertEquals(mapOf("path" to destination.absolutePath), copied.value)
        assertEquals("epub bytes", destination.readText())
    }

    @Test
    fun copyErrors() {
        val host = Host()
        // Without destPath the call fails with ARG_ERROR.
        assertEquals("ARG_ERROR", host.call("epub_intent", "copyContentUri", mapOf("uri" to book.toString())).code)
        val missing = mapOf("uri" to "content://stubs.sender/missing.epub", "destPath" to File(host.activity.filesDir, "x").path)
        // The provider's query has no row for this file and openFile cannot open it, so the copy
        // fails with COPY_FAILED.
        assertEquals("COPY_FAILED", host.call("epub_intent", "copyContentUri", missing).code)
    }

    @Test
    fun uriIsTakenFromDataThenStreamThenFirstClipItem() {
        val clip = ClipData.newRawUri("", Uri.parse("content://clip/1.epub")).apply { addItem(ClipData.Item(Uri.parse("content://clip/2.epub"))) }
        val stream = Uri.parse("content://stream/book.epub")
        val host = Host()
        // Data, EXTRA_STREAM and clip are all set, so the data URI is used.
        host.newIntent(Intent(Intent.ACTION_VIEW, book).putExtra(Intent.EXTRA_STREAM, stream).also { it.clipData = clip })
        // Without data, EXTRA_STREAM is used ahead of the clip.
        host.newIntent(Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_STREAM, stream).also { it.clipData = clip })
        host.newIntent(Intent(Intent.ACTION_VIEW).also { it.clipData = clip })
        assertEquals(
            listOf(book, stream, Uri.parse("content://clip/1.epub")).map { "epub_intent incomingEpubUri ${Host.json(mapOf("uri" to it.toString()))}" },
            host.invoked,
        )
    }

    @Test
    fun textWinsOverStreamAndSendWithoutTextIsIgnored() {
        val host = Host()
        // A send that carries both text and a stream is reported as text only.
        host.newIntent(Host.intent(listOf("send", "text/plain", "text=quote")).putExtra(Intent.EXTRA_STREAM, book))
        // A send with only an EPUB stream and no text produces no event.
        host.newIntent(Host.intent(listOf("send", "application/epub+zip", "stream=$book")))
        // Text that is only spaces counts as no text and is dropped.
        host.newIntent(Host.intent(listOf("send", "text/plain", "text=  ")))
        assertEquals(listOf("epub_intent incomingSharedText {\"text\":\"quote\"}"), host.invoked)
        // None of these later intents becomes the launch URI.
        assertEquals(null, host.call("epub_intent", "getInitialEpubUri").value)
    }
}
