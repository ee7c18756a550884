/*
 * One listed archive item; size, type and updated default to empty or zero.
 */
package internal.archive.uploader

internal data class ArchiveEntry(
    val path: String,
    val name: String,
    val isFolder: Boolean,
    val size: Long = 0,
    val type: String = "",
    val updated: String = "",
)
