package internal.archive.uploader

/**
 * Orders folders before plain entries.
 */
class FolderDescendingComparator : Comparator<ArchiveEntry> {
    /**
     * Arguments are swapped, so larger folder values sort first.
     */
    override fun compare(a: ArchiveEntry, b: ArchiveEntry): Int = compareValues(b.folder, a.folder)
}
