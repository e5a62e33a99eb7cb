package com.example.africancashless

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, capture-free composable content lambdas used by [MainActivity]
 * for labels and button texts.
 */
internal object `ComposableSingletons$MainActivityKt` {

    // region Content Lambdas

    internal val `lambda$57871855`: @Composable () -> Unit = {
        Text(text = "Pairing Code")
    }

    /**
     * The RowScope receiver matches the content slot of a Material3 Button, so this and the other
     * RowScope lambdas can be passed straight to Button without wrapping. A plain () -> Unit
     * lambda does not fit that slot.
     */
    internal val `lambda$-1591112123`: @Composable RowScope.() -> Unit = {
        Text(text = "PAIR DEVICE")
    }

    internal val `lambda$1540272964`: @Composable RowScope.() -> Unit = {
        Text(text = "RESET DEVICE")
    }

    /**
     * Lambdas without a receiver fit plain composable slots such as a text field label or a tab
     * title. They cannot be passed where a RowScope receiver is expected.
     */
    internal val `lambda$893249291`: @Composable () -> Unit = {
        Text(text = "Operator PIN")
    }

    internal val `lambda$-943077387`: @Composable RowScope.() -> Unit = {
        Text(text = "START SHIFT")
    }

    internal val `lambda$734373406`: @Composable RowScope.() -> Unit = {
        Text(text = "CONFIRM END SHIFT")
    }

    internal val `lambda$-355751076`: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL")
    }

    internal val `lambda$1521517819`: @Composable RowScope.() -> Unit = {
        Text(text = "BACK TO SALE")
    }

    internal val `lambda$193943900`: @Composable RowScope.() -> Unit = {
        Text(text = "CLOSE")
    }

    /**
     * This is a separate instance from the other CLOSE lambdas. Changing one label's text leaves
     * the other CLOSE buttons unchanged.
     */
    internal val `lambda$2071212795`: @Composable RowScope.() -> Unit = {
        Text(text = "CLOSE")
    }

    internal val `lambda$1753059426`: @Composable () -> Unit = {
        Text(text = "MENU")
    }

    internal val `lambda$-1082753973`: @Composable () -> Unit = {
        Text(text = "MANUAL")
    }

    internal val `lambda$981159546`: @Composable RowScope.() -> Unit = {
        Text(text = "BACK TO MAIN MENU")
    }

    internal val `lambda$2061226163`: @Composable RowScope.() -> Unit = {
        Text(text = "CLEAR SALE")
    }

    internal val `lambda$-578494302`: @Composable () -> Unit = {
        Text(text = "Amount to deduct (P)")
    }

    internal val `lambda$-17930448`: @Composable RowScope.() -> Unit = {
        Text(text = "CHARGE")
    }

    internal val `lambda$1414331033`: @Composable RowScope.() -> Unit = {
        Text(text = "DEVICE EVENT TOTALS")
    }

    internal val `lambda$2009863107`: @Composable RowScope.() -> Unit = {
        Text(text = "UNPAIR DEVICE")
    }

    internal val `lambda$2019168229`: @Composable RowScope.() -> Unit = {
        Text(text = "BACK")
    }

    /**
     * This duplicate BACK is its own value. Edit each BACK lambda separately to keep the screens
     * consistent.
     */
    internal val `lambda$-1283713764`: @Composable RowScope.() -> Unit = {
        Text(text = "BACK")
    }

    internal val `lambda$-335224035`: @Composable RowScope.() -> Unit = {
        Text(text = "CLOSE")
    }

    internal val `lambda$613265694`: @Composable RowScope.() -> Unit = {
        Text(text = "CONFIRM VOID")
    }

    internal val `lambda$-1037452512`: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL")
    }

    /**
     * This is one of three distinct CANCEL lambdas, which share only their text.
     */
    internal val `lambda$-88962783`: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL")
    }

    internal val `lambda$-1847405480`: @Composable () -> Unit = {
        Text(text = "TOP UP")
    }

    internal val `lambda$-1557662769`: @Composable () -> Unit = {
        Text(text = "SALE")
    }

    internal val `lambda$-909435312`: @Composable () -> Unit = {
        Text(text = "CASH OUT")
    }

    internal val `lambda$-261207855`: @Composable () -> Unit = {
        Text(text = "VOID")
    }

    internal val `lambda$1439240134`: @Composable () -> Unit = {
        Text(text = "Cash Out PIN")
    }

    internal val `lambda$1861693724`: @Composable RowScope.() -> Unit = {
        Text(text = "UNLOCK CASH OUT")
    }

    internal val `lambda$-1570664633`: @Composable () -> Unit = {
        Text(text = "Admin PIN")
    }

    internal val `lambda$-1148211043`: @Composable RowScope.() -> Unit = {
        Text(text = "UNLOCK VOID")
    }

    internal val `lambda$999460425`: @Composable () -> Unit = {
        Text(text = "Cashier PIN")
    }

    internal val `lambda$1421914015`: @Composable RowScope.() -> Unit = {
        Text(text = "UNLOCK TOP UP")
    }

    internal val `lambda$1642347038`: @Composable RowScope.() -> Unit = {
        Text(text = "CASH")
    }

    internal val `lambda$759592597`: @Composable RowScope.() -> Unit = {
        Text(text = "CARD")
    }

    internal val `lambda$-412587926`: @Composable RowScope.() -> Unit = {
        Text(text = "TRANSACTIONS")
    }

    internal val `lambda$-318199813`: @Composable RowScope.() -> Unit = {
        Text(text = "END SHIFT / CASH UP")
    }

    /**
     * This repeats the UNPAIR DEVICE text above as a separate instance, so renaming one does not
     * rename the other.
     */
    internal val `lambda$297951285`: @Composable RowScope.() -> Unit = {
        Text(text = "UNPAIR DEVICE")
    }

    // endregion Content Lambdas
}
