/*
 * Stand-in for another app that shares a file: serves the files of one folder as
 * content://stubs.sender/<name>, answering query with the display name and size and openFile with
 * the file. The start example and the tests register it with Robolectric.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

class SendingAppProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            if (file.isFile) addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    private fun file(uri: Uri) = File(folder, uri.lastPathSegment.orEmpty())

    companion object {
        const val AUTHORITY = "stubs.sender"

        /**
         * The folder whose files are shared.
         */
        var folder = File(System.getProperty("java.io.tmpdir"), "sending-app")

        /**
         * Copies a file into the folder and returns its content:// URI.
         */
        fun share(source: File): Uri {
            folder.mkdirs()
            source.copyTo(File(folder, source.name), overwrite = true)
            return Uri.parse("content://$AUTHORITY/${Uri.encode(source.name)}")
        }
    }
}
