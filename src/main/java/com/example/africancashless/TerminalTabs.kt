/*
 * Builds the terminal screen's tab row and the transaction summary column, plus thin helpers that
 * write into MutableState holders owned by the caller. Each helper only assigns .value, so any
 * composable reading that holder recomposes after the write. The tab click handlers call these
 * helpers, and the Reports tab resets more holders than the other three. Tab indices are 0
 * Deposit, 1 Sale, 2 Refund and 3 Reports.
 */
package com.example.africancashless

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Terminal screen: tab bar, transaction details card and the small callbacks that set
// the screen's state.
@Composable
fun RowScope.firstOutlinedButtonLabel(firstOutlinedButtonText: String, ) {
    Text(firstOutlinedButtonText)
}
/**
 * Delegates to setButtonText, as do the other button-text setters, so all four labels share one
 * assignment path.
 */
fun setFirstButtonText(firstButtonText: MutableState<String>, t: String) {
    setButtonText(firstButtonText, t)
}
@Composable
fun RowScope.firstButtonLabel(firstButtonText: String, ) {
    Text(firstButtonText)
}
fun setSecondButtonText(secondButtonText: MutableState<String>, t: String) {
    setButtonText(secondButtonText, t)
}
@Composable
fun RowScope.secondButtonLabel(secondButtonText: String, ) {
    Text(secondButtonText)
}
fun setSecondOutlinedText(secondOutlinedText: MutableState<String>, t: String) {
    setButtonText(secondOutlinedText, t)
}
@Composable
fun RowScope.secondOutlinedButtonLabel(secondOutlinedText: String, ) {
    Text(secondOutlinedText)
}
@Composable
fun TerminalTabs(
    tab: MutableState<Int>,
    amountText: MutableState<String>,
    messageText: MutableState<String?>,
    card: MutableState<PaymentResult?>,
    waitingForCard: MutableState<Boolean?>,
    showDetails: MutableState<Boolean?>
) {
    // Sale is declared first but selects index 1, and Deposit selects index 0, so the on-screen
    // order differs from the index order.
    Tab(
        selected = currentTab(tab) == 1,
        onClick = remember { {
        // The remember has no keys, so the handler keeps the holders captured on first composition
        // even if the caller later passes different ones.
        selectTab(tab, 1)
// Each of the first three tabs clears only the amount, leaving the message, result and flags as
// they were.
setAmountText(amountText, "")
    } },
         text = { Text("Sale") }
    )
    Tab(
        selected = currentTab(tab) == 0,
        onClick = remember { {
        selectTab(tab, 0)
setAmountText(amountText, "")
    } },
         text = { Text("Deposit") }
    )
    Tab(
        selected = currentTab(tab) == 2,
        onClick = remember { {
        selectTab(tab, 2)
setAmountText(amountText, "")
    } },
         text = { Text("Refund") }
    )
            Tab(
        selected = currentTab(tab) == 3,
        onClick = remember { {
        selectReportsTab(tab, amountText, messageText, card, waitingForCard, showDetails)
    } },
         text = { Text("Reports") }
    )
}
@Composable
fun ColumnScope.transactionCardContent(    header: String?,
    subheader: String?,
    total: Int,
    balanceBefore: Int,
    balanceAfter: Int,
    showOperatorShift: Boolean,
    shiftDetails: List<String>,
    cardText: String?,
    transactionText: String?,
    statusText: String?,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // The !! throws NullPointerException when header is null, and the same applies to
        // subheader below.
        Text(
            text = header!!,
            style = MaterialTheme.typography.titleMedium
        )
        Text(subheader!!)
        // Values are in minor units, so a total of 12345 shows "P 123.45". format uses the default
        // locale, so the decimal separator can vary.
        Text("Amount: P %.2f".format(total / 100.0))
        Text("Balance: P %.2f → P %.2f".format(balanceBefore / 100.0, balanceAfter / 100.0))
        // When this flag is true, shiftDetails needs at least six entries or indexing throws
        // IndexOutOfBoundsException.
        if (showOperatorShift) {
            // Operator and shift sit at indices 4 and 5 of the details list
            Text("Operator: ${shiftDetails[4]}")
            Text("Shift: ${shiftDetails[5]}")
        }
        // A null value is printed literally as "null" in these three lines.
        Text("Card: $cardText")
        Text("Transaction: $transactionText")
        Text("Status: $statusText")
    }
}
/**
 * This has the same effect as writing false through setFlag, since both helpers only assign
 * .value.
 */
fun dismissTransactionCard(showTransactionCard: MutableState<Boolean>) {
    setShowTransactionCard(showTransactionCard, false)
}
fun clearPaymentResult(
    lastPaymentResult: MutableState<PaymentResult?>,
    inputText: MutableState<String>,
    pr: PaymentResult
) {
    // The amount is cleared only for an approved result, so a declined one leaves the typed amount
    // in place, while the stored result is cleared either way.
    if (pr.approved) setAmountText(inputText, "")
    setPaymentResult(lastPaymentResult, null)
}
fun showTransactionCard(showTransactionCard: MutableState<Boolean>) {
    setFlag(showTransactionCard, true)
}
/**
 * Clears the menu message and stops waiting for a card, leaving the amount untouched.
 */
fun resetPaymentState(
    menuMessage: MutableState<String?>,
    waitingForHardCard: MutableState<Boolean>
) {
    setMessageText(menuMessage, null)
    setFlag(waitingForHardCard, false)
}
fun hideDetailsFlag(showDetails: MutableState<Boolean>) {
    setFlag(showDetails, false)
}
fun setFirstOutlinedText(firstOutlinedButtonText: MutableState<String>, t: String) {
    setButtonText(firstOutlinedButtonText, t)
}
fun currentTab(state: MutableState<Int>): Int {
    // Reading .value inside a composable subscribes it to later tab changes.
    return state.value
}
fun selectTab(state: MutableState<Int>, value: Int) {
    state.value = value
}
fun setAmountText(state: MutableState<String>, value: String) {
    state.value = value
}
fun setMessageText(state: MutableState<String?>, value: String?) {
    state.value = value
}
fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
fun setPaymentResult(state: MutableState<PaymentResult?>, value: PaymentResult?) {
    state.value = value
}
fun setShowTransactionCard(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
fun setButtonText(state: MutableState<String>, value: String) {
    state.value = value
}
// The Reports tab: selects tab 3, clears the amount and resets the other holders.
fun selectReportsTab(
    tab: MutableState<Int>,
    amountText: MutableState<String>,
    messageText: MutableState<String?>,
    card: MutableState<PaymentResult?>,
    waitingForCard: MutableState<Boolean?>,
    showDetails: MutableState<Boolean?>
) {
    selectTab(tab, 3)
    setAmountText(amountText, "")
    setMessageText(messageText, null)
    setPaymentResult(card, null)
    // These holders have type Boolean?, and MutableState is invariant, so setFlag cannot accept
    // them and they are assigned directly.
    waitingForCard.value = false
    showDetails.value = false
}
