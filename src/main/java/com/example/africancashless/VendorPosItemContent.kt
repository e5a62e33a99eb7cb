/*
 * Draws one basket line from the list it wraps, called with an index into that same list.
 */
package com.example.africancashless

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders one basket line of the vendor's point of sale list.
class VendorPosItemContent(private val items: List<BasketItem>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = this.items.get(index)

        // Thebe are multiplied as integers and then divided by 100.0, so a price of 250 with
        // quantity 3 gives 750, shown as "P 7.50".
        Text(
            text = "${item.quantity} × ${item.product.name}  " +
                "P %.2f".format(item.product.priceThebe * item.quantity / 100.0),
            modifier = Modifier.padding(5.dp)
        )
    }
}
