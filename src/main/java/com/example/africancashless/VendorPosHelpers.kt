/*
 * Private helpers for a vendor point-of-sale Compose screen, each reading or writing a
 * MutableState that the caller owns, so assigning a new value triggers recomposition. Menu
 * navigation keeps the current level's buttons as a string in one state, which a folder product
 * replaces with its own buttons string. Other products go to a basket list state, and tab
 * selection is an Int index.
 */
package com.example.africancashless

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
private fun VendorTabs(state: MutableState<Int>) {
    // Index 0 selects the menu tab and 1 the manual tab; any other value leaves neither selected.
    val selectedFirst = state.value == 0
    Tab(
        selected = selectedFirst,
        onClick = { state.value = 0 },
        text = { menuTabTitle() }
    )

    val selectedSecond = state.value == 1
    Tab(
        selected = selectedSecond,
        onClick = { state.value = 1 },
        text = { manualTabTitle() }
    )
}

// Returns the menu to its top level.
private fun clearMenu(currentMenuJson: MutableState<String>) {
    currentMenuJson.value = ""
}

// A folder opens its sub-menu; any other product goes into the basket.
private fun onProductClick(
    product: Product,
    currentMenuJson: MutableState<String>,
    basket: MutableState<List<BasketItem>>
) {
    if (product.type == "FOLDER") {
        currentMenuJson.value = product.buttons
    } else {
        addProduct(basket, product)
    }
}

@Composable
private fun RowScope.ProductButtonLabel(product: Product) {
    val label = if (product.type == "FOLDER") {
        product.name
    } else {
        // Price is held in whole thebe, so dividing by 100.0 gives pula, e.g. 1250 shows as "P
        // 12.50"; the format uses the default locale.
        product.name + "\n" + String.format("P %.2f", product.priceThebe / 100.0)
    }
    Text(text = label, fontSize = 12.sp)
}

private fun LazyListScope.basketItems(basket: MutableState<List<BasketItem>>) {
    // No key is given, so rows are identified by position in the list.
    items(basket.value) { item ->
        Text(text = "${item.product.name} x${item.quantity}")
    }
}

private fun clearBasket(basket: MutableState<List<BasketItem>>) {
    // The list is replaced rather than mutated, so the state registers the change.
    basket.value = emptyList()
}

private fun updateText(state: MutableState<String>, value: String) {
    state.value = value
}

// Switches on the given flag, e.g. to show a dialog or screen.
private fun raiseFlag(state: MutableState<Boolean>) {
    state.value = true
}

@Composable
private fun menuTabTitle() {
    Labels.menuTabLabel()
}

@Composable
private fun manualTabTitle() {
    Labels.manualTabLabel()
}
