package internal.archive.uploader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Cancellation only marks the row for confirmation; other stages are dispatched right away.
fun stageChangeHandler(
    upload: Upload,
    scope: CoroutineScope,
    cancelRow: MutableState<Upload?>,
    app: ArchiveApp,
): (Stage) -> Unit = { stage ->
    if (stage == Stage.CANCELED) cancelRow.value = upload
    else scope.launch { Dispatch.change(app, upload, stage) }
}
