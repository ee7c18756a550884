package internal.archive.uploader

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Function object usable as list content; every call forwards all the captured states and the list
 * scope to buildArchiveList unchanged.
 */
class MainActivityLazyListLambda(
    val tab: MutableIntState,
    val app: ArchiveApp,
    val scope: CoroutineScope,
    val archiveName: String,
    val items: MutableState<*>,
    val uploads: State<*>,
    val history: State<*>,
    val error: MutableState<*>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        buildArchiveList(tab, app, scope, archiveName, items, uploads, history, error, listScope)
    }
}
