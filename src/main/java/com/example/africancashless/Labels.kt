/*
 * Holds fixed-text composable lambdas that screens pass into Material 3 slots instead of writing a
 * new lambda at each call site. Each value draws one Text with a constant English string and reads
 * no state, so each read of a property returns the same instance. Values typed with a RowScope
 * receiver match the content slot of Button and its variants. The receiver-less ones match slots
 * such as a text field label or a Tab's text. The values do not depend on call order; the only
 * rule is that a lambda's type must match the slot it is passed to.
 */
package com.example.africancashless

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, capture-free composable content lambdas used by [MainActivity]
 * for labels and button texts.
 */
internal object Labels {

    // region Content Lambdas

    internal val pairingCodeLabel: @Composable () -> Unit = {
        Text(text = "Pairing Code")
    }

    /**
     * The RowScope receiver is never used in the body; it is there only so the value type-checks
     * as a button's content argument.
     */
    internal val pairDeviceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "PAIR DEVICE")
    }

    internal val resetDeviceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "RESET DEVICE")
    }

    /**
     * This label has no receiver, matching the label slot of a text field rather than a button.
     */
    internal val operatorPinLabel: @Composable () -> Unit = {
        Text(text = "Operator PIN")
    }

    internal val startShiftLabel: @Composable RowScope.() -> Unit = {
        Text(text = "START SHIFT")
    }

    internal val confirmEndShiftLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CONFIRM END SHIFT")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL")
    }

    internal val backToSaleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "BACK TO SALE")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CLOSE")
    }

    /**
     * Tab labels use the receiver-less type because a tab's text slot provides no scope.
     */
    internal val menuTabLabel: @Composable () -> Unit = {
        Text(text = "MENU")
    }

    internal val manualTabLabel: @Composable () -> Unit = {
        Text(text = "MANUAL")
    }

    internal val backToMainMenuLabel: @Composable RowScope.() -> Unit = {
        Text(text = "BACK TO MAIN MENU")
    }

    internal val clearSaleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CLEAR SALE")
    }

    /**
     * The text is shown exactly as written, including the parenthesised P; nothing here formats or
     * localizes it.
     */
    internal val amountToDeductLabel: @Composable () -> Unit = {
        Text(text = "Amount to deduct (P)")
    }

    internal val chargeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CHARGE")
    }

    internal val deviceEventTotalsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "DEVICE EVENT TOTALS")
    }

    internal val unpairDeviceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "UNPAIR DEVICE")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "BACK")
    }

    internal val confirmVoidLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CONFIRM VOID")
    }

    internal val topUpTabLabel: @Composable () -> Unit = {
        Text(text = "TOP UP")
    }

    internal val saleTabLabel: @Composable () -> Unit = {
        Text(text = "SALE")
    }

    internal val cashOutTabLabel: @Composable () -> Unit = {
        Text(text = "CASH OUT")
    }

    internal val voidTabLabel: @Composable () -> Unit = {
        Text(text = "VOID")
    }

    internal val cashOutPinLabel: @Composable () -> Unit = {
        Text(text = "Cash Out PIN")
    }

    internal val unlockCashOutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "UNLOCK CASH OUT")
    }

    internal val adminPinLabel: @Composable () -> Unit = {
        Text(text = "Admin PIN")
    }

    internal val unlockVoidLabel: @Composable RowScope.() -> Unit = {
        Text(text = "UNLOCK VOID")
    }

    internal val cashierPinLabel: @Composable () -> Unit = {
        Text(text = "Cashier PIN")
    }

    internal val unlockTopUpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "UNLOCK TOP UP")
    }

    internal val cashLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CASH")
    }

    internal val cardLabel: @Composable RowScope.() -> Unit = {
        Text(text = "CARD")
    }

    internal val transactionsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "TRANSACTIONS")
    }

    /**
     * Strings are hard-coded rather than read from resources, so renaming a button means editing
     * the literal here, and every screen using the value picks up the change.
     */
    internal val endShiftCashUpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "END SHIFT / CASH UP")
    }

    // endregion Content Lambdas
}
