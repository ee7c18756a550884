package internal.archive.uploader

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Content of the archive browser's lazy list; hands the captured state to [archiveBrowserList].
 */
class ArchiveBrowserListLambda(
    val folder: String,
    val onNavigate: (String) -> Unit,
    val onRefresh: () -> Unit,
    val onUpload: () -> Unit,
    val expanded: MutableState<Boolean>,
    val selectedEntry: MutableState<String?>,
    val app: ArchiveApp,
    val pendingDelete: MutableState<String?>,
    val renameTarget: MutableState<String?>,
    val sortMode: MutableIntState,
    val query: MutableState<String>,
    val menuOpen: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * The state holders are passed themselves, not their values, so archiveBrowserList reads and
     * writes the current values each time it runs. Only scope differs between calls; everything
     * else is fixed when this object is built.
     */
    override fun invoke(scope: LazyListScope) {
        archiveBrowserList(
            folder = folder,
            onNavigate = onNavigate,
            onRefresh = onRefresh,
            onUpload = onUpload,
            expanded = expanded,
            selectedEntry = selectedEntry,
            app = app,
            pendingDelete = pendingDelete,
            renameTarget = renameTarget,
            sortMode = sortMode,
            query = query,
            menuOpen = menuOpen,
            scope = scope
        )
    }
}
