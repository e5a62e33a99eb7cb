package com.example.africancashless

// Resolves the content type for the item at a given position.
class VendorPosItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? {
        return this.contentType(items.get(index))
    }
}
