/*
 * Keeps card balances, activation flags and an offline transaction log in SharedPreferences, and
 * pushes pending log entries to a server. processCard checks a tap, writes the new balance,
 * appends an UNSYNCED record to the "offline_transactions" string set and updates Compose state
 * for totals and screen modes. loadTerminalSyncPendingTransactions later sends those UNSYNCED
 * records one by one through sendTransactionToServer and rewrites each one that is accepted as
 * SYNCED. Both functions use the same "balance_<client>_<tag>" keys and the same log set, and they
 * report counts and status text through MutableState values.
 */
package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

/**
 * Returns true only when there is an active network whose capabilities include internet; a missing
 * ConnectivityManager, network or capabilities object gives false.
 */
private fun hasInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val network = connectivityManager?.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

fun loadTerminalSyncPendingTransactions(
    prefs: SharedPreferences,
    unsyncedCount: MutableState<Int>,
    syncStatus: MutableState<String>
) {
    val savedTransactions = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
    // Matching is by substring, so a record counts as pending if "UNSYNCED" appears anywhere in
    // it; a rewritten "SYNCED" record no longer matches.
    val unsyncedTransactions = savedTransactions.filter { it.contains("UNSYNCED") }
    unsyncedCount.value = unsyncedTransactions.size
    syncStatus.value = if (unsyncedTransactions.isEmpty()) "Nothing waiting to sync" else "Found ${unsyncedTransactions.size} pending transactions"
    // The status text is set before this return, so an empty queue still tells the user there is
    // nothing to sync.
    if (unsyncedTransactions.isEmpty()) return

    // Sends records one at a time: the next send starts only inside the previous callback. Each
    // success swaps its record in the stored set as it is then, so records saved meanwhile stay.
    // Only records in the starting snapshot are walked.
    fun syncNext(index: Int, currentSet: Set<String>) {
        if (index >= unsyncedTransactions.size) {
            // The final count comes from the last carried set, not a fresh read of the
            // preferences.
            val remaining = currentSet.count { it.contains("UNSYNCED") }
            unsyncedCount.value = remaining
            syncStatus.value = if (unsyncedCount.value == 0) "SYNC COMPLETE" else "SYNC COMPLETE - ${unsyncedCount.value} PENDING"
            return
        }

        val tx = unsyncedTransactions[index]
        sendTransactionToServer(tx) { success ->
            var nextSet = currentSet
            if (success) {
                // JSON records get their "status" field set, and a record that fails to parse is
                // stored unchanged. Pipe records have only their first UNSYNCED replaced, e.g.
                // "AB12|...|UNSYNCED|..." becomes "AB12|...|SYNCED|...".
                val syncedTx = if (tx.trimStart().startsWith("{")) {
                    try {
                        JSONObject(tx).apply { put("status", "SYNCED") }.toString()
                    } catch (e: Exception) {
                        tx
                    }
                } else {
                    tx.replaceFirst("UNSYNCED", "SYNCED")
                }
                // Removing the old string and adding the rewritten one keeps the set free of
                // duplicates for this record.
                nextSet = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()) - tx + syncedTx
                prefs.edit().putStringSet("offline_transactions", nextSet).apply()
            }
            // After a failure, nextSet is still the carried set, so the count stays the same and
            // that record remains pending.
            val remaining = nextSet.count { it.contains("UNSYNCED") }
            unsyncedCount.value = remaining
            syncStatus.value = if (success) "SYNCING... ${unsyncedCount.value} LEFT" else "SYNC ERROR - CONTINUING"
            syncNext(index + 1, nextSet)
        }
    }

    syncNext(0, savedTransactions)
}

/**
 * Balances are whole cents, and a tag with no stored value reads as 0.
 */
private fun balanceForTag(prefs: SharedPreferences, clientId: String, tagId: String): Int {
    return prefs.getInt("balance_${clientId}_$tagId", 0)
}

private fun showBalance(
    tagIds: Set<String>,
    clientCode: String,
    currentPaymentResult: MutableState<PaymentResult?>,
    prefs: SharedPreferences,
    clientId: String,
    tagId: String
) {
    if (!tagIds.contains(tagId)) {
        currentPaymentResult.value = PaymentResult(false, "TAG NOT VALID", message = "This tag is not valid for $clientCode")
        return
    }

    val balance = balanceForTag(prefs, clientId, tagId)
    // For example, 1250 cents is shown as "P 12.50".
    val balanceText = "Available balance: P %.2f".format(balance / 100.0)
    currentPaymentResult.value = PaymentResult(false, "CARD BALANCE", previousBalance = balance, newBalance = balance, message = balanceText)
}

