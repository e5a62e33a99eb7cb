/*
 * Point-of-sale logic for a vendor device that charges NFC cards and queues each sale for later
 * upload. processPayment checks the card, writes the reduced balance to the tag and reads it back.
 * Only after a matching read-back does it append a JSON record marked UNSYNCED to the
 * offline_transactions string set in SharedPreferences. syncVendorPendingTransactions later walks
 * that set, sending one unsynced record at a time and rewriting each accepted one as SYNCED. The
 * remaining functions keep Compose state for the basket, the operator login, shift summaries and
 * the result dialog.
 */
package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.Tag
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns true only when there is an active network whose capabilities include
 * NET_CAPABILITY_INTERNET; a missing network or missing capabilities both give false.
 */
fun hasVendorInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

fun syncVendorPendingTransactions(
    prefs: SharedPreferences,
    pendingCount: MutableState<Int>,
    connectionStatus: MutableState<String>
) {
    val allTransactions = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
    // Any record containing the text UNSYNCED counts as pending, whether it is a JSON object or a
    // pipe-separated line; pendingCount is set before sending so the backlog shows at once.
    val unsynced = allTransactions.filter { it.contains("UNSYNCED") }
    pendingCount.value = unsynced.size

    // With nothing pending the status goes straight to SYNC COMPLETE and no request is made.
    if (unsynced.isEmpty()) {
        connectionStatus.value = "SYNC COMPLETE"
        return
    }

    // Sends the unsynced transactions one after another, marking each one SYNCED once the server accepts it
    fun syncNext(index: Int, updatedTransactions: Set<String>) {
        // Past the last index the final count comes from the set carried through the chain; three
        // pending records with the second one rejected end as "1 PENDING".
        if (index >= unsynced.size) {
            pendingCount.value = updatedTransactions.count { it.contains("UNSYNCED") }
            connectionStatus.value = if (pendingCount.value == 0) "SYNC COMPLETE" else "${pendingCount.value} PENDING"
            return
        }

        val transaction = unsynced[index]

        // The next record is sent only from inside this callback, so uploads run one at a time in
        // list order, and a callback that never fires ends the chain there.
        sendTransactionToServer(transaction) { success ->
            var nextUpdatedTransactions = updatedTransactions

            if (success) {
                // JSON records get their status field replaced, while other records have only
                // their first UNSYNCED text swapped. A JSON-looking record that fails to parse is
                // stored unchanged and so stays pending.
                val synced = if (transaction.trimStart().startsWith("{")) {
                    try {
                        val json = JSONObject(transaction)
                        json.put("status", "SYNCED")
                        json.toString()
                    } catch (e: Exception) {
                        transaction
                    }
                } else {
                    transaction.replaceFirst("UNSYNCED", "SYNCED")
                }

                // The set is reread from preferences so that records added while the request was
                // in flight, such as a sale made meanwhile, are kept; the old string is removed
                // because set entries are whole strings.
                nextUpdatedTransactions = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()).toMutableSet().apply {
                    remove(transaction)
                    add(synced)
                }

                prefs.edit()
                    .putStringSet("offline_transactions", nextUpdatedTransactions)
                    .apply()
            }

            pendingCount.value = nextUpdatedTransactions.count { it.contains("UNSYNCED") }
            // A failed send leaves that record unsynced and moves on rather than stopping.
            connectionStatus.value = if (success) "SYNCING... ${pendingCount.value} LEFT" else "SYNC ERROR - CONTINUING"

            syncNext(index + 1, nextUpdatedTransactions)
        }
    }

    syncNext(0, allTransactions)
}

fun addProduct(
    basket: MutableState<List<BasketItem>>,
    product: Product
) {
    // Matching is by product name, so two products with the same name share one basket line.
    val existingItem = basket.value.firstOrNull { it.product.name == product.name }

    basket.value = when {
        // Adding Water to [Beer x2] appends Water x1, and adding Beer again gives Beer x3; a new
        // list is assigned each time so the MutableState sees the change.
        existingItem == null -> basket.value + BasketItem(product, 1)
        else -> basket.value.map { item ->
            if (item.product.name == product.name) {
                item.copy(quantity = item.quantity + 1)
            } else {
                item
            }
        }
    }
}

fun basketTotal(basket: MutableState<List<BasketItem>>): Int {
    // Beer at 1250 x2 plus Water at 800 x1 gives 3300 thebe.
    return basket.value.sumOf { it.product.priceThebe * it.quantity }
}

private fun balanceForTag(
    eventId: String,
    prefs: SharedPreferences,
    tagUid: String
): Int {
    // The key joins event and tag UID, so one card keeps a separate balance per event, and an
    // unknown tag reads as 50000.
    val scopedKey = "balance_${eventId}_${tagUid}"
    return prefs.getInt(scopedKey, 50000)
}

