package com.example.africancashless

/**
 * One basket line, pairing a product with its quantity.
 */
data class BasketItem(val product: Product, val quantity: Int)

/**
 * One menu button: a product with its price, or a folder whose sub-menu buttons are held as a
 * JSON array in [buttons].
 */
data class Product(
    val name: String,
    val priceThebe: Int,
    val type: String,
    val buttons: String,
    val itemId: Int
)
