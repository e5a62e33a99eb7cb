/*
 * Runs a load terminal screen that tops up, charges, cashes out and reverses value stored as text
 * on NFC cards, in the form header, event id, balance, active flag and counter. A scan arrives
 * through scannedTag and scannedNfcTag, and a LaunchedEffect routes it by the selected tab and the
 * unlock and "ready" flags that the PIN fields and buttons set. A card counts as changed only when
 * the text read back equals the text just written. Only then is a pipe-separated record marked
 * UNSYNCED added to the "offline_transactions" string set in prefs, and `result` set, which swaps
 * the whole screen for a result view. A second effect recounts the unsynced records every two
 * minutes and, when online, hands them to loadTerminalSyncPendingTransactions. The composable
 * picks one view per composition through early returns, in this order: cash up, transactions,
 * result, void confirmation, void wait, and the main tabbed screen.
 */
package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

// Terminal screen: reads the stored terminal settings, keeps the screen state,
// runs the background sync and NFC tag handling, and draws the shift,
// transaction and payment views.
@Composable
fun LoadTerminal(
    prefs: SharedPreferences,
    scannedTag: String?,
    scannedNfcTag: Tag?,
    readNfcText: (Tag) -> String?,
    writeNfcText: (Tag, String) -> Boolean,
    onTagHandled: () -> Unit,
    onUnpair: () -> Unit
) {
    // Read from prefs on every composition. This id goes into each payload written to a card and
    // into each record, and a card whose own event id differs counts as belonging to another
    // event.
    val eventId = prefs.getString("event_id", "") ?: ""
    val eventName = prefs.getString("event_name", "") ?: ""
    val vendorName = prefs.getString("vendor_name", "") ?: ""
    val deviceId = prefs.getString("device_id", "") ?: ""
    val sellerVendorId = prefs.getString("vendor_id", "")
    val pairingCode = prefs.getString("pairing_code", "")
    val eventDbId = prefs.getInt("event_db_id", 0)
    // Amounts are whole hundredths of the displayed P unit; the screens divide by 100 to show
    // them. A missing fee reads as 0, so top-ups and activations then deduct nothing.
    val cardFeeThebe = prefs.getInt("card_fee_thebe", 0)
    // The "[]" default parses to an empty list, and with no operators no cashier PIN can unlock
    // TOP UP.
    val operatorsJson = prefs.getString("operators_json", "[]") ?: "[]"
    val knownCardUids = setOf("041A823AAB1C91")

    // Each operator: (id, operator code, name) paired with the PIN code.
    val operators: List<Pair<Triple<Int, String, String>, String>> = try {
        // The JSON is parsed again on each recomposition. A missing field becomes 0 or "" through
        // optInt and optString instead of throwing.
        val arr = JSONArray(operatorsJson)
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            Triple(
                obj.optInt("id"),
                obj.optString("operator_code"),
                obj.optString("name")
            ) to obj.optString("pin_code")
        }
    } catch (e: Exception) {
        // Any parse error drops every operator, not just the bad entry.
        emptyList()
    }

    // Holds the operator code (first.second of the matched entry), not the numeric id. This is the
    // value written into field 11 of each record.
    var operatorId by remember { mutableStateOf("") }
    var operatorName by remember { mutableStateOf("") }
    // Created on the first successful cashier unlock and kept until CLOSE SHIFT, so relocking and
    // unlocking TOP UP again stays in the same shift.
    var loadShiftId by remember { mutableStateOf("") }
    // Controls the operator and shift header lines and whether the SHIFT CASH UP button appears.
    var loggedIn by remember { mutableStateOf(false) }
    var showCashUp by remember { mutableStateOf(false) }
    // The shift totals live only in remembered composition state, not in prefs, and only CLOSE
    // SHIFT sets them back to zero.
    var shiftTopUpTotalThebe by remember { mutableStateOf(0) }
    var shiftCardFeesThebe by remember { mutableStateOf(0) }
    var shiftCashOutTotalThebe by remember { mutableStateOf(0) }

    // Tab indexes follow the TabRow order: 0 card sale, 1 top up, 2 cash out, 3 void. The default
    // of 1 opens on TOP UP.
    var selectedTab by remember { mutableStateOf(1) }
    var amountText by remember { mutableStateOf("") }
    var enteredPin by remember { mutableStateOf("") }
    // A top-up takes three things: tab 1 selected, topUpUnlocked set by a cashier PIN, and
    // topUpReady set by CASH or CARD. The tag effect checks all three.
    var topUpUnlocked by remember { mutableStateOf(false) }
    var topUpReady by remember { mutableStateOf(false) }
    // "CASH" or "CARD", appended as the last field of each top-up record.
    var topUpPaymentMethod by remember { mutableStateOf("") }
    // Armed by CHARGE and cleared only after a verified card sale, so a failed write leaves it
    // armed for another tap.
    var cardSaleReady by remember { mutableStateOf(false) }
    // Cleared after each approved cash out, so every cash out needs the PIN again. A tab switch
    // does not clear it.
    var cashOutUnlocked by remember { mutableStateOf(false) }
    var cashOutPin by remember { mutableStateOf("") }
    var cashOutPinMessage by remember { mutableStateOf("") }
    var adminPin by remember { mutableStateOf("") }
    // Reset by any tab click and after each reversal, so the void flow asks for the PIN each time
    // it is entered.
    var adminUnlocked by remember { mutableStateOf(false) }
    var adminError by remember { mutableStateOf("") }
    // Holds the raw card-sale record string loaded from prefs. Once it is non-null, the void tab
    // moves on to the confirmation views.
    var voidTransaction by remember { mutableStateOf<String?>(null) }
    // The second void step. Only when it is true does the next tap of the original card write the
    // refund.
    var voidConfirmed by remember { mutableStateOf(false) }
    var pinMessage by remember { mutableStateOf("") }

    // Also runs on the first composition, where tab 1 leaves everything unchanged. Leaving TOP UP
    // relocks it and disarms it, but the operator login and the shift id stay.
    LaunchedEffect(selectedTab) {
        if (selectedTab != 1) {
            topUpUnlocked = false
            topUpReady = false
            topUpPaymentMethod = ""
            enteredPin = ""
            pinMessage = ""
        }
    }

    // While non-null, the result view replaces the rest of the screen until DONE sets it back to
    // null.
    var result by remember { mutableStateOf<PaymentResult?>(null) }
    var showTransactions by remember { mutableStateOf(false) }
    var isSyncing by remember { mutableStateOf(false) }
    var isOnline by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not only as a delegate, so the object itself can be passed to
    // loadTerminalSyncPendingTransactions. Any value that call stores shows up through
    // pendingSyncCount.
    val pendingSyncState = remember { mutableStateOf(0) }
    var pendingSyncCount by pendingSyncState
    // The same pattern as pendingSyncState. The text is shown under the pending count on the
    // transactions view.
    val lastSyncState = remember { mutableStateOf("Not synced yet") }
    var lastSyncMessage by lastSyncState
    val context = LocalContext.current

    // Checks only the active network. It returns false when there is none or its capabilities are
    // null. NET_CAPABILITY_INTERNET says the network claims internet access, not that a server can
    // be reached.
    fun hasInternetConnection(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Sends nothing. It only recounts the records containing "UNSYNCED" and sets the status text,
    // and the loop uses it when offline.
    fun syncPendingTransactions() {
        val existing = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
        // Counts by substring, so a record that holds that text in any field counts as pending.
        pendingSyncCount = existing.count { it.contains("UNSYNCED") }
        lastSyncMessage = if (pendingSyncCount == 0) {
            "Nothing to sync"
        } else {
            "$pendingSyncCount transactions still need sync"
        }
    }

    // Starts once when LoadTerminal enters composition and is cancelled when it leaves; the delay
    // calls are where cancellation takes effect. The first pass runs at once. After that, a cycle
    // lasts 120 s offline and about 121 s online.
    LaunchedEffect(Unit) {
        while (true) {

            isOnline = hasInternetConnection()

            val existing = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()

            // Counted before the sync call, so the pending figure is current even if the call
            // leaves the state unchanged.
            pendingSyncCount = existing.count { it.contains("UNSYNCED") }

            if (isOnline) {

                // The one-second delay after the call keeps "SYNCING..." on the transactions view
                // for at least that long before isSyncing drops.
                isSyncing = true

                loadTerminalSyncPendingTransactions(prefs, pendingSyncState, lastSyncState)

                delay(1000)

                isSyncing = false
            } else {
                syncPendingTransactions()
            }

            // 120 000 ms is two minutes, the interval promised by the "AUTO SYNC EVERY 2 MIN"
            // label.
            delay(120_000)
        }
    }

    // Values equal the filter button captions, and "ALL" falls to the else branch that keeps every
    // record.
    var transactionFilter by remember { mutableStateOf("ALL") }

    // Restarts whenever either scan value changes. Both must be non-null; otherwise it returns
    // without calling onTagHandled. The body never suspends, so each scan is handled to the end.
    // Flags such as selectedTab are read as they are when it runs.
    LaunchedEffect(scannedTag, scannedNfcTag) {
        // scannedText is treated as the card UID. It goes into records and into the
        // last_card_sale_ key, and it is compared when voiding. The Tag object is what is read and
        // written.
        val scannedText = scannedTag ?: return@LaunchedEffect
        val tag = scannedNfcTag ?: return@LaunchedEffect

        // Diagnostic output to standard out. The card data is logged again after parsing.
        println("NFC TECHS: ${tag.techList.joinToString()}")
        println("NDEF AVAILABLE: ${Ndef.get(tag) != null}")
        println("FORMATABLE AVAILABLE: ${NdefFormatable.get(tag) != null}")

        // Null stands for a blank or unreadable card, and the only path that writes a fresh card
        // starts from it.
        val nfcText = readNfcText(tag)
        println("NFC TAG TEXT: $nfcText")

        if (nfcText == null) {
            // A blank card is activated only during an armed top-up. Any other null read falls to
            // CARD READ FAILED below.
            if (selectedTab == 1 && topUpUnlocked && topUpReady) {
                // The text is parsed as a decimal, scaled by 100 and rounded. For example, "50"
                // gives 5000, "12.345" gives 1235, and unparsable text gives 0.
                val topUpAmountThebe = ((amountText.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt()

                // The amount must be strictly greater than the fee. With a fee of 1000, an amount
                // of 10.00 (1000) is refused, while 15.00 activates the card with 500 credited.
                if (topUpAmountThebe <= cardFeeThebe) {
                    result = PaymentResult(
                        approved = false,
                        title = "AMOUNT TOO LOW",
                        message = "Top up must be more than the card fee."
                    )
                    onTagHandled()
                    return@LaunchedEffect
                }

                val creditedBalanceThebe = topUpAmountThebe - cardFeeThebe

                if (creditedBalanceThebe < 0) {
                    result = PaymentResult(
                        approved = false,
                        title = "AMOUNT TOO LOW",
                        message = "Amount must cover the card fee."
                    )
                    onTagHandled()
                    return@LaunchedEffect
                }

                // Card data: AC1|eventId|balanceThebe|active|counter
                val initialData = "AC1|$eventId|$creditedBalanceThebe|1|000001"

                // The card counts as written only if the write reports success and an immediate
                // read-back matches the payload character for character. Otherwise no record is
                // stored and no totals change.
                val writeOk = writeNfcText(tag, initialData)

                val verifyReadText = if (writeOk) {
                    readNfcText(tag)
                } else {
                    null
                }

                val verifyOk = writeOk && verifyReadText == initialData

                if (verifyOk) {
                    // Disarming and clearing the amount stops the next tap from activating or
                    // topping up again.
                    topUpReady = false
                    amountText = ""

                    // The first eight characters of a random UUID string, which are hex digits,
                    // upper-cased. Nothing checks them for collisions against stored records.
                    val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                    val timestamp = System.currentTimeMillis()

                    // Top-up layout by index: 0 id, 1 event, 2 vendor, 3 device, 4 card, 5 type, 6
                    // amount, 7 previous, 8 new, 9 status, 10 timestamp, 11 operator, 12 shift, 13
                    // fee, 14 credited, 15 activation flag, 16 empty, 17 payment method. A new
                    // card's previous balance is 0.
                    val txRecord =
                        "$transactionId|$eventId|$vendorName|$deviceId|$scannedText|TOP UP|$topUpAmountThebe|0|$creditedBalanceThebe|UNSYNCED|$timestamp|${operatorId}|${loadShiftId}|$cardFeeThebe|$creditedBalanceThebe|true||${topUpPaymentMethod}"

                    // `current + txRecord` builds a new set instead of changing the set prefs
                    // returned, and that new set is what is stored. Equal strings would merge, but
                    // the id and timestamp keep records apart.
                    val current = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                    prefs.edit().putStringSet("offline_transactions", current + txRecord).apply()

                    // apply() updates the in-memory prefs at once, so this re-read already
                    // includes the new record.
                    val updated = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                    pendingSyncCount = updated.count { it.contains("UNSYNCED") }

                    // The gross amount goes into the top-up total and the fee goes in separately.
                    // Cash up subtracts the two to get wallet credit.
                    shiftTopUpTotalThebe += topUpAmountThebe
                    shiftCardFeesThebe += cardFeeThebe

                    // For example, a fee of 1000 is shown as "Card fee: P 10.00".
                    val feeText = "Card fee: P %.2f".format(cardFeeThebe / 100.0)

                    result = PaymentResult(
                        approved = true,
                        title = "NEW CARD ACTIVATED",
                        amountThebe = topUpAmountThebe,
                        previousBalance = 0,
                        newBalance = creditedBalanceThebe,
                        transactionId = transactionId,
                        message = feeText
                    )

                    onTagHandled()
                    return@LaunchedEffect
                }

                // Reached when the write or the read-back failed. topUpReady and the amount are
                // left as they were, so the operator can tap again.
                result = PaymentResult(
                    approved = false,
                    title = "CARD WRITE FAILED",
                    message = "Please tap the card again."
                )

                onTagHandled()
                return@LaunchedEffect
            }

            // A blank card tapped outside an armed top-up is rejected with no write.
            result = PaymentResult(
                approved = false,
                title = "CARD READ FAILED",
                message = "Blank or unreadable card. Use TOP UP to activate a new card."
            )

            onTagHandled()
            return@LaunchedEffect
        }

        // The checks require at least five fields, the "AC1" header and numeric balance and
        // counter fields. The event id and the active flag are not checked here.
        val parts = nfcText.split("|")

        if (
            parts.size < 5 ||
            parts.getOrNull(0) != "AC1" ||
            parts.getOrNull(2)?.toIntOrNull() == null ||
            parts.getOrNull(4)?.toIntOrNull() == null
        ) {
            result = PaymentResult(
                approved = false,
                title = "INVALID CARD DATA",
                message = "Card data could not be read correctly. Please tap the card again."
            )

            onTagHandled()
            return@LaunchedEffect
        }

        // Only the exact text "1" marks the card active, so any other value is treated as
        // inactive.
        val cardEventId = parts[1]
        val cardBalance = parts[2].toInt()
        val isCardActive = parts[3] == "1"
        val cardCounter = parts[4].toInt()
        // Needs an active card with a non-blank event id. An inactive card from another event is
        // handled as an ordinary inactive card.
        val otherEventCard = isCardActive && cardEventId.isNotBlank() && cardEventId != eventId

        // A card from another event is re-registered for this one: balance and counter restart.
        val registerBalanceThebe = if (otherEventCard) 0 else cardBalance
        val registerCounter = if (otherEventCard) 0 else cardCounter
        // Marks a top-up as an activation, which charges the card fee. For example, an inactive
        // card here with balance 300 keeps its 300, and a top-up of 5000 with a fee of 1000 makes
        // it 4300.
        val registerActivation = !isCardActive || otherEventCard

        // A card from another event is accepted only during an armed top-up, where it is rewritten
        // for this event. Anywhere else it is refused, and the pending top-up is disarmed and its
        // amount cleared.
        if (otherEventCard && !(selectedTab == 1 && topUpUnlocked && topUpReady)) {
            result = PaymentResult(
                approved = false,
                title = "CARD NOT FOR THIS EVENT",
                previousBalance = 0,
                newBalance = 0,
                message = "This card belongs to another event."
            )
            topUpReady = false
            amountText = ""
            onTagHandled()
            return@LaunchedEffect
        }

        println("CARD DATA: event=$cardEventId balance=$cardBalance active=$isCardActive counter=$cardCounter")
        println("NFC TECHS: ${tag.techList.joinToString()}")
        println("NDEF AVAILABLE: ${Ndef.get(tag) != null}")
        println("FORMATABLE AVAILABLE: ${NdefFormatable.get(tag) != null}")

        // Parsed from the same amount field for every tab. The VOID tab does not use it.
        val amountThebe = ((amountText.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt()

        // The void runs only after CONFIRM VOID. Before confirmation, a tap on the void tab falls
        // through to the lookup or balance branches below.
        if (selectedTab == 3 && adminUnlocked && voidTransaction != null && voidConfirmed) {
            val txParts = voidTransaction!!.split("|")

            // A stored record with fewer than ten fields is refused. Clearing voidConfirmed sends
            // the screen back to the confirmation view.
            if (txParts.size < 10) {
                adminError = "INVALID TRANSACTION"
                voidConfirmed = false
                onTagHandled()
                return@LaunchedEffect
            }

            val originalCardUid = txParts[4]

            // Field 4 of the sale record is the card UID. On a mismatch voidConfirmed stays true,
            // so the original card can be tapped without confirming again.
            if (scannedText != originalCardUid) {
                adminError = "WRONG CARD - TAP ORIGINAL CARD"
                onTagHandled()
                return@LaunchedEffect
            }

            // Field 6 is the sale amount. If it does not parse, the refund is 0, but the card is
            // still rewritten with its counter raised.
            val refundAmount = txParts[6].toIntOrNull() ?: 0

            val refundPrevious = cardBalance
            // For example, balance 2000 plus a refund of 500 gives 2500, and counter 7 is written
            // as "000008".
            val refundNew = cardBalance + refundAmount

            val refundCounter = cardCounter + 1
            // The refund payload carries this terminal's event id and sets the active flag to 1,
            // whatever the card held before.
            val refundData =
                "AC1|$eventId|$refundNew|1|${refundCounter.toString().padStart(6, '0')}"

            val refundWriteOk = writeNfcText(tag, refundData)
            val refundVerifyText = if (refundWriteOk) {
                readNfcText(tag)
            } else {
                null
            }

            val refundVerifyOk = refundWriteOk && refundVerifyText == refundData

            println("VOID WRITE: ok=$refundWriteOk verified=$refundVerifyOk data=$refundData readBack=$refundVerifyText")

            // After a failed write the sale stays selected but confirmation is cleared, so the
            // operator confirms and taps again.
            if (!refundVerifyOk) {
                adminError = "CARD WRITE FAILED - TAP CARD AGAIN"
                voidConfirmed = false
                onTagHandled()
                return@LaunchedEffect
            }

            val transactionId = UUID.randomUUID().toString().take(8).uppercase()
            val timestamp = System.currentTimeMillis()

            // The reversal record puts the refunded amount at field 6, zeros at fee and credit,
            // false at activation, and the voided transaction's id at field 16.
            val txRecord =
                "$transactionId|$eventId|$vendorName|$deviceId|$originalCardUid|REVERSAL|$refundAmount|$refundPrevious|$refundNew|UNSYNCED|$timestamp|${operatorId}|${loadShiftId}|0|0|false|${txParts[0]}"

            val current = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()

            // Removing last_card_sale_ in the same edit means the lookup can no longer find this
            // sale, which stops it from being voided twice through the lookup.
            prefs.edit()
                .putStringSet("offline_transactions", current + txRecord)
                .remove("last_card_sale_$originalCardUid")
                .apply()

            result = PaymentResult(
                approved = true,
                title = "REVERSAL APPROVED",
                amountThebe = refundAmount,
                previousBalance = refundPrevious,
                newBalance = refundNew,
                transactionId = transactionId
            )

            // Every piece of void state is reset, so another reversal needs the admin PIN again.
            voidTransaction = null
            voidConfirmed = false
            adminUnlocked = false
            adminPin = ""
            adminError = ""

            onTagHandled()
            return@LaunchedEffect
        }

        // With nothing selected yet, a tap only loads that card's last card sale for confirmation.
        // No write happens.
        if (selectedTab == 3 && adminUnlocked && voidTransaction == null) {
            // Only the card-sale branch of this terminal writes this key. It keeps one record per
            // UID, and each new sale overwrites it, so only the latest sale can be reversed.
            val lastTx = prefs.getString("last_card_sale_$scannedText", null)

            if (lastTx != null) {
                voidTransaction = lastTx
                adminError = ""
            } else {
                adminError = "NO CARD SALE FOUND"
            }

            onTagHandled()
            return@LaunchedEffect
        }

        // The amount must be positive and the current tab armed: CHARGE on tab 0, cashier PIN plus
        // CASH or CARD on tab 1, cash-out PIN on tab 2. Tab 3 never allows a payment.
        val allowPayment = amountThebe > 0 && when (selectedTab) {
            0 -> cardSaleReady
            1 -> (topUpUnlocked && topUpReady)
            2 -> cashOutUnlocked
            else -> false
        }

        // Any other tap acts as a balance enquiry. It is marked approved, but the title "CARD
        // BALANCE" tells the result view to show only the message.
        if (!allowPayment) {
            result = PaymentResult(
                approved = true,
                title = "CARD BALANCE",
                previousBalance = cardBalance,
                newBalance = cardBalance,
                message = "Balance: P %.2f".format(cardBalance / 100.0)
            )

            onTagHandled()
            return@LaunchedEffect
        }

        when (selectedTab) {
            1 -> {
                // The fee applies only to an activation. With a fee of 1000 and 5000 entered, an
                // inactive card gets 4000 credited and an active card gets 5000.
                val cardFee = if (registerActivation) cardFeeThebe else 0
                val creditedBalanceThebe = amountThebe - cardFee
                // This can happen here, unlike on the blank-card path. For example, 5.00 entered
                // against a fee of 10.00 leaves -500.
                if (creditedBalanceThebe < 0) {
                    result = PaymentResult(
                        approved = false,
                        title = "AMOUNT TOO LOW",
                        message = "Amount must cover the card fee."
                    )
                    onTagHandled()
                    return@LaunchedEffect
                }
                val previousBalance = registerBalanceThebe
                val newBalance = registerBalanceThebe + creditedBalanceThebe
                // The counter is padded to six digits. Past 999999 it simply gets longer and still
                // parses as a number.
                val newCounter = registerCounter + 1

                // This write also sets the active flag and this event's id, which is how inactive
                // and other-event cards are registered.
                val newData = "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"
                val writeOk = writeNfcText(tag, newData)
                val verifyReadText = if (writeOk) readNfcText(tag) else null
                val verifyOk = writeOk && verifyReadText == newData

                println("TOPUP WRITE: ok=$writeOk verified=$verifyOk data=$newData readBack=$verifyReadText")

                if (verifyOk) {
                    val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                    val timestamp = System.currentTimeMillis()

                    val txRecord =
                        "$transactionId|$eventId|$vendorName|$deviceId|$scannedText|TOP UP|$amountThebe|$previousBalance|$newBalance|UNSYNCED|$timestamp|${operatorId}|${loadShiftId}|$cardFee|$creditedBalanceThebe|$registerActivation||${topUpPaymentMethod}"

                    val current = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                    prefs.edit().putStringSet("offline_transactions", current + txRecord).apply()

                    val updated = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                    pendingSyncCount = updated.count { it.contains("UNSYNCED") }

                    shiftTopUpTotalThebe += amountThebe
                    shiftCardFeesThebe += cardFee

                    val feeText = if (cardFee > 0) {
                        "Card fee: P %.2f".format(cardFee / 100.0)
                    } else {
                        ""
                    }

                    result = PaymentResult(
                        approved = true,
                        title = "TOP UP APPROVED",
                        amountThebe = amountThebe,
                        previousBalance = previousBalance,
                        newBalance = newBalance,
                        transactionId = transactionId,
                        message = feeText
                    )

                    topUpReady = false
                    amountText = ""
                }
            }

            2 -> {
                // A cash out equal to the whole balance is allowed and leaves 0. Only a larger
                // amount is refused.
                if (amountThebe > cardBalance) {
                    result = PaymentResult(
                        approved = false,
                        title = "INSUFFICIENT BALANCE",
                        amountThebe = amountThebe,
                        previousBalance = cardBalance,
                        newBalance = cardBalance,
                        message = "Not enough funds on card"
                    )
                } else {
                    val previousBalance = cardBalance
                    val newBalance = cardBalance - amountThebe
                    // The counter is raised by one on each verified change of balance. A refusal
                    // writes nothing and leaves the counter as it was.
                    val newCounter = cardCounter + 1

                    val newData = "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"
                    val writeOk = writeNfcText(tag, newData)
                    val verifyReadText = if (writeOk) readNfcText(tag) else null
                    val verifyOk = writeOk && verifyReadText == newData

                    println("CASHOUT WRITE: ok=$writeOk verified=$verifyOk data=$newData readBack=$verifyReadText")

                    if (verifyOk) {
                        val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                        val timestamp = System.currentTimeMillis()

                        val txRecord =
                            "$transactionId|$eventId|$vendorName|$deviceId|$scannedText|CASH OUT|$amountThebe|$previousBalance|$newBalance|UNSYNCED|$timestamp|${operatorId}|${loadShiftId}|0|0|false"

                        val current = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                        prefs.edit().putStringSet("offline_transactions", current + txRecord).apply()

                        val updated = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                        pendingSyncCount = updated.count { it.contains("UNSYNCED") }

                        shiftCashOutTotalThebe += amountThebe

                        result = PaymentResult(
                            approved = true,
                            title = "CASH OUT APPROVED",
                            amountThebe = amountThebe,
                            previousBalance = previousBalance,
                            newBalance = newBalance,
                            transactionId = transactionId
                        )

                        // The lock comes back after each approved cash out, and the amount is
                        // cleared.
                        cashOutUnlocked = false
                        amountText = ""
                    }
                }
            }

            0 -> {
                // The inactive check comes before the funds check, so an inactive card is refused
                // even when its balance is enough.
                if (!isCardActive) {
                    result = PaymentResult(
                        approved = false,
                        title = "CARD NOT ACTIVE",
                        previousBalance = cardBalance,
                        newBalance = cardBalance,
                        message = "Top up this card first"
                    )
                } else if (amountThebe > cardBalance) {
                    result = PaymentResult(
                        approved = false,
                        title = "INSUFFICIENT BALANCE",
                        amountThebe = amountThebe,
                        previousBalance = cardBalance,
                        newBalance = cardBalance,
                        message = "Not enough funds on card"
                    )
                } else {
                    val previousBalance = cardBalance
                    val newBalance = cardBalance - amountThebe
                    val newCounter = cardCounter + 1

                    val newData = "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"
                    val writeOk = writeNfcText(tag, newData)
                    val verifyReadText = if (writeOk) readNfcText(tag) else null
                    val verifyOk = writeOk && verifyReadText == newData

                    println("CARD SALE WRITE: ok=$writeOk verified=$verifyOk data=$newData readBack=$verifyReadText")

                    if (verifyOk) {
                        val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                        val timestamp = System.currentTimeMillis()

                        val txRecord =
                            "$transactionId|$eventId|$vendorName|$deviceId|$scannedText|CARD SALE|$amountThebe|$previousBalance|$newBalance|UNSYNCED|$timestamp|${operatorId}|${loadShiftId}|0|0|false"

                        val current = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                        prefs.edit().putStringSet("offline_transactions", current + txRecord).apply()

                        // A separate edit saves the full sale record under the card UID. This is
                        // what the void lookup reads back and what a reversal removes.
                        prefs.edit()
                            .putString("last_card_sale_$scannedText", txRecord)
                            .apply()

                        val updated = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()
                        pendingSyncCount = updated.count { it.contains("UNSYNCED") }

                        result = PaymentResult(
                            approved = true,
                            title = "CARD SALE APPROVED",
                            amountThebe = amountThebe,
                            previousBalance = previousBalance,
                            newBalance = newBalance,
                            transactionId = transactionId
                        )

                        // Disarming CHARGE means the next tap without a new CHARGE only shows the
                        // balance.
                        cardSaleReady = false
                        amountText = ""
                    }
                }
            }
        }

        // Reached on every path through the when, including a failed verify where no result was
        // set; the armed flags then stay as they were for a retry.
        onTagHandled()
    }

    // The LaunchedEffects above are composed before this early return, so scans and the sync loop
    // keep running while cash up is on screen.
    if (showCashUp) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "SHIFT CASH UP",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(text = "Operator: $operatorId - $operatorName")
            Text(text = "Shift: $loadShiftId")

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = "Total Top Ups: P %.2f".format(shiftTopUpTotalThebe / 100.0)
            )

            Text(
                text = "Card Fees: P %.2f".format(shiftCardFeesThebe / 100.0)
            )

            // Wallet credit is gross top-ups minus card fees. For example, 15000 and 2000 show as
            // P 130.00.
            Text(
                text = "Wallet Credit: P %.2f".format((shiftTopUpTotalThebe - shiftCardFeesThebe) / 100.0)
            )

            Text(
                text = "Cash Outs: P %.2f".format(shiftCashOutTotalThebe / 100.0)
            )

            Spacer(modifier = Modifier.height(25.dp))

            // Closing the shift clears the totals, the login and the shift id. cashOutUnlocked and
            // the void state are left unchanged.
            Button(
                onClick = {
                    showCashUp = false
                    shiftTopUpTotalThebe = 0
                    shiftCardFeesThebe = 0
                    shiftCashOutTotalThebe = 0
                    loadShiftId = ""
                    operatorId = ""
                    operatorName = ""
                    loggedIn = false
                    topUpUnlocked = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "CLOSE SHIFT")
            }
        }

        return
    }

    // The set is read from prefs on each recomposition, so records added during a scan appear the
    // next time this view is drawn.
    if (showTransactions) {
        // Newest first: the timestamp is the JSON "timestamp" field, or the first
        // number above 10^12 (epoch millis) in a pipe-separated record.
        val transactions = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .sortedByDescending { record ->
                if (record.trimStart().startsWith("{")) {
                    /**
                     * JSON records are sorted by their timestamp. One that fails to parse sorts as
                     * 0, at the end.
                     */
                    try {
                        JSONObject(record).optLong("timestamp", 0L)
                    } catch (e: Exception) {
                        0L
                    }
                } else {
                    record.split("|")
                        .mapNotNull { it.toLongOrNull() }
                        .firstOrNull { it > 1_000_000_000_000L } ?: 0L
                }
            }

        // The weighted inner column scrolls on its own, which keeps the BACK button fixed below
        // the list.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp)
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = "TRANSACTIONS",
                    style = MaterialTheme.typography.headlineMedium
                )

                Spacer(modifier = Modifier.height(20.dp))

                Text(text = "Stored offline: ${transactions.size}")

                Text(
                    text = if (isSyncing) {
                        "SYNCING..."
                    } else if (isOnline) {
                        "ONLINE • AUTO SYNC EVERY 2 MIN"
                    } else {
                        "OFFLINE • WAITING FOR CONNECTION"
                    }
                )

                Text(text = "Pending sync: $pendingSyncCount")

                Text(text = lastSyncMessage)

                Spacer(modifier = Modifier.height(10.dp))

                Spacer(modifier = Modifier.height(15.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The active filter is drawn as a filled Button and the others as outlined
                    // ones. Each button sets the filter to its own caption.
                    for (name in listOf("ALL", "CARD SALE", "TOP UP")) {
                        if (transactionFilter == name) {
                            Button(
                                onClick = {
                                    transactionFilter = name
                                }
                            ) {
                                Text(text = name)
                            }
                        } else {
                            OutlinedButton(
                                onClick = {
                                    transactionFilter = name
                                }
                            ) {
                                Text(text = name)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    for (name in listOf("CASH OUT", "REVERSAL", "BAR SALES")) {
                        if (transactionFilter == name) {
                            Button(
                                onClick = {
                                    transactionFilter = name
                                }
                            ) {
                                Text(text = name)
                            }
                        } else {
                            OutlinedButton(
                                onClick = {
                                    transactionFilter = name
                                }
                            ) {
                                Text(text = name)
                            }
                        }
                    }
                }

                // Pipe records match only when a whole field equals the type. A JSON record has no
                // "|", so it becomes one part and is matched only through the transactionType
                // check under BAR SALES.
                transactions.filter { record ->
                    val recordParts = record.split("|")
                    when (transactionFilter) {
                        "CARD SALE" -> recordParts.contains("CARD SALE")
                        "TOP UP" -> recordParts.contains("TOP UP")
                        "CASH OUT" -> recordParts.contains("CASH OUT")
                        "REVERSAL" -> recordParts.contains("REVERSAL")
                        "BAR SALES" -> recordParts.contains("MENU SALE") ||
                            recordParts.contains("MANUAL SALE") ||
                            try {
                                val type = JSONObject(record).optString("transactionType")
                                type == "MENU SALE" || type == "MANUAL SALE"
                            } catch (e: Exception) {
                                false
                            }
                        else -> true
                    }
                }.forEach { record ->
                    // Bar records are JSON; they are laid out with "MAIN BAR" at index 2.
                    val parts = if (record.trimStart().startsWith("{")) {
                        try {
                            val obj = JSONObject(record)
                            listOf(
                                obj.optString("transactionId"),
                                obj.optString("eventId"),
                                "MAIN BAR",
                                obj.optString("vendorName"),
                                obj.optString("operatorName"),
                                obj.optString("shiftId"),
                                obj.optString("tagUid"),
                                obj.optString("transactionType"),
                                obj.optInt("amountThebe").toString(),
                                obj.optInt("oldBalance").toString(),
                                obj.optInt("newBalance").toString(),
                                obj.optString("status"),
                                obj.optLong("timestamp").toString()
                            )
                        } catch (e: Exception) {
                            // A record that starts with "{" but fails to parse is split on "|"
                            // like a pipe record.
                            record.split("|")
                        }
                    } else {
                        record.split("|")
                    }

                    // The bar layout is used only for at least 12 parts with "MAIN BAR" at index
                    // 2. Every other record is read with the pipe field positions.
                    val isBarRecord = parts.size >= 12 && parts.getOrNull(2) == "MAIN BAR"

                    // Records shorter than ten parts are left out of the list, though the "Stored
                    // offline" count above includes them.
                    if (parts.size >= 10) {
                        val transactionId = parts[0]
                        val cardUid = if (isBarRecord) parts[6] else parts[4]
                        val type = if (isBarRecord) parts[7] else parts[5]
                        val txAmountThebe = (if (isBarRecord) parts[8] else parts[6]).toIntOrNull() ?: 0
                        val oldBalance = (if (isBarRecord) parts[9] else parts[7]).toIntOrNull() ?: 0
                        val newBalance = (if (isBarRecord) parts[10] else parts[8]).toIntOrNull() ?: 0
                        val status = if (isBarRecord) parts[11] else parts[9]
                        // In the bar layout the timestamp is the last element, index 12, and in
                        // pipe records it is index 10. If it is missing or not a number, "Older
                        // transaction" is shown.
                        val timestamp = if (isBarRecord) {
                            parts.lastOrNull()?.toLongOrNull()
                        } else {
                            parts.getOrNull(10)?.toLongOrNull()
                        }
                        val timeText = if (timestamp != null) {
                            SimpleDateFormat("dd MMM yyyy • HH:mm", Locale.getDefault()).format(Date(timestamp))
                        } else {
                            "Older transaction"
                        }

                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(text = type, style = MaterialTheme.typography.titleMedium)
                                Text(text = timeText)
                                Text(text = "Amount: P %.2f".format(txAmountThebe / 100.0))
                                Text(text = "Balance: P %.2f -> P %.2f".format(oldBalance / 100.0, newBalance / 100.0))
                                if (isBarRecord) {
                                    Text(text = "Vendor: ${parts[3]}")
                                }
                                Text(text = "Card: $cardUid")
                                Text(text = "Transaction: $transactionId")
                                Text(text = "Status: $status")
                            }
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
            }

            Button(
                onClick = {
                    showTransactions = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
            ) {
                Text(text = "BACK")
            }
        }

        return
    }

    // Copied to a local val so the null check below smart-casts; a delegated state property cannot
    // be smart-cast.
    val currentResult = result

    if (currentResult != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(18.dp)
        ) {
            Text(
                text = currentResult.title,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(modifier = Modifier.height(30.dp))

            // Approved results other than a balance enquiry show the amount, both balances and the
            // id, and their message is not displayed, including the fee text on NEW CARD
            // ACTIVATED.
            if (currentResult.approved && currentResult.title != "CARD BALANCE") {
                Text(
                    text = "Amount: P %.2f".format(currentResult.amountThebe / 100.0),
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(modifier = Modifier.height(25.dp))

                Text(text = "Previous balance")
                Text(text = "P %.2f".format(currentResult.previousBalance / 100.0))

                Spacer(modifier = Modifier.height(15.dp))

                Text(
                    text = "NEW BALANCE",
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = "P %.2f".format(currentResult.newBalance / 100.0),
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(modifier = Modifier.height(20.dp))

                Text(text = "Transaction: ${currentResult.transactionId}")
            } else {
                Text(
                    text = currentResult.message,
                    style = if (currentResult.title == "CARD BALANCE") {
                        MaterialTheme.typography.headlineMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    }
                )
            }

            Spacer(modifier = Modifier.height(40.dp))

            // DONE clears only the result and the amount. The armed flags were already cleared on
            // success or kept on purpose after a failure.
            Button(
                onClick = {
                    result = null
                    amountText = ""
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
            ) {
                Text(text = "DONE")
            }
        }

        return
    }

    // The first void step shows the looked-up sale. The view needs voidTransaction set and
    // confirmation not yet given.
    if (selectedTab == 3 && adminUnlocked && voidTransaction != null && !voidConfirmed) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val txParts = voidTransaction!!.split("|")

            Text(
                text = "LAST CARD SALE",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(text = "Transaction: ${txParts[0]}")
            Spacer(modifier = Modifier.height(10.dp))
            // Shows the sale amount from field 6 as P with two decimals, or 0.00 if that field
            // does not parse.
            Text(
                text = "Amount: P%.2f".format((txParts[6].toIntOrNull() ?: 0) / 100.0),
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(modifier = Modifier.height(25.dp))

            // Confirming does not write anything yet. The tag effect writes the refund only when
            // the same card is tapped again.
            Button(
                onClick = {
                    voidConfirmed = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text(text = "CONFIRM VOID")
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Cancel clears the selection but leaves the admin unlock, so the tab goes back to TAP
            // CUSTOMER CARD.
            OutlinedButton(
                onClick = {
                    voidTransaction = null
                    voidConfirmed = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "CANCEL")
            }
        }

        return
    }

    // The view shown while waiting for the original card. adminError reports a wrong card or a
    // failed write from the tag effect.
    if (selectedTab == 3 && adminUnlocked && voidTransaction != null && voidConfirmed) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "TAP SAME CARD TO VOID",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(15.dp))

            Text(text = "Tap the same customer card again to complete the reversal.")

            if (adminError.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = adminError)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // BACK only clears confirmation and keeps the selected sale, which returns to the LAST
            // CARD SALE view.
            OutlinedButton(
                onClick = {
                    voidConfirmed = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "BACK")
            }
        }

        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp)
    ) {
        Text(
            text = "AFRICAN CASHLESS",
            style = MaterialTheme.typography.headlineMedium
        )

        Text(text = "$eventName • $vendorName")
        Text(text = "Device: $deviceId")

        if (loggedIn) {
            Text(text = "Operator: $operatorId - $operatorName")
            Text(text = "Shift: $loadShiftId")
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Switching tabs clears the amount and all void and admin state. cardSaleReady and
        // cashOutUnlocked are left as they are.
        TabRow(selectedTabIndex = selectedTab) {
            listOf("CARD SALE", "TOP UP", "CASH OUT", "VOID").forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = {
                        selectedTab = index
                        amountText = ""
                        adminUnlocked = false
                        adminPin = ""
                        adminError = ""
                        voidTransaction = null
                    },
                    text = { Text(text = title) }
                )
            }
        }

        Spacer(modifier = Modifier.height(30.dp))

        // The locked and void views are checked before the amount form, so the form shows only
        // once the current tab's gate is passed.
        if (selectedTab == 2 && !cashOutUnlocked) {
            Text(
                text = "CASH OUT LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(15.dp))

            Text(text = "Enter Cash Out PIN")

            Spacer(modifier = Modifier.height(10.dp))

            OutlinedTextField(
                value = cashOutPin,
                onValueChange = {
                    cashOutPin = it
                    cashOutPinMessage = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "PIN") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(15.dp))

            // The PIN is compared exactly against "cash_out_pin". Because the entry must also be
            // non-empty, a missing or empty stored PIN never unlocks cash out.
            Button(
                onClick = {
                    val savedPin = prefs.getString("cash_out_pin", "") ?: ""

                    if (cashOutPin.isNotEmpty() && cashOutPin == savedPin) {
                        cashOutUnlocked = true
                        cashOutPinMessage = ""
                    } else {
                        cashOutPinMessage = "Wrong PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text(text = "UNLOCK")
            }

            if (cashOutPinMessage.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = cashOutPinMessage
                )
            }
        } else if (selectedTab == 3 && !adminUnlocked) {
            Text(
                text = "VOID LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(text = "Enter Admin PIN")

            Spacer(modifier = Modifier.height(10.dp))

            OutlinedTextField(
                value = adminPin,
                onValueChange = {
                    adminPin = it
                    adminError = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "Admin PIN") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(15.dp))

            // Checked against "void_pin" with the same non-empty rule, so void stays locked when
            // that key is missing or empty.
            Button(
                onClick = {
                    val savedPin = prefs.getString("void_pin", "") ?: ""

                    if (adminPin.isNotEmpty() && adminPin == savedPin) {
                        adminUnlocked = true
                        adminError = ""
                    } else {
                        adminError = "Wrong PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text(text = "UNLOCK")
            }

            if (adminError.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = adminError)
            }
        } else if (selectedTab == 3 && adminUnlocked && voidTransaction == null) {
            Text(
                text = "TAP CUSTOMER CARD",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(15.dp))

            Text(text = "The system will find the last CARD SALE on this card.")

            if (adminError.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = adminError)
            }

            Spacer(modifier = Modifier.height(20.dp))
        } else if (selectedTab == 1 && !topUpUnlocked) {
            Text(
                text = "TOP UP LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "Enter cashier PIN")
            Spacer(modifier = Modifier.height(10.dp))

            OutlinedTextField(
                value = enteredPin,
                onValueChange = { enteredPin = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "PIN") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            Spacer(modifier = Modifier.height(15.dp))

            // The first operator whose PIN equals the entry wins, so with duplicate PINs the
            // earlier list entry is used. An existing shift id is kept rather than replaced.
            Button(
                onClick = {
                    val operator = operators.firstOrNull { it.second == enteredPin }

                    if (operator != null) {
                        operatorId = operator.first.second
                        operatorName = operator.first.third
                        if (loadShiftId.isEmpty()) {
                            loadShiftId = UUID.randomUUID().toString().take(8).uppercase()
                        }
                        loggedIn = true
                        topUpUnlocked = true
                        pinMessage = ""
                    } else {
                        pinMessage = "Wrong PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text(text = "UNLOCK")
            }

            Spacer(modifier = Modifier.height(15.dp))

            Text(text = pinMessage)

            Spacer(modifier = Modifier.weight(1f))
        } else {
            // The amount form used by an unlocked or ungated tab. Tab 0 has no PIN gate.
            Text(
                text = when (selectedTab) {
                    0 -> "CARD SALE"
                    1 -> "TOP UP"
                    2 -> "CASH OUT"
                    3 -> "VOID"
                    else -> ""
                },
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = when (selectedTab) {
                    0 -> "Enter amount to deduct"
                    1 -> "Enter amount to add"
                    2 -> "Enter amount to cash out"
                    3 -> "Select a card sale to reverse"
                    else -> ""
                }
            )

            Spacer(modifier = Modifier.height(20.dp))

            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = if (selectedTab == 1) "Top up amount" else "Amount") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )

            Spacer(modifier = Modifier.height(30.dp))

            Text(
                text = when (selectedTab) {
                    0 -> "SALE AMOUNT"
                    1 -> "TOP UP AMOUNT"
                    2 -> "CASH OUT AMOUNT"
                    3 -> "VOID AMOUNT"
                    else -> ""
                }
            )

            // Shows the parsed entry with two decimals. Text that does not parse shows P 0.00,
            // matching the 0 that the tag effect would use.
            Text(
                text = "P %.2f".format(amountText.toDoubleOrNull() ?: 0.0),
                style = MaterialTheme.typography.headlineLarge
            )

            Spacer(modifier = Modifier.weight(1f))

            // CHARGE only arms the sale and is disabled while armed. The card is charged when it
            // is tapped.
            if (selectedTab == 0) {
                Button(
                    onClick = {
                        if ((amountText.toDoubleOrNull() ?: 0.0) > 0.0) {
                            cardSaleReady = true
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    enabled = (amountText.toDoubleOrNull() ?: 0.0) > 0.0 && !cardSaleReady
                ) {
                    Text(text = if (cardSaleReady) "WAITING FOR CARD" else "CHARGE")
                }

                Spacer(modifier = Modifier.height(15.dp))
            }

            // CASH and CARD both arm the top-up and differ only in the method recorded. They stay
            // disabled until a successful top-up or leaving the tab clears topUpReady.
            if (selectedTab == 1 && topUpUnlocked) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Button(
                        onClick = {
                            if ((amountText.toDoubleOrNull() ?: 0.0) > 0.0) {
                                topUpPaymentMethod = "CASH"
                                topUpReady = true
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp),
                        enabled = (amountText.toDoubleOrNull() ?: 0.0) > 0.0 && !topUpReady
                    ) {
                        Text(text = "CASH")
                    }

                    Button(
                        onClick = {
                            if ((amountText.toDoubleOrNull() ?: 0.0) > 0.0) {
                                topUpPaymentMethod = "CARD"
                                topUpReady = true
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp),
                        enabled = (amountText.toDoubleOrNull() ?: 0.0) > 0.0 && !topUpReady
                    ) {
                        Text(text = "CARD")
                    }
                }

                Spacer(modifier = Modifier.height(15.dp))
            }

            Text(
                text = "TAP CUSTOMER CARD",
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            Spacer(modifier = Modifier.height(10.dp))

            OutlinedButton(
                onClick = {
                    showTransactions = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "TRANSACTIONS")
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Cash up is offered only once a cashier has logged in, that is, after a TOP UP
            // unlock.
            if (loggedIn) {
                Button(
                    onClick = {
                        showCashUp = true
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "SHIFT CASH UP")
                }

                Spacer(modifier = Modifier.height(10.dp))
            }

            // Unpairing is left entirely to the caller's onUnpair. This screen clears no prefs
            // itself.
            TextButton(
                onClick = onUnpair,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp)
            ) {
                Text(text = "UNPAIR DEVICE")
            }
        }
    }
}
