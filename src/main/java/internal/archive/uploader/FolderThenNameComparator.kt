package internal.archive.uploader

/**
 * Applies [primary] and, on a tie, compares the entries' names with [secondary].
 */
internal class FolderThenNameComparator(
    internal val primary: Comparator<ArchiveEntry>,
    internal val secondary: Comparator<String>
) : Comparator<ArchiveEntry> {
    override fun compare(a: ArchiveEntry, b: ArchiveEntry): Int {
        val byPrimary = primary.compare(a, b)
        // Names decide only when primary reports a tie; secondary sees names, not entries.
        return if (byPrimary != 0) byPrimary else secondary.compare(a.name, b.name)
    }
}
