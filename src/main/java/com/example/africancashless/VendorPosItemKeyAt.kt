package com.example.africancashless

// Resolves the list key for the item at a given position.
class VendorPosItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? {
        return this.key(items.get(index))
    }
}
