/*
 * Holds the event handlers for a payment terminal's Compose screen, along with one-line get/set
 * wrappers around the MutableState objects the caller passes in, so no screen state is owned here.
 * Handlers read and write state only through those wrappers, and each write is a Compose state
 * write that recomposes whatever reads it. Two PIN gates compare typed input with values stored in
 * SharedPreferences, and sign-in matches a PIN against a caller-supplied list. Amount-driven
 * actions go ahead only when the typed amount rounds to at least one hundredth.
 */
package com.example.africancashless

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.math.roundToInt

// Switches the terminal to void mode (step 3) and clears the amount and void state.
private fun switchToVoid(

    loadStep: MutableState<Int>,

    loadAmount: MutableState<String>,

    voidUnlocked: MutableState<Boolean>,

    voidPinInput: MutableState<String>,

    voidPinError: MutableState<String>,

    voidTransaction: MutableState<String?>

) {

    // Step 3 is the value AmountLabel shows as "Void amount"; resetting the unlock flag here means
    // the admin PIN must be entered again on every switch into void mode.
    setLoadStep(loadStep, 3)

    setLoadAmount(loadAmount, "")

    setVoidUnlocked(voidUnlocked, false)

    setVoidPinInput(voidPinInput, "")

    setVoidPinError(voidPinError, "")

    setVoidTransaction(voidTransaction, null)

}

/**
 * Each edit stores the new text and blanks the error, so an "INVALID CASH OUT PIN" message
 * disappears as soon as the user types again.
 */
private fun onCashOutPinChanged(

    pin: String,

    pinInput: MutableState<String>,

    pinError: MutableState<String>

) {

    setCashOutPinInput(pinInput, pin)

    setCashOutPinError(pinError, "")

}

private fun checkCashOutPin(

    prefs: SharedPreferences,

    pinInput: MutableState<String>,

    pinUnlocked: MutableState<Boolean>,

    pinError: MutableState<String>

) {

    // A missing key or a null result both become an empty string, and the isNotEmpty test below
    // then keeps cash out locked until a PIN has been saved, so empty input can never match.
    val saved = prefs.getString("cash_out_pin", "") ?: ""

    if (saved.isNotEmpty() && getCashOutPinInput(pinInput) == saved) {

        setCashOutUnlocked(pinUnlocked, true)

        // Input is cleared only on success; on failure it stays in state next to the error
        // message.
        setCashOutPinInput(pinInput, "")

        setCashOutPinError(pinError, "")

    } else {

        setCashOutPinError(pinError, "INVALID CASH OUT PIN")

    }

}

private fun onVoidPinChanged(

    pin: String,

    voidPinInput: MutableState<String>,

    voidPinError: MutableState<String>

) {

    // Mirrors the cash-out handler, but writes to the separate void input and error states.
    setVoidPinInput(voidPinInput, pin)

    setVoidPinError(voidPinError, "")

}

private fun checkVoidPin(

    prefs: SharedPreferences,

    voidPinInput: MutableState<String>,

    voidUnlocked: MutableState<Boolean>,

    voidPinError: MutableState<String>

) {

    // Void checks its own "void_pin" key, so the two gates are independent and unlocking one
    // leaves the other locked.
    val adminPin = prefs.getString("void_pin", "") ?: ""

    if (adminPin.isNotEmpty() && getVoidPinInput(voidPinInput) == adminPin) {

        setVoidUnlocked(voidUnlocked, true)

        setVoidPinInput(voidPinInput, "")

        setVoidPinError(voidPinError, "")

    } else {

        setVoidPinError(voidPinError, "INVALID ADMIN PIN")

    }

}

private fun onPinEntered(

    value: String,

    loadPin: MutableState<String>

) {

    // Only stores the typed value; matching happens later in matchPin.
    setLoadPin(loadPin, value)

}

// Signs in the entry whose PIN matches; a short random id is assigned if none is set yet.
private fun matchPin(

    list: List<Pair<Triple<String, String, String>, String>>,

    loadPin: MutableState<String>,

    merchantName: MutableState<String>,

    userName: MutableState<String>,

    userId: MutableState<String>,

    authenticated: MutableState<Boolean>,

    loadReady: MutableState<Boolean>,

    loadError: MutableState<String>

) {

    // The second field of each pair is the PIN, and find takes the first entry that matches, so
    // when two entries share a PIN the earlier one wins; the Triple supplies the merchant name
    // (second) and the user name (third).
    val match = list.find { it.second == getLoadPin(loadPin) }

    if (match != null) {

        setMerchantName(merchantName, match.first.second)

        setUserName(userName, match.first.third)

        if (getUserId(userId).isBlank()) {

            // A UUID such as "3f2a9c1e-…" becomes "3F2A9C1E": its first eight hex characters,
            // uppercased. Because the id is set only when blank, it survives later sign-ins.
            setUserId(userId, UUID.randomUUID().toString().take(8).uppercase())

        }

        setAuthenticated(authenticated, true)

        // ChargeLabel reads this same flag, so after a sign-in it shows "READY - TAP CARD".
        setLoadReady(loadReady, true)

        setLoadPin(loadPin, "")

        setLoadError(loadError, "")

    } else {

        setLoadError(loadError, "INCORRECT PIN")

    }

}

