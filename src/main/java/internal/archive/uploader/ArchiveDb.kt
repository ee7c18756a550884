/*
 * Room schema version 1 storing `Upload` rows through the `Queue` DAO.
 */
package internal.archive.uploader

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Upload::class], version = 1)
abstract class ArchiveDb : RoomDatabase() {
  abstract fun queue(): Queue
}
