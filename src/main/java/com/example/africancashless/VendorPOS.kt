/*
 * Runs a vendor point-of-sale screen: VendorPOS reads its pairing and event settings from
 * SharedPreferences, builds sale buttons from a stored JSON menu, and picks one whole-screen view
 * per composition through early returns, in this order: start shift, shift summary, review sale,
 * device totals, payment result, then the main sale screen. A scanned NFC tag comes in as
 * parameters; an effect parses the card text and either passes a charge to processPayment or shows
 * the balance, then calls onTagHandled. A polling loop counts offline records and starts a sync.
 * The rest of the code is a PIN unlock screen, a staged card registration flow and shared buttons.
 */
package com.example.africancashless

import android.content.SharedPreferences
import android.nfc.Tag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun VendorPOS(
    prefs: SharedPreferences,
    scannedTag: String?,
    scannedNfcTag: Tag?,
    readNfcText: (Tag) -> String?,
    writeNfcText: (Tag, String) -> Boolean,
    onTagHandled: () -> Unit,
    onUnpair: () -> Unit
) {
    // These settings are read again on every recomposition, so a value written to prefs, such as
    // vendor_id after pairing, is picked up the next time any state change redraws the screen. A
    // missing key gives an empty string.
    val eventId = prefs.getString("event_id", "") ?: ""
    val eventName = prefs.getString("event_name", "") ?: ""
    val vendorName = prefs.getString("vendor_name", "") ?: ""
    val deviceId = prefs.getString("device_id", "") ?: ""
    val vendorId = prefs.getString("vendor_id", "") ?: ""
    val pairingCode = prefs.getString("pairing_code", "") ?: ""

    // Nothing here reads this set except processPayment, which receives it as an argument.
    val validTags = setOf("041A823AAB1C91")

    // This is the single source of the menu. Its first value comes from prefs and falls back to
    // "{}", which parses to an object with no buttons and so to no products. Assigning a new value
    // triggers a recomposition, and that recomposition re-parses products.
    val menuJsonState = remember {
        mutableStateOf(
            prefs.getString("menu_json", "{}") ?: "{}"
        )
    }

    // Keyed on the pairing code, so this runs again only when the stored code changes. A blank
    // code means no server call.
    LaunchedEffect(pairingCode) {
        if (pairingCode.isBlank()) return@LaunchedEffect

        // The response is used only when the call reports success and the body is non-null. On any
        // other outcome the cached menu and vendor id stay as they are.
        pairDeviceWithServer(pairingCode) { success, response ->
            if (success && response != null) {
                try {
                    val json = JSONObject(response)

                    // A response without a "menu" object stores "{}", which clears the menu.
                    // optInt turns a missing or non-numeric vendorId into 0, and 0 is then stored
                    // as "0".
                    val menuString = json.optJSONObject("menu")?.toString() ?: "{}"

                    // apply() writes in the background. Because the in-memory state is set
                    // directly afterwards, the UI does not wait for the write to finish.
                    prefs.edit()
                        .putString("menu_json", menuString)
                        .putString("vendor_id", json.optInt("vendorId").toString())
                        .apply()

                    // Setting the state after the prefs write makes the new menu appear at once.
                    // It would also appear the next time a shift starts, because that reloads
                    // menu_json.
                    menuJsonState.value = menuString

                } catch (e: Exception) {
                    // A malformed response is only logged. The previous menu and vendor id stay in
                    // place.
                    e.printStackTrace()
                }
            }
        }
    }

    // Parsed on every recomposition. Any exception, for example a non-object entry in "buttons",
    // empties the whole list rather than skipping the bad entry. Example:
    // {"buttons":[{"name":"Beer","priceThebe":2500}]} gives one Product with name Beer, price
    // 2500, type PRODUCT, empty nested buttons text and item id 0.
    val products = try {
        val menuObj = JSONObject(menuJsonState.value)
        val buttonsArray = menuObj.optJSONArray("buttons") ?: JSONArray()

        // getJSONObject throws when an element is not an object, and that throw lands in the catch
        // below.
        MutableList(buttonsArray.length()) { index ->
            val button = buttonsArray.getJSONObject(index)

            Product(
                button.optString("name"),
                button.optInt("priceThebe"),
                button.optString("type", "PRODUCT"),
                button.optJSONArray("buttons")?.toString() ?: "",
                button.optInt("itemId")
            )
        }
    } catch (e: Exception) {
        emptyList<Product>()
    }

    // Buttons of the currently opened menu folder, as a JSON array; blank shows the top level.
    val openFolderJson = remember { mutableStateOf("") }

    // While a folder is open, its own JSON array of buttons is parsed with the same field rules in
    // place of the top-level menu. A folder nested inside it carries its own buttons text. Tapping
    // that nested folder replaces openFolderJson, so the folder state only ever holds one level.
    val parsedItems = if (openFolderJson.value.isBlank()) {
        products
    } else {
        try {
            val array = JSONArray(openFolderJson.value)

            // As above, a single bad element makes this folder's list empty.
            MutableList(array.length()) { index ->
                val obj = array.getJSONObject(index)

                Product(
                    obj.optString("name"),
                    obj.optInt("priceThebe"),
                    obj.optString("type", "PRODUCT"),
                    obj.optJSONArray("buttons")?.toString() ?: "",
                    obj.optInt("itemId")
                )
            }
        } catch (e: Exception) {
            emptyList<Product>()
        }
    }

    // Set by CHARGE. The review screen shows only while this is true and no result is showing. The
    // NFC effect reads it to decide between charging the card and only showing its balance.
    val showChargeScreen = remember { mutableStateOf(false) }
    val operatorName = remember { mutableStateOf("") }
    // Starts true, so the first composition skips the start-shift screen and shows the sale screen
    // with an empty operator and shift id. The start-shift screen appears only after END SHIFT.
    val vendorShiftOpen = remember { mutableStateOf(true) }
    // Set to "SHIFT-" plus the start time in milliseconds. The shift summary matches offline
    // records against this value.
    val shiftId = remember { mutableStateOf("") }
    val showShiftSummary = remember { mutableStateOf(false) }
    // The basket is always replaced with a new list, never changed in place, so every change is
    // seen by the state and redraws the screen.
    val basket = remember { mutableStateOf<List<BasketItem>>(emptyList()) }
    val shiftOperatorInput = remember { mutableStateOf("") }
    val shiftMessage = remember { mutableStateOf("") }
    // 0 means the menu basket and 1 means manual entry. This value picks the amount source in the
    // NFC effect, on the review screen and in canCharge.
    val vendorSelectedTab = remember { mutableStateOf(0) }
    // Raw text in pula, exactly as typed. Where a charge is computed it is converted to thebe by
    // multiplying by 100 and rounding, and text that does not parse counts as 0.
    val manualAmount = remember { mutableStateOf("") }
    // A non-null value takes over the screen with the result view until DONE sets it back to null.
    val paymentResult = remember { mutableStateOf<PaymentResult?>(null) }
    val showEventTotals = remember { mutableStateOf(false) }

    // Written by the polling loop and also handed to syncVendorPendingTransactions, which receives
    // the state holder itself.
    val vendorPendingSyncCount = remember {
        mutableStateOf(0)
    }

    // Handed to syncVendorPendingTransactions together with the pending count.
    val vendorSyncMessage = remember {
        mutableStateOf("Not synced yet")
    }

    val vendorContext = LocalContext.current

    // Declared before every early return, so this loop stays active whichever screen is showing.
    // It is cancelled only when VendorPOS leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            // Checked on every pass, so the loop resumes syncing by itself once the connection
            // returns.
            val hasInternet = hasVendorInternetConnection(vendorContext)

            val existingTransactions =
                prefs.getStringSet("offline_transactions", emptySet())
                    ?: emptySet()

            // A record counts as unsynced when its raw text contains "UNSYNCED" anywhere. Example:
            // with three stored records of which two contain it, the count is 2.
            val unsyncedCount =
                existingTransactions.count { it.contains("UNSYNCED") }

            vendorPendingSyncCount.value = unsyncedCount

            // When there is no connection or nothing to send, the loop checks again after 10 s.
            // After a sync attempt it waits 120 s.
            if (!hasInternet || vendorPendingSyncCount.value <= 0) {
                delay(10000)
                continue
            }

            syncVendorPendingTransactions(
                prefs,
                vendorPendingSyncCount,
                vendorSyncMessage
            )

            delay(120000)
        }
    }

    // Recomputed on every recomposition from the same offline set. A record is kept only if its
    // event id and device id match this device and its type is MENU SALE or MANUAL SALE. Records
    // that are not valid JSON are dropped.
    val deviceEventSales =
        (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .mapNotNull { raw ->
                try {
                    val obj = JSONObject(raw)
                    val txEventId = obj.optString("eventId")
                    val txDeviceId = obj.optString("deviceId")
                    val txType = obj.optString("transactionType")

                    if (txEventId == eventId && txDeviceId == deviceId &&
                        (txType == "MENU SALE" || txType == "MANUAL SALE")
                    ) {
                        obj
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            }

    // Missing amounts count as 0. Example: two sales of 1250 and 800 thebe total 2050, which shows
    // as P 20.50.
    val deviceEventTotal = deviceEventSales.sumOf { it.optInt("amountThebe", 0) }
    val deviceEventCount = deviceEventSales.size

    // The start-shift view. Returning from inside this branch skips everything below it, including
    // the NFC effect, so card taps are not handled while it shows.
    if (!vendorShiftOpen.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("AFRICAN CASHLESS", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(15.dp))
            // Unlike vendorName above, this read falls back to "MAIN BAR" when the key is missing.
            Text(prefs.getString("vendor_name", "MAIN BAR") ?: "MAIN BAR")
            Text("Device: ${prefs.getString("device_id", deviceId) ?: deviceId}")
            Spacer(Modifier.height(35.dp))
            Text("START SHIFT", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(20.dp))

            // Typing also clears any earlier validation message.
            OutlinedTextField(
                value = shiftOperatorInput.value,
                onValueChange = {
                    shiftOperatorInput.value = it
                    shiftMessage.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Operator Name") },
                singleLine = true
            )

            Spacer(Modifier.height(20.dp))

            // The operator is trimmed and must not be blank. On success a new shift id is stamped
            // and the menu is reloaded from prefs, and vendorShiftOpen is set last, after the
            // operator and shift id, so the sale screen starts with them already filled in.
            Button(
                onClick = {
                    val enteredOperator =
                        shiftOperatorInput.value.trim()

                    if (enteredOperator.isBlank()) {
                        shiftMessage.value =
                            "Enter operator name to start shift."

                        // Leaves only the click lambda. The shift stays closed and the message
                        // shows below the button.
                        return@Button
                    }

                    operatorName.value = enteredOperator
                    shiftId.value = "SHIFT-${System.currentTimeMillis()}"
                    menuJsonState.value =
                        prefs.getString("menu_json", menuJsonState.value) ?: menuJsonState.value
                    vendorShiftOpen.value = true
                    shiftMessage.value = ""
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("START SHIFT")
            }

            if (shiftMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(15.dp))
                Text(shiftMessage.value)
            }
        }
        return
    }

    // Matches every offline record whose shiftId equals the current one, whatever its event or
    // transaction type. With an empty shift id, only records whose shiftId is missing or empty
    // match.
    if (showShiftSummary.value) {
        // The vendor's offline sales are JSON records: "shiftId" holds the shift, "amountThebe"
        // the amount.
        val shiftTransactions =
            (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
                .mapNotNull { try { JSONObject(it) } catch (e: Exception) { null } }
                .filter { it.optString("shiftId") == shiftId.value }

        val shiftTransactionCount = shiftTransactions.size
        // The sum is in thebe and shown divided by 100. Example: records of 1500 and 350 show as P
        // 18.50.
        val shiftSalesTotal = shiftTransactions.sumOf { it.optInt("amountThebe") }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("SHIFT SUMMARY", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(20.dp))
            Text("Operator: ${operatorName.value}")
            Text("Device: $deviceId")
            Text("Shift ID: ${shiftId.value}")
            Spacer(Modifier.height(20.dp))
            Text(
                "Transactions: $shiftTransactionCount",
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "Sales Total: P ${String.format("%.2f", shiftSalesTotal / 100.0)}",
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(25.dp))
            Text("END CURRENT SHIFT?", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(25.dp))

            // Stores the report under last_shift_summary, replacing any earlier one, and leaves
            // the offline records in place. Clearing the shift id and operator and closing the
            // shift sends the next composition to the start-shift view.
            Button(
                onClick = {
                    val shiftReport = JSONObject()
                        .put("eventId", eventId)
                        .put("vendorName", vendorName)
                        .put("deviceId", deviceId)
                        .put("shiftId", shiftId.value)
                        .put("operator", operatorName.value)
                        .put("transactions", shiftTransactionCount)
                        .put("totalThebe", shiftSalesTotal)

                    prefs.edit()
                        .putString("last_shift_summary", shiftReport.toString())
                        .apply()

                    shiftId.value = ""
                    operatorName.value = ""
                    showShiftSummary.value = false
                    vendorShiftOpen.value = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("END SHIFT")
            }

            Spacer(Modifier.height(12.dp))

            // Goes back to the sale screen with the shift, basket and amount unchanged.
            OutlinedButton(
                onClick = { showShiftSummary.value = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }
        return
    }

    // Placed after the shift returns, so it is only composed, and taps only handled, while a shift
    // is open and its summary is hidden. It restarts whenever either tag value changes, and it
    // needs both values before it does anything.
    LaunchedEffect(scannedTag, scannedNfcTag) {
        if (scannedTag == null || scannedNfcTag == null) return@LaunchedEffect

        // A null read gives an empty parts list, which falls through to the INVALID CARD DATA
        // result below.
        val cardText = readNfcText(scannedNfcTag)
        println("BAR NFC TAG TEXT: $cardText")

        // The card text is pipe-separated. Example: "AC1|EV9|5000|1|7" gives event EV9, balance
        // 5000, active, and counter 7.
        val parts = cardText?.split("|") ?: emptyList()

        // Fields 2 and 4 must be integers, but field 3 is not checked, so any value other than "1"
        // reads as inactive. Fields after the fifth are ignored.
        if (parts.size >= 5 &&
            parts.getOrNull(0) == "AC1" &&
            parts.getOrNull(2)?.toIntOrNull() != null &&
            parts.getOrNull(4)?.toIntOrNull() != null
        ) {
            val cardEventId = parts[1]
            val balance = parts[2].toInt()
            val active = parts[3] == "1"
            val counter = parts[4].toInt()

            // Only an active card carrying a non-blank, different event id is turned away here.
            // Inactive cards and cards with a blank event go on, and their active flag and event
            // id are passed to processPayment.
            if (active && cardEventId.isNotBlank() && cardEventId != eventId) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "CARD NOT FOR THIS EVENT",
                    previousBalance = 0,
                    newBalance = 0,
                    message = "This card belongs to another event."
                )

                showChargeScreen.value = false
                // Tells the caller the tag has been consumed. Each exit path of this effect calls
                // it once.
                onTagHandled()
                return@LaunchedEffect
            }

            println("BAR CARD DATA: event=$cardEventId balance=$balance active=$active counter=$counter")

            // This uses the same rule as the review screen and canCharge. Example: on the manual
            // tab "12.5" gives 1250, and "abc" gives 0.
            val amountThebe =
                if (vendorSelectedTab.value == 0) {
                    basketTotal(basket)
                } else {
                    ((manualAmount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt()
                }

            // A tap counts as a charge only while the review screen is open and the amount is
            // positive. Any other tap, including one made on the sale screen, just shows the card
            // balance.
            if (showChargeScreen.value && amountThebe > 0) {
                // The arguments are positional. The operator name and shift id are passed as their
                // current string values, and paymentResult is passed as the state holder.
                processPayment(
                    eventId,
                    eventName,
                    writeNfcText,
                    readNfcText,
                    prefs,
                    paymentResult,
                    validTags,
                    vendorSelectedTab,
                    basket,
                    vendorId,
                    vendorName,
                    deviceId,
                    operatorName.value,
                    shiftId.value,
                    scannedTag,
                    amountThebe,
                    scannedNfcTag,
                    balance,
                    counter,
                    active,
                    cardEventId
                )

                // Closing the review screen after the call lets the result view take over once
                // paymentResult is set.
                showChargeScreen.value = false
            } else {
                // A balance check is marked approved with the title CARD BALANCE. The result view
                // uses that exact title to hide the sale fields and to keep the basket when DONE
                // is pressed.
                paymentResult.value = PaymentResult(
                    approved = true,
                    title = "CARD BALANCE",
                    previousBalance = balance,
                    newBalance = balance,
                    message = String.format("Balance: P %.2f", balance / 100.0)
                )
            }

            onTagHandled()
            return@LaunchedEffect
        }

        // Reached when the text is unreadable or fails the format checks above.
        paymentResult.value = PaymentResult(
            approved = false,
            title = "INVALID CARD DATA",
            message = "Card data could not be read correctly. Please tap the card again."
        )

        showChargeScreen.value = false
        onTagHandled()
    }

    // Needs the charge flag and no pending result. Once a result is set, this view gives way to
    // the result view even if the flag is still set.
    if (showChargeScreen.value && paymentResult.value == null) {
        val chargeAmount =
            if (vendorSelectedTab.value == 0) {
                basketTotal(basket)
            } else {
                ((manualAmount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt()
            }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("REVIEW SALE", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(25.dp))

            if (vendorSelectedTab.value == 0) {
                // The line total is computed in thebe before dividing. Example: 3 × a 2500-thebe
                // item gives 7500, which shows as 75.00.
                basket.value.forEach { item ->
                    val lineTotal = String.format(
                        "%.2f",
                        item.product.priceThebe * item.quantity / 100.0
                    )
                    Text("${item.quantity} × ${item.product.name}  P $lineTotal")
                }
            } else {
                Text("MANUAL SALE")
            }

            Spacer(Modifier.height(30.dp))
            Text(
                "TOTAL: P ${String.format("%.2f", chargeAmount / 100.0)}",
                style = MaterialTheme.typography.headlineLarge
            )
            Spacer(Modifier.height(35.dp))
            Text("TAP CUSTOMER CARD ", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(25.dp))

            // Leaves the basket and the manual amount as they are, so CHARGE can be pressed again.
            OutlinedButton(
                onClick = { showChargeScreen.value = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }
        return
    }

    if (showEventTotals.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("DEVICE EVENT TOTALS", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(30.dp))
            Text(
                "Transactions: $deviceEventCount",
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(15.dp))
            Text(
                String.format("Total Sales: P %.2f", deviceEventTotal / 100.0),
                style = MaterialTheme.typography.headlineLarge
            )
            Spacer(Modifier.height(40.dp))

            Button(
                onClick = { showEventTotals.value = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("BACK")
            }
        }
        return
    }

    // Copied into a local so that the DONE click uses the result that was on screen when it was
    // drawn.
    val shownResult = paymentResult.value
    if (shownResult != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(shownResult.title, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(25.dp))

            // Both a sale and a balance check come back approved, so the title is what tells them
            // apart.
            if (shownResult.approved && shownResult.title != "CARD BALANCE") {
                Text(
                    String.format("Sale: P %.2f", shownResult.amountThebe / 100.0),
                    style = MaterialTheme.typography.headlineLarge
                )
                Spacer(Modifier.height(20.dp))
                Text(String.format("Previous balance: P %.2f", shownResult.previousBalance / 100.0))
                Text(
                    String.format("Remaining balance: P %.2f", shownResult.newBalance / 100.0),
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(Modifier.height(20.dp))
                Text("Transaction: ${shownResult.transactionId}")
            } else {
                // Declined results and balance checks show only their message. The balance check
                // uses the larger style.
                Text(
                    shownResult.message,
                    style = if (shownResult.title == "CARD BALANCE") {
                        MaterialTheme.typography.headlineMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    }
                )
            }

            Spacer(Modifier.height(40.dp))

            // Only an approved sale empties the basket and the manual amount. After a decline they
            // stay, so the same sale can be charged again.
            Button(
                onClick = {
                    if (shownResult.approved && shownResult.title != "CARD BALANCE") {
                        basket.value = emptyList()
                        manualAmount.value = ""
                    }
                    paymentResult.value = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(65.dp)
            ) {
                Text("DONE")
            }
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp)
    ) {
        Text("AFRICAN CASHLESS", style = MaterialTheme.typography.titleMedium)
        Text(vendorName, style = MaterialTheme.typography.titleLarge)
        Text("Device: $deviceId")
        Spacer(Modifier.height(8.dp))

        // Tab 1 (manual) is shown first, tab 0 (menu) second.
        TabRow(
            selectedTabIndex = when (vendorSelectedTab.value) {
                // Maps the menu state 0 to tab position 1 and the manual state 1 to position 0.
                // Any other value passes through unchanged.
                0 -> 1
                1 -> 0
                else -> vendorSelectedTab.value
            }
        ) {
            Tab(
                selected = vendorSelectedTab.value == 1,
                onClick = { vendorSelectedTab.value = 1 },
                text = { Text("MANUAL") }
            )
            Tab(
                selected = vendorSelectedTab.value == 0,
                onClick = { vendorSelectedTab.value = 0 },
                text = { Text("MENU") }
            )
        }

        Spacer(Modifier.height(12.dp))

        if (vendorSelectedTab.value == 0) {
            if (openFolderJson.value.isNotBlank()) {
                // BACK always returns to the top level, even from a nested folder, because only
                // one folder string is kept.
                Button(
                    onClick = { openFolderJson.value = "" },
                    modifier = Modifier.fillMaxWidth(0.65f)
                ) {
                    Text("BACK")
                }
                Spacer(Modifier.height(10.dp))
            }

            // Three buttons per row. The last row may hold one or two.
            parsedItems.chunked(3).forEach { rowProducts ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    rowProducts.forEach { product ->
                        Button(
                            onClick = {
                                if (product.buttons.isNotBlank()) {
                                    openFolderJson.value = product.buttons
                                } else {
                                    // The match uses Product's ==, so what counts as the same item
                                    // depends on how Product defines equality.
                                    val existing = basket.value.find { it.product == product }
                                    basket.value =
                                        if (existing != null) {
                                            // Rebuilds the list in the same order, with only the
                                            // matched line's quantity raised by one. Example:
                                            // tapping Beer twice gives one line, 2 × Beer.
                                            basket.value.map {
                                                if (it.product == product) {
                                                    BasketItem(it.product, it.quantity + 1)
                                                } else {
                                                    it
                                                }
                                            }
                                        } else {
                                            // A new product goes at the end with quantity 1.
                                            basket.value + BasketItem(product, 1)
                                        }
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .padding(4.dp)
                                .height(80.dp)
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(product.name)
                                // A zero or missing price hides the price line.
                                if (product.priceThebe > 0) {
                                    Text(String.format("P %.2f", product.priceThebe / 100.0))
                                }
                            }
                        }
                    }

                    // One product alone gets a spacer of equal weight, so it takes half the row. A
                    // row of two has no spacer and is also split in half. A full row splits into
                    // thirds.
                    if (rowProducts.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Text("CURRENT SALE", style = MaterialTheme.typography.titleMedium)

            // A LazyColumn inside a verticalScroll column must have a bounded height to lay out.
            // The 240 dp cap provides that.
            LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                items(basket.value) { item ->
                    Text("${item.quantity} × ${item.product.name}")
                }
            }

            Text(
                String.format("TOTAL: P %.2f", basketTotal(basket) / 100.0),
                style = MaterialTheme.typography.headlineMedium
            )

            OutlinedButton(
                onClick = { basket.value = emptyList() },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CLEAR SALE")
            }
        } else {
            Spacer(Modifier.height(25.dp))
            Text("MANUAL TRANSACTION", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(20.dp))

            // Any text is accepted here. Text that does not parse is treated as 0 in the totals
            // and in canCharge.
            OutlinedTextField(
                value = manualAmount.value,
                onValueChange = { manualAmount.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Amount (P)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )

            Spacer(Modifier.weight(1f))

            // This total shows the typed pula value directly, without the thebe conversion used
            // for charging.
            Text(
                String.format("TOTAL: P %.2f", manualAmount.value.toDoubleOrNull() ?: 0.0),
                style = MaterialTheme.typography.headlineMedium
            )
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "REVIEW SALE BEFORE CHARGE",
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(6.dp))

        // CHARGE is enabled only for a positive amount: a basket total above 0 on the menu tab, or
        // a parsed value above 0 on the manual tab.
        val canCharge =
            if (vendorSelectedTab.value == 0) {
                basketTotal(basket) > 0
            } else {
                (manualAmount.value.toDoubleOrNull() ?: 0.0) > 0.0
            }

        // Only opens the review screen. The card tap that follows is what the NFC effect charges.
        Button(
            onClick = { showChargeScreen.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = canCharge
        ) {
            Text("CHARGE")
        }

        Button(
            onClick = { showEventTotals.value = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("DEVICE TOTALS")
        }

        // Opens the summary view. The shift is actually ended there.
        Button(
            onClick = { showShiftSummary.value = true },
            modifier = Modifier.fillMaxWidth(),
            content = Labels.endShiftCashUpLabel
        )

        Spacer(Modifier.height(10.dp))

        // Unpairing is left entirely to the caller's callback.
        TextButton(
            onClick = onUnpair,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 24.dp)
        ) {
            Text("UNPAIR DEVICE")
        }
    }
}

/**
 * Shows a PIN entry form. Pressing Unlock compares the entry with expectedPin exactly, with no
 * trimming, and calls onUnlocked on a match. A mismatch shows an error and empties the field.
 * Cancel switches to CancelledScreen, and that choice is remembered, so this instance offers no
 * way back to the form.
 */
@Composable
fun SecureUnlockScreen(
    expectedPin: String,
    onUnlocked: () -> Unit
) {
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val cancelled = remember { mutableStateOf(false) }

    if (cancelled.value) {
        CancelledScreen()
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Enter Security PIN",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(40.dp))

        OutlinedTextField(
            value = pin.value,
            onValueChange = { pin.value = it },
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(error.value)
        }

        Spacer(Modifier.height(25.dp))

        // A wrong PIN clears the field, so each attempt starts from empty, and the error stays
        // shown until the next correct entry.
        Button(
            onClick = {
                if (pin.value == expectedPin) {
                    onUnlocked()
                } else {
                    error.value = "Wrong PIN!"
                    pin.value = ""
                }
            }
        ) {
            Text("Unlock")
        }

        Spacer(Modifier.height(15.dp))

        TextButton(
            onClick = {
                cancelled.value = true
            }
        ) {
            Text("Cancel")
        }
    }
}

/**
 * Shows a fixed closing message.
 */
@Composable
fun CancelledScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Cancelled",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(20.dp))

        Text("Return the phone to the cashier.")

        Spacer(Modifier.height(15.dp))

        Text(
            text = "Thank you!",
            style = MaterialTheme.typography.headlineMedium
        )
    }
}

/**
 * Walks through card registration in stages: stage 0 asks whether to register with a fob (1) or a
 * ticket (2), and both of those lead to stage 3, which waits for a card. Fob and ticket entries
 * are both checked with registerValidateFob. An effect watching the stage and the scanned tag
 * reports the outcome through onCardRegistered. Cancel calls onCancel at every stage except stage
 * 3.
 */
@Composable
fun RegisterCardScreen(
    scannedCustomerTag: Tag?,
    validFob: String,
    validTicket: String,
    onCancel: () -> Unit,
    onCardRegistered: (String, String) -> Unit
) {
    // 0 = choose, 1 = fob entry, 2 = ticket entry, 3 = waiting for a card.
    val stage = remember { mutableStateOf(0) }

    val fobUid = remember { mutableStateOf("") }
    val ticketNumber = remember { mutableStateOf("") }
    // Shared by the fob and ticket stages. Typing in either field clears it.
    val errorMessage = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize()
            .navigationBarsPadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when (stage.value) {
            0 -> {
                Text("Register Card", fontSize = 46.sp)
                Spacer(Modifier.height(45.dp))
                Text("Register with Fob?", fontSize = 36.sp)

                Spacer(Modifier.height(35.dp))

                ForwardButton(
                    text = "YES",
                    onClick = { stage.value = 1 },
                    widthFraction = 0.75f,
                    backgroundColor = Color(0xFF2E7D32)
                )

                Spacer(Modifier.height(20.dp))

                ForwardButton(
                    text = "NO",
                    onClick = { stage.value = 2 },
                    widthFraction = 0.75f,
                    backgroundColor = Color(0xFF757575)
                )

                Spacer(Modifier.height(20.dp))

                // On stage 0 the BACK button has an empty handler, so only CANCEL does anything.
                BackCancelRow(
                    onBack = {},
                    onCancel = onCancel,
                    enabled = true
                )
            }

            1 -> {
                Text("Enter Fob Number", fontSize = 42.sp)
                Spacer(Modifier.height(35.dp))

                OutlinedTextField(
                    value = fobUid.value,
                    onValueChange = {
                        fobUid.value = it
                        errorMessage.value = ""
                    },
                    modifier = Modifier.fillMaxWidth()
                        .height((72 * 0.85f).dp),
                    singleLine = false,
                    textStyle = MaterialTheme.typography.headlineSmall,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    label = {
                        Text("Fob Number")
                    }
                )

                if(errorMessage.value.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(errorMessage.value)
                }

                Spacer(Modifier.height(25.dp))

                ForwardButton(
                    text = "CONTINUE",
                    onClick = {
                        if(registerValidateFob(
                            entered = fobUid.value,
                            validFob = validFob
                        )) {
                            // Stage 3 is reached only after the entry matches.
                            stage.value = 3
                            errorMessage.value = ""
                        } else {
                            errorMessage.value = "Invalid Fob"
                        }
                    },
                    widthFraction = 0.75f
                )

                Spacer(Modifier.height(20.dp))

                BackCancelRow(
                    onBack = {stage.value = 0},
                    onCancel = onCancel
                )
            }

            2 -> {
                Text("Enter Ticket Number", fontSize = 42.sp)
                Spacer(Modifier.height(35.dp))

                OutlinedTextField(
                    value = ticketNumber.value,
                    onValueChange = {
                        ticketNumber.value = it
                        errorMessage.value = ""
                    },
                    modifier = Modifier.fillMaxWidth()
                        .height((72 * 0.85f).dp),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.headlineSmall,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    label = {
                        Text("Ticket Number")
                    }
                )

                if (errorMessage.value.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(errorMessage.value)
                }

                Spacer(Modifier.height(25.dp))

                ForwardButton(
                    text = "CONTINUE",
                    onClick = {
                        if (registerValidateFob(
                                entered = ticketNumber.value,
                                validFob = validTicket
                            )) {
                                stage.value = 3
                                errorMessage.value = ""
                            } else {
                            errorMessage.value = "Invalid Ticket"
                        }
                    },
                    widthFraction = 0.75f
                )

                Spacer(Modifier.height(20.dp))

                BackCancelRow(
                    onBack = { stage.value = 0 },
                    onCancel = onCancel
                )
            }

            3 -> {
                Text("Tap Card to Register", fontSize = 44.sp)
                Spacer(Modifier.height(50.dp))

                Text("Waiting for card...", fontSize = 32.sp)

                Spacer(Modifier.height(50.dp))

                // Goes back to the first stage. The fob and ticket text already entered is kept.
                Button(onClick = { stage.value = 0}) {
                    Text("BACK")
                }
            }
        }

        // Report the registration once a card is scanned at the final stage
        LaunchedEffect(stage.value, scannedCustomerTag) {
            // Runs again whenever the stage or the tag changes. A tag that is still non-null from
            // an earlier scan is reported as soon as stage 3 is entered, without a new tap.
            if(stage.value == 3 && scannedCustomerTag != null) {

                val success =
                    true

                // Builds the summary from the tag's UID.
                val summary =
                    registerCardSummary(
                        scannedCustomerTag
                    )

                if(success) {
                    onCardRegistered(
                        "REGISTERED",
                        summary
                    )
                } else {
                    onCardRegistered(
                        "ERROR",
                        "Could not register card."
                    )
                }
            }
        }
    }
}

/**
 * Compares the two values ignoring letter case and surrounding whitespace. Example: " ab12 "
 * matches "AB12". The ticket stage uses the same check.
 */
fun registerValidateFob(
    entered: String,
    validFob: String
): Boolean {
    return entered.uppercase().trim() == validFob.uppercase().trim()
}

/**
 * Produces "CARD READY", then the UID line, then a trailing blank line.
 */
fun registerCardSummary(
    tag: Tag
): String {
    return buildString {
        append("CARD READY\n")
        append("UID: ${scannedCardUid(tag)}\n")
        append("\n")
    }
}

/**
 * Two equal-width buttons. The enabled flag applies to both of them.
 */
@Composable
fun BackCancelRow(
    enabled: Boolean = true,
    onBack: () -> Unit,
    onCancel: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier.fillMaxWidth()
    ) {
        Button(
            onClick = onBack,
            enabled = enabled,
            modifier = Modifier.weight(1f).height(72.dp * 0.85f)
        ) {
            Text(
                text = "BACK",
                fontSize = 24.sp
            )
        }

        Spacer(Modifier.height(20.dp))

        Button(
            onClick = onCancel,
            enabled = enabled,
            modifier = Modifier.weight(1f).height(72.dp * 0.85f)
        ) {
            Text(
                text = "CANCEL",
                fontSize = 24.sp
            )
        }
    }
    }

/**
 * A button that takes a fraction of the available width and shows large text. Its container color
 * comes from backgroundColor.
 */
@Composable
fun ForwardButton(
    text: String,
    onClick: () -> Unit,
    widthFraction: Float,
    backgroundColor: Color = Color.Unspecified
) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = backgroundColor),
        modifier = Modifier.fillMaxWidth(widthFraction).height(72.dp * 0.85f)
    ) {
        Text(text = text, fontSize = 24.sp)
    }
}

// The tag's UID in hex, formed as MainActivity's reader callback forms it.
fun scannedCardUid(tag: Tag): String = tag.id.joinToString("") { "%02X".format(it) }
