package internal.archive.uploader

/** Where an [Upload] stands; READY rows are the ones a transfer may run. */
enum class Stage { READY, PAUSED, FAILED, COMPLETE, CANCELED }
