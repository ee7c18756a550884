package internal.archive.uploader

/**
 * Orders folders before plain entries.
 */
internal class FolderDescendingComparator : Comparator<ArchiveEntry> {
    /**
     * Arguments are swapped, so larger folder values sort first.
     */
    override fun compare(a: ArchiveEntry, b: ArchiveEntry): Int = compareValues(b.isFolder, a.isFolder)
}
