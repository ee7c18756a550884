// Stand-in for the device's shared storage as the document picker hands it out: a provider at the
// external-storage documents authority over a folder of files, answering with each file's name,
// type and size and opening it for reading. install() registers it over the given folder.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import org.robolectric.Robolectric

class DeviceStorage : ContentProvider() {
  override fun onCreate() = true

  private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!.substringAfter(':'))

  override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file(uri).name) ?: "application/octet-stream"

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
    val file = file(uri)
    val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    return MatrixCursor(columns).apply {
      if (file.isFile) addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
    }
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = file(uri)
    if (!file.isFile) throw FileNotFoundException(uri.toString())
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "com.android.externalstorage.documents"
    private lateinit var folder: File

    fun install(root: File) {
      folder = root
      Robolectric.setupContentProvider(DeviceStorage::class.java, AUTHORITY)
    }

    /** The content URI the picker gives for a file in the folder. */
    fun uri(name: String): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath("primary:$name").build()
  }
}
