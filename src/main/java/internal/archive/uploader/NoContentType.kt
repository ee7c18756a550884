package internal.archive.uploader

// Default content type for list items: none.
private object NoContentType : Function1<Any?, Any?> {
    /**
     * Ignores the item and returns null for every one.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
