package internal.archive.uploader

// Default content type for list items: none.
private object NoContentType : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for every one.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
