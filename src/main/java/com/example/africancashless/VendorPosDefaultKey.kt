/*
 * A key function that returns null for every item it receives.
 */
package com.example.africancashless

object VendorPosDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
