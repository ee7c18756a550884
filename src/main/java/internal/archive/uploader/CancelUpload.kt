/*
 * Cancels an upload at once by dispatching the canceled stage, with no confirmation.
 */
package internal.archive.uploader

suspend fun cancelUpload(app: ArchiveApp, upload: Upload) {
    Dispatch.change(app, upload, Stage.CANCELED)
}
