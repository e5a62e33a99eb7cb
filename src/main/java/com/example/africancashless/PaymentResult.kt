package com.example.africancashless

/**
 * The outcome of a card tap shown on the result screen. Amounts and balances are in thebe.
 */
data class PaymentResult(
    val approved: Boolean,
    val title: String,
    val amountThebe: Int = 0,
    val previousBalance: Int = 0,
    val newBalance: Int = 0,
    val transactionId: String = "",
    val message: String = ""
)
