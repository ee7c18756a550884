package internal.archive.uploader

import androidx.compose.runtime.Composer

/**
 * Recomposition callback that re-runs [archiveBrowserRow] with the captured arguments.
 */
class ArchiveBrowserComposableLambda(
    val app: ArchiveApp,
    val folder: String,
    val name: String,
    val index: Int,
    val onOpen: (String) -> Unit,
    val onDelete: () -> Unit,
    val flags: Int
) : (Composer, Int) -> Unit {
    /**
     * changed comes from each recomposition call, while flags stays fixed from construction; both
     * pass through to archiveBrowserRow unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        archiveBrowserRow(
            app = app,
            folder = folder,
            name = name,
            index = index,
            onOpen = onOpen,
            onDelete = onDelete,
            flags = flags,
            composer = composer,
            changed = changed
        )
    }
}
