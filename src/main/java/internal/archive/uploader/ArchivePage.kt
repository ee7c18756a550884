/*
 * Holds one page of archive entries and a nullable next value.
 */
package internal.archive.uploader

internal data class ArchivePage(
    val entries: List<ArchiveEntry>,
    val next: String?,
)
