package internal.archive.uploader

/**
 * Exception with no message or cause, adding nothing beyond its type.
 */
class WaitForNetwork : Exception()