private fun showBalance(
    allowedTags: Set<String>,
    eventName: String,
    currentResult: MutableState<PaymentResult?>,
    eventId: String,
    prefs: SharedPreferences,
    tagUid: String,
    balance: Int
) {
    if (!allowedTags.contains(tagUid)) {
        currentResult.value = PaymentResult(
            approved = false,
            title = "TAG NOT VALID",
            message = "This tag is not valid for $eventName"
        )
        return
    }

    // The result is marked not approved, so finishPayment keeps the basket; a balance of 4200
    // shows "P 42.00".
    currentResult.value = PaymentResult(
        approved = false,
        title = "CARD BALANCE",
        previousBalance = balance,
        newBalance = balance,
        message = "Available balance: P ${"%.2f".format(balance / 100.0)}"
    )
}

/**
 * Checks run in a fixed order, and each failure sets currentResult and returns: inactive or
 * other-event card, then a zero or negative amount shown as a balance query, then an amount above
 * the balance. Only after that is the tag written, and the record is stored only if the tag reads
 * back exactly what was written.
 */
fun processPayment(
    eventId: String,
    eventName: String,
    writeTag: (Tag, String) -> Boolean,
    readTag: (Tag) -> String?,
    prefs: SharedPreferences,
    currentResult: MutableState<PaymentResult?>,
    allowedTags: Set<String>,
    selectedTab: MutableState<Int>,
    basket: MutableState<List<BasketItem>>,
    defaultVendorId: String,
    defaultVendorName: String,
    defaultDeviceId: String,
    operatorName: String,
    shiftId: String,
    tagUid: String,
    amountThebe: Int,
    tag: Tag,
    balance: Int,
    tagCounter: Int,
    cardActive: Boolean,
    cardEventId: String
) {
    // An inactive card is refused even for a balance query, because this check comes before
    // allowedTags is consulted.
    if (!cardActive || cardEventId != eventId) {
        currentResult.value = PaymentResult(
            approved = false,
            title = "CARD NOT ACTIVE",
            message = "This card is not active for $eventName"
        )
        return
    }

    if (amountThebe <= 0) {
        showBalance(
            allowedTags = allowedTags,
            eventName = eventName,
            currentResult = currentResult,
            eventId = eventId,
            prefs = prefs,
            tagUid = tagUid,
            balance = balance
        )
        return
    }

    // An amount equal to the balance is accepted and leaves 0; balance 3500 with amount 4000 shows
    // INSUFFICIENT BALANCE, with both balances shown as 3500.
    if (amountThebe > balance) {
        currentResult.value = PaymentResult(
            approved = false,
            title = "INSUFFICIENT BALANCE",
            amountThebe = amountThebe,
            previousBalance = balance,
            newBalance = balance,
            message = "Card balance is P ${"%.2f".format(balance / 100.0)}"
        )
        return
    }

    val newBalance = balance - amountThebe
    val transactionId = UUID.randomUUID().toString().take(8).uppercase()
// Tag payload: AC1|eventId|newBalance|1|zero-padded write counter
val newTagData =
    "AC1|" +
            eventId +
            "|" +
            newBalance +
            "|1|" +
            (tagCounter + 1).toString().padStart(6, '0')

// With balance 5000, amount 1500 and tagCounter 3, the payload ends in 3500|1|000004.
val written = writeTag(tag, newTagData)
// The read-back happens only after a reported write, and the payment counts only on an identical
// string, so a failed write is caught before anything is recorded.
val verifiedData = if (written) readTag(tag) else null
val verified = written && verifiedData == newTagData

println(
    "BAR SALE WRITE: ok=$written verified=$verified data=$newTagData readBack=$verifiedData"
)

if (!verified) {
    currentResult.value = PaymentResult(
        approved = false,
        title = "CARD WRITE FAILED",
        amountThebe = amountThebe,
        previousBalance = balance,
        newBalance = balance,
        message = "Card could not be verified. Please tap the card again."
    )
    return
}
    // Tab 0 is the menu tab; any other tab records a MANUAL SALE.
    val saleType = if (selectedTab.value == 0) "MENU SALE" else "MANUAL SALE"
    val timestamp = System.currentTimeMillis()

    val offlineJson = JSONObject().apply {
        val saleItems = JSONArray()

        // Every basket line is copied into items whatever the tab, with its line total as unit
        // price times quantity.
        basket.value.forEach { item ->
            saleItems.put(
                JSONObject().apply {
                    put("itemId", item.product.itemId)
                    put("name", item.product.name)
                    put("quantity", item.quantity)
                    put("unitPriceThebe", item.product.priceThebe)
                    put("lineTotalThebe", item.product.priceThebe * item.quantity)
                }
            )
        }

        put("transactionId", transactionId)
        put("eventId", eventId)
        put("vendorId", defaultVendorId)
        put("vendorName", defaultVendorName)
        put("deviceId", defaultDeviceId)
        put("operatorName", operatorName)
        put("shiftId", shiftId)
        put("tagUid", tagUid)
        put("transactionType", saleType)
        put("amountThebe", amountThebe)
        put("oldBalance", balance)
        put("newBalance", newBalance)
        put("status", "UNSYNCED")
        put("timestamp", timestamp)
        put("items", saleItems)
    }.toString()

    // The random transactionId and the timestamp keep this string distinct from earlier ones in
    // the set.
    val existingTransactions = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()

    prefs.edit()
        .putStringSet(
            "offline_transactions",
            existingTransactions + offlineJson
        )
        .apply()

    if (saleType == "CARD SALE") {
        prefs.edit().putString("last_card_sale_$tagUid", offlineJson).apply()
    }

    // approved set to true is what makes finishPayment clear the basket and the manual amount.
    currentResult.value = PaymentResult(
        approved = true,
        title = "PAYMENT APPROVED",
        amountThebe = amountThebe,
        previousBalance = balance,
        newBalance = newBalance,
        transactionId = transactionId
    )
}

