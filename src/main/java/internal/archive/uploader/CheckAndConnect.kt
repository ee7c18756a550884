package internal.archive.uploader

import android.net.Network

/** Checks the run before network setup. */
internal suspend fun checkAndConnect(app: ArchiveApp, network: Network, id: Int, upload: Upload, rev: Long) {
    // The run is checked before any connection is set up, so a failed check opens none.
    checkCurrent(app, id, upload, rev)
    connection(app, network)
}