private fun onAmountChanged(

    value: String,

    loadAmount: MutableState<String>

) {

    setLoadAmount(loadAmount, value)

}

@Composable
private fun AmountLabel(loadStep: MutableState<Int>) {

    // There is no else branch, so any step outside 0 to 3 shows no label at all.
    when (getLoadStep(loadStep)) {

        0 -> Text("Sale amount (P)")

        1 -> Text("Top up amount (P)")

        2 -> Text("Cash out amount (P)")

        3 -> Text("Void amount")

    }

}

private fun enableCharge(

    loadAmount: MutableState<String>,

    loadReady: MutableState<Boolean>

) {

    // The amount is scaled to hundredths and rounded, so "0.004" gives 0 and does nothing, while
    // "0.005" gives 0.5, which rounds to 1 and enables. Empty or non-numeric text parses to 0.0,
    // and this call only ever sets the flag to true.
    if (((getLoadAmount(loadAmount).toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {

        setLoadReady(loadReady, true)

    }

}

@Composable
private fun RowScope.ChargeLabel(loadReady: MutableState<Boolean>) {

    Text(if (getLoadReady(loadReady)) "READY - TAP CARD" else "CHARGE")

}

private fun selectCashPayment(

    loadAmount: MutableState<String>,

    loadMethod: MutableState<String>,

    loadMethodSelected: MutableState<Boolean>

) {

    // Uses the same hundredths threshold as enableCharge; below it the method and the selected
    // flag are left untouched.
    if (((getLoadAmount(loadAmount).toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {

        setLoadMethod(loadMethod, "CASH")

        setLoadMethodSelected(loadMethodSelected, true)

    }

}

private fun selectCardPayment(

    loadAmount: MutableState<String>,

    loadMethod: MutableState<String>,

    loadMethodSelected: MutableState<Boolean>

) {

    if (((getLoadAmount(loadAmount).toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {

        // The method is stored as the plain string "CARD", or "CASH" in the cash variant.
        setLoadMethod(loadMethod, "CARD")

        setLoadMethodSelected(loadMethodSelected, true)

    }

}

private fun onOpenDialog(loadSelectMethodDialog: MutableState<Boolean>) {

    // Only opens the dialog; these handlers never set the flag back to false.
    setLoadSelectMethodDialog(loadSelectMethodDialog, true)

}

private fun onOpenPinDialog(showPinDialog: MutableState<Boolean>) {

    setShowPinDialog(showPinDialog, true)

}

/**
 * Each setter writes straight to Compose state with no validation, and readers recompose on the
 * next frame.
 */
private fun setBasketItems(state: MutableState<List<BasketItem>>, value: List<BasketItem>) {

    state.value = value

}

private fun setVendorResult(state: MutableState<PaymentResult>, value: PaymentResult) {

    state.value = value

}

private fun setMerchantName(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setUserName(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setUserId(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadAmount(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadPin(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadMethod(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setCashOutPinInput(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setCashOutPinError(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVoidPinInput(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVoidPinError(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVoidTransaction(state: MutableState<String?>, value: String?) {

    state.value = value

}

private fun setLoadError(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadResult(state: MutableState<PaymentResult>, value: PaymentResult) {

    state.value = value

}

/**
 * Getters return the current value; a read inside a composable such as AmountLabel or ChargeLabel
 * subscribes it to later changes.
 */
private fun getUserId(state: MutableState<String>): String {

    return state.value

}

private fun getLoadAmount(state: MutableState<String>): String {

    return state.value

}

private fun getLoadPin(state: MutableState<String>): String {

    return state.value

}

private fun getCashOutPinInput(state: MutableState<String>): String {

    return state.value

}

private fun getVoidPinInput(state: MutableState<String>): String {

    return state.value

}

private fun getLoadReady(state: MutableState<Boolean>): Boolean {

    return state.value

}

private fun getLoadStep(state: MutableState<Int>): Int {

    return state.value

}

private fun setLoadStep(state: MutableState<Int>, value: Int) {

    state.value = value

}

private fun setAuthenticated(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setShowPinDialog(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadReady(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadMethodSelected(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setCashOutUnlocked(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setVoidUnlocked(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadSelectMethodDialog(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}
