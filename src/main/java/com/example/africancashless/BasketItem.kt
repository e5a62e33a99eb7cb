package com.example.africancashless

/**
 * One basket line, pairing a product with its quantity.
 */
data class BasketItem(val product: Product, val quantity: Int)