private fun processCard(
    currentClientId: String,
    prefs: SharedPreferences,
    cardFee: Int,
    currentClientCode: String,
    currentClientName: String,
    currentPaymentResult: MutableState<PaymentResult?>,
    allowedTagIds: Set<String>,
    currentClientLabel: String,
    isCashierMode: MutableState<Boolean>,
    totalTopUpAmount: MutableState<Int>,
    topUpFeeAmount: MutableState<Int>,
    totalCashOutAmount: MutableState<Int>,
    currentTerminalId: MutableState<String>,
    deviceId: MutableState<String>,
    topUpPosId: MutableState<String>,
    unsyncedCount: MutableState<Int>,
    isCashOutMode: MutableState<Boolean>,
    enteredCashierCode: MutableState<String>,
    topUpTagId: MutableState<String>,
    isTopUpMode: MutableState<Boolean>,
    isFullScreenPayMode: MutableState<Boolean>,
    currentTagId: String,
    paymentAmountCents: Int,
    isTopUp: Boolean,
    isCashout: Boolean = false
) {
    // A tag that has never been stored reads as inactive.
    val activeKey = "active_${currentClientId}_$currentTagId"
    val cardActive = prefs.getBoolean(activeKey, false)
    // Only a top-up may go on for an inactive card, because a top-up is what activates it.
    if (!cardActive && !isTopUp) {
        currentPaymentResult.value = PaymentResult(false, "CARD NOT ACTIVE", message = "Top up this card first to activate it.")
        return
    }

    // Zero or a negative amount means a balance query, and this check runs before the cashier
    // lock.
    if (paymentAmountCents <= 0) {
        showBalance(
            tagIds = allowedTagIds,
            clientCode = currentClientLabel,
            currentPaymentResult = currentPaymentResult,
            prefs = prefs,
            clientId = currentClientId,
            tagId = currentTagId
        )
        return
    }
    if (isTopUp && !isCashierMode.value) {
        currentPaymentResult.value = PaymentResult(false, "TOP UP LOCKED", message = "Cashier PIN required.")
        return
    }
    val key = "balance_${currentClientId}_$currentTagId"
    val currentBalance = prefs.getInt(key, 0)
    // The card fee is taken only on a top-up of an inactive card. With cardFee 500, a 2000 top-up
    // credits 1500, while a 300 top-up gives -200 and is refused.
    val shouldChargeFee = isTopUp && !cardActive
    val feeAmount = if (shouldChargeFee) cardFee else 0
    val creditedAmount = paymentAmountCents - feeAmount

    if (shouldChargeFee && creditedAmount < 0) {
        currentPaymentResult.value = PaymentResult(false, "AMOUNT TOO LOW", message = "Amount must cover the card fee.")
        return
    }
    // Sales and cash-outs cannot overdraw: a 1500 charge on a 1000 balance is refused, and the
    // balance is left unchanged.
    if (!isTopUp && paymentAmountCents > currentBalance) {
        val balanceText = "Card balance is P %.2f".format(currentBalance / 100.0)
        currentPaymentResult.value = PaymentResult(false, "INSUFFICIENT BALANCE", paymentAmountCents, currentBalance, currentBalance, message = balanceText)
        return
    }

    val newBalance = if (isTopUp) currentBalance + creditedAmount else currentBalance - paymentAmountCents
    // The receipt id is the first 8 characters of a random UUID in upper case, so it is short but
    // not guaranteed to be unique.
    val posId = UUID.randomUUID().toString().take(8).uppercase()

    // The card is marked active if it already was or if the fee is charged now.
    prefs.edit()
        .putInt(key, newBalance)
        .putBoolean(activeKey, cardActive || shouldChargeFee)
        .apply()

    if (isTopUp) {
        // The top-up total adds the gross amount, and the fee is also totalled on its own.
        totalTopUpAmount.value = totalTopUpAmount.value + paymentAmountCents
        topUpFeeAmount.value = topUpFeeAmount.value + feeAmount
    }

    if (isCashout) {
        totalCashOutAmount.value = totalCashOutAmount.value + paymentAmountCents
    }

    // Pipe-separated offline record, kept as UNSYNCED until it is sent to the server.
    val txType = if (isTopUp) "TOP UP" else if (isCashout) "CASH OUT" else "CARD SALE"
    // The field order is fixed for readers of this record. An empty field comes before the top-up
    // POS id, and the last field is blank for anything that is not a top-up.
    val newTransaction = "$posId|$currentClientId|$currentClientCode|$currentClientName|$currentTagId|$txType|$paymentAmountCents|$currentBalance|$newBalance|UNSYNCED|${System.currentTimeMillis()}|${currentTerminalId.value}|${deviceId.value}|$feeAmount|$creditedAmount|$shouldChargeFee||${if (isTopUp) topUpPosId.value else ""}"
    // The log is re-read here rather than cached, so records added elsewhere are kept.
    val updatedSet = prefs.getStringSet("offline_transactions", emptySet()).orEmpty() + newTransaction

    prefs.edit()
        .putStringSet("offline_transactions", updatedSet)
        .apply()

    unsyncedCount.value = updatedSet.count { it.contains("UNSYNCED") }
    if (txType == "CARD SALE") {
        // Only the newest card sale for each tag is kept under this key, and each new sale
        // overwrites it.
        prefs.edit().putString("last_card_sale_$currentTagId", newTransaction).apply()
    }
    currentPaymentResult.value = PaymentResult(true, if (isCashout) "CASH OUT APPROVED" else if (isTopUp) "TOP UP APPROVED" else "PAYMENT APPROVED", paymentAmountCents, currentBalance, newBalance, posId)
    // After an approval, each mode leaves its own screen: cash-out also clears the cashier code
    // and tag, top-up leaves top-up mode, and a sale closes full-screen pay.
    if (isCashout) {
        isCashOutMode.value = false
        enteredCashierCode.value = ""
        topUpTagId.value = ""
    }
    if (isTopUp) {
        isTopUpMode.value = false
    }
    if (!isTopUp && !isCashout) {
        isFullScreenPayMode.value = false
    }
}