private fun updateAndClear(
    operatorPin: MutableState<String>,
    operatorError: MutableState<String>,
    value: String
) {
    // Clearing the error on each keystroke removes an old message once the operator types again.
    operatorPin.value = value
    operatorError.value = ""
}

private fun confirmOperatorPin(
    defaultPairingCode: String,
    operatorPin: MutableState<String>,
    operatorName: MutableState<String>,
    shiftId: MutableState<String>,
    prefs: SharedPreferences,
    menuJson: MutableState<String>,
    operatorAccepted: MutableState<Boolean>,
    operatorError: MutableState<String>
) {
    // The first entry in operators_json whose pin_code equals the entered PIN is used, and a
    // missing array reads as empty.
    val operators = JSONArray(prefs.getString("operators_json", "[]") ?: "[]")
    val operator = (0 until operators.length()).map { operators.getJSONObject(it) }
        .firstOrNull { it.optString("pin_code") == operatorPin.value }
    if (operator != null) {
        operatorName.value = operator.optString("name")
        shiftId.value = UUID.randomUUID().toString().take(8).uppercase()
        if (defaultPairingCode.isNotBlank()) {
            // Pairing runs asynchronously and operatorAccepted is set below without waiting for
            // it. A response without a menu object stores "{}", and a parse error leaves the old
            // menu.
            pairDeviceWithServer(defaultPairingCode) { isSuccess, response ->
                if (isSuccess && response != null) {
                    try {
                        val json = JSONObject(response)
                        val menuObj = json.optJSONObject("menu")

                        val menu = menuObj?.toString() ?: "{}"
                        prefs.edit().putString("menu_json", menu).apply()
                        menuJson.value = menu
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        operatorAccepted.value = true
        operatorPin.value = ""
        operatorError.value = ""
    } else {
        operatorError.value = "INVALID OPERATOR PIN"
    }
}

private fun saveShiftSummary(
    cashThebe: String,
    cardThebe: String,
    mobileThebe: String,
    totalSales: Int,
    totalCollections: Int,
    prefs: SharedPreferences,
    shiftId: MutableState<String>,
    operatorName: MutableState<String>,
    shiftAccepted: MutableState<Boolean>,
    operatorAccepted: MutableState<Boolean>
) {
    // Fields in order: shift id, cash, card, mobile, operator, total sales, total collections,
    // save time in milliseconds.
    val shiftRecord = listOf(
        shiftId.value,
        cashThebe,
        cardThebe,
        mobileThebe,
        operatorName.value,
        totalSales,
        totalCollections,
        System.currentTimeMillis()
    ).joinToString("|")

    val completedShifts =
        prefs.getStringSet("completed_shifts", mutableSetOf())?.toMutableSet()
            ?: mutableSetOf()

    completedShifts.add(shiftRecord)

    prefs.edit()
        .putStringSet("completed_shifts", completedShifts)
        .apply()

    // Resetting both flags and the operator and shift id makes the next shift start with a fresh
    // operator login.
    shiftAccepted.value = false
    operatorAccepted.value = false
    operatorName.value = ""
    shiftId.value = ""
}

private fun clearShiftFlag(flag: MutableState<Boolean>) {
    flag.value = false
}

private fun clearFlagA(flag: MutableState<Boolean>) {
    flag.value = false
}

private fun clearFlagB(flag: MutableState<Boolean>) {
    flag.value = false
}

private fun finishPayment(
    result: PaymentResult,
    basket: MutableState<List<BasketItem>>,
    manualAmount: MutableState<String>,
    currentResult: MutableState<PaymentResult?>
) {
    // A declined payment keeps the basket and amount for a retry; either way the dialog is
    // dismissed.
    if (result.approved) {
        basket.value = emptyList()
        manualAmount.value = ""
    }

    currentResult.value = null
}
