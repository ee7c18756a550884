/*
 * Records committed progress in the queue, then notifies with an updated row copy.
 */
package internal.archive.uploader

/** Applies one progress update. */
internal suspend fun progressAndNotify(
    app: ArchiveApp,
    id: Int,
    rev: Long,
    notify: suspend (Upload) -> Unit,
    row: Upload,
    committed: Long,
) {
    // A zero result stops the update with Obsolete before notify runs.
    if (app.queue.progress(id, rev, committed) == 0) throw Obsolete()
    notify(row.copy(committed = committed, detail = "Uploading"))
}
