package com.example.africancashless

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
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
    androidx.compose.material3.Text(firstOutlinedButtonText)
}
fun setFirstButtonText(firstButtonText: MutableState<String>, t: String) {
    `LoadTerminal$lambda$259`(firstButtonText, t)
}
@Composable
fun RowScope.firstButtonLabel(firstButtonText: String, ) {
    androidx.compose.material3.Text(firstButtonText)
}
fun setSecondButtonText(secondButtonText: MutableState<String>, t: String) {
    `LoadTerminal$lambda$259`(secondButtonText, t)
}
@Composable
fun RowScope.secondButtonLabel(secondButtonText: String, ) {
    androidx.compose.material3.Text(secondButtonText)
}
fun setSecondOutlinedText(secondOutlinedText: MutableState<String>, t: String) {
    `LoadTerminal$lambda$259`(secondOutlinedText, t)
}
@Composable
fun RowScope.secondOutlinedButtonLabel(secondOutlinedText: String, ) {
    androidx.compose.material3.Text(secondOutlinedText)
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
    // Tab indices don't follow display order: Sale is 1, Deposit 0, Refund 2, Reports 3.
    androidx.compose.material3.Tab(
        selected = `LoadTerminal$lambda$185`(tab) == 1,
        onClick = remember { {
        // Switching to a transaction tab also empties the amount field.
        `LoadTerminal$lambda$186`(tab, 1)
`LoadTerminal$lambda$189`(amountText, "")
    } },
         text = { Text("Sale") }
    )
    androidx.compose.material3.Tab(
        selected = `LoadTerminal$lambda$185`(tab) == 0,
        onClick = remember { {
        `LoadTerminal$lambda$186`(tab, 0)
`LoadTerminal$lambda$189`(amountText, "")
    } },
         text = { androidx.compose.material3.Text("Deposit") }
    )
    androidx.compose.material3.Tab(
        selected = `LoadTerminal$lambda$185`(tab) == 2,
        onClick = remember { {
        `LoadTerminal$lambda$186`(tab, 2)
`LoadTerminal$lambda$189`(amountText, "")
    } },
         text = { Text("Refund") }
    )
            androidx.compose.material3.Tab(
        selected = `LoadTerminal$lambda$185`(tab) == 3,
        onClick = remember { {
        // Unlike the other tabs, Reports passes all six state holders to one handler.
        `LoadTerminal$lambda$350$lambda$321$lambda$320$lambda$319`(tab, amountText, messageText, card, waitingForCard, showDetails)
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
        // header and subheader must be non-null here, since the !! throws otherwise.
        Text(
            text = header!!,
            style = MaterialTheme.typography.titleMedium
        )
        Text(subheader!!)
        // Amounts are held in hundredths, so a total of 1250 shows as "P 12.50"; the balances use
        // the same scale.
        Text("Amount: P %.2f".format(total / 100.0))
        Text("Balance: P %.2f → P %.2f".format(balanceBefore / 100.0, balanceAfter / 100.0))
        // When this flag is set, shiftDetails must hold at least six entries, or the indexing
        // below throws.
        if (showOperatorShift) {
            // Operator and shift sit at indices 4 and 5 of the details list
            Text("Operator: ${shiftDetails[4]}")
            Text("Shift: ${shiftDetails[5]}")
        }
        // A null cardText, transactionText or statusText prints as the word "null".
        Text("Card: $cardText")
        Text("Transaction: $transactionText")
        Text("Status: $statusText")
    }
}
fun dismissTransactionCard(showTransactionCard: MutableState<Boolean>) {
    `LoadTerminal$lambda$238`(showTransactionCard, false)
}
fun clearPaymentResult(
    lastPaymentResult: MutableState<PaymentResult?>,
    inputText: MutableState<String>,
    pr: PaymentResult
) {
    // Only an approved payment clears the entered text, so a declined one leaves it in place. The
    // last result is cleared either way.
    if (pr.approved) `LoadTerminal$lambda$189`(inputText, "")
    `LoadTerminal$lambda$235`(lastPaymentResult, null)
}
fun showTransactionCard(showTransactionCard: MutableState<Boolean>) {
    `LoadTerminal$lambda$228`(showTransactionCard, true)
}
fun resetPaymentState(
    menuMessage: MutableState<String?>,
    waitingForHardCard: MutableState<Boolean>
) {
    `LoadTerminal$lambda$225`(menuMessage, null)
    `LoadTerminal$lambda$228`(waitingForHardCard, false)
}
fun hideDetailsFlag(showDetails: MutableState<Boolean>) {
    `LoadTerminal$lambda$228`(showDetails, false)
}
fun setFirstOutlinedText(firstOutlinedButtonText: MutableState<String>, t: String) {
    `LoadTerminal$lambda$259`(firstOutlinedButtonText, t)
}
fun `LoadTerminal$lambda$185`(state: MutableState<Int>): Int {
    return state.value
}
fun `LoadTerminal$lambda$186`(state: MutableState<Int>, value: Int) {
    state.value = value
}
fun `LoadTerminal$lambda$189`(state: MutableState<String>, value: String) {
    state.value = value
}
fun `LoadTerminal$lambda$225`(state: MutableState<String?>, value: String?) {
    state.value = value
}
fun `LoadTerminal$lambda$228`(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
fun `LoadTerminal$lambda$235`(state: MutableState<PaymentResult?>, value: PaymentResult?) {
    state.value = value
}
fun `LoadTerminal$lambda$238`(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
fun `LoadTerminal$lambda$259`(state: MutableState<String>, value: String) {
    state.value = value
}
// The Reports tab: selects tab 3, clears the amount and resets the other holders.
fun `LoadTerminal$lambda$350$lambda$321$lambda$320$lambda$319`(
    tab: MutableState<Int>,
    amountText: MutableState<String>,
    messageText: MutableState<String?>,
    card: MutableState<PaymentResult?>,
    waitingForCard: MutableState<Boolean?>,
    showDetails: MutableState<Boolean?>
) {
    `LoadTerminal$lambda$186`(tab, 3)
    `LoadTerminal$lambda$189`(amountText, "")
    `LoadTerminal$lambda$225`(messageText, null)
    `LoadTerminal$lambda$235`(card, null)
    waitingForCard.value = false
    showDetails.value = false
}
