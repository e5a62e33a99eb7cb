package com.example.africancashless

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.math.roundToInt

// Switches the terminal to void mode (step 3) and clears the amount and void state.
private fun resetLoadTerminal(

    loadStep: MutableState<Int>,

    loadAmount: MutableState<String>,

    loadReady: MutableState<Boolean>,

    loadMessage: MutableState<String>,

    loadCardData: MutableState<String>,

    loadRecord: MutableState<String?>

) {

    setLoadStep(loadStep, 3)

    setLoadText4(loadAmount, "")

    setLoadFlag7(loadReady, false)

    setLoadText9(loadMessage, "")

    setLoadText10(loadCardData, "")

    setLoadText11(loadRecord, null)

}

private fun onCashOutPinChanged(

    pin: String,

    pinInput: MutableState<String>,

    pinError: MutableState<String>

) {

    setLoadText7(pinInput, pin)

    // Any edit clears the previous error, so it only shows until the user types again.
    setLoadText8(pinError, "")

}

private fun checkCashOutPin(

    prefs: SharedPreferences,

    pinInput: MutableState<String>,

    pinUnlocked: MutableState<Boolean>,

    pinError: MutableState<String>

) {

    // A missing key reads as "", and an empty stored PIN never unlocks, so cash out stays locked
    // until a PIN has been saved.
    val saved = prefs.getString("cash_out_pin", "") ?: ""

    if (saved.isNotEmpty() && getLoadText4(pinInput) == saved) {

        setLoadFlag6(pinUnlocked, true)

        // The entry is cleared only on success; a wrong PIN stays in the field next to the error.
        setLoadText7(pinInput, "")

        setLoadText8(pinError, "")

    } else {

        setLoadText8(pinError, "INVALID CASH OUT PIN")

    }

}

private fun onVoidPinChanged(

    pin: String,

    voidPinInput: MutableState<String>,

    voidPinError: MutableState<String>

) {

    setLoadText9(voidPinInput, pin)

    setLoadText10(voidPinError, "")

}

private fun checkVoidPin(

    prefs: SharedPreferences,

    voidPinInput: MutableState<String>,

    voidUnlocked: MutableState<Boolean>,

    voidPinError: MutableState<String>

) {

    // An empty or missing admin PIN never unlocks void, in the same way as the cash out PIN.
    val adminPin = prefs.getString("void_pin", "") ?: ""

    if (adminPin.isNotEmpty() && getLoadText5(voidPinInput) == adminPin) {

        setLoadFlag7(voidUnlocked, true)

        setLoadText9(voidPinInput, "")

        setLoadText10(voidPinError, "")

    } else {

        setLoadText10(voidPinError, "INVALID ADMIN PIN")

    }

}

private fun onPinEntered(

    value: String,

    loadPin: MutableState<String>

) {

    setLoadText5(loadPin, value)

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

    // If several entries share a PIN, the first one in list order wins.
    val match = list.find { it.second == getLoadText3(loadPin) }

    if (match != null) {

        // Only the second and third parts of the triple are used here; the first is ignored.
        setLoadText1(merchantName, match.first.second)

        setLoadText2(userName, match.first.third)

        // An id that is already set is kept across later sign-ins.
        if (getLoadText1(userId).isBlank()) {

            // The first 8 characters of a UUID string are hex digits, so this gives an id such as
            // "3F2A9C1B" with no hyphen.
            setLoadText3(userId, UUID.randomUUID().toString().take(8).uppercase())

        }

        setLoadFlag1(authenticated, true)

        setLoadFlag3(loadReady, true)

        // The PIN is cleared only after a match; a failed attempt keeps it in the field.
        setLoadText5(loadPin, "")

        setLoadText12(loadError, "")

    } else {

        setLoadText12(loadError, "INCORRECT PIN")

    }

}

private fun onAmountChanged(

    value: String,

    loadAmount: MutableState<String>

) {

    setLoadText4(loadAmount, value)

}

@Composable
private fun AmountLabel(loadStep: MutableState<Int>) {

    // Only steps 0 to 3 have a label; any other step shows nothing.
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

    // The text is read as an amount in major units and rounded to hundredths, so "12.5" gives 1250
    // and enables, while "0.004" gives 0 and does not. Blank or unparsable text counts as 0. The
    // flag is only ever set here, never cleared.
    if (((getLoadText2(loadAmount).toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {

        setLoadFlag5(loadReady, true)

    }

}

@Composable
private fun RowScope.ChargeLabel(loadReady: MutableState<Boolean>) {

    Text(if (getLoadFlag1(loadReady)) "READY - TAP CARD" else "CHARGE")

}

private fun selectCashPayment(

    loadAmount: MutableState<String>,

    loadMethod: MutableState<String>,

    loadMethodSelected: MutableState<Boolean>

) {

    // No method is recorded until the amount rounds to at least one hundredth, so an empty or zero
    // amount leaves both the method and its flag unchanged.
    if (((getLoadText2(loadAmount).toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {

        setLoadText6(loadMethod, "CASH")

        setLoadFlag4(loadMethodSelected, true)

    }

}

private fun selectCardPayment(

    loadAmount: MutableState<String>,

    loadMethod: MutableState<String>,

    loadMethodSelected: MutableState<Boolean>

) {

    if (((getLoadText2(loadAmount).toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {

        setLoadText6(loadMethod, "CARD")

        setLoadFlag4(loadMethodSelected, true)

    }

}

private fun onOpenDialog(loadSelectMethodDialog: MutableState<Boolean>) {

    setLoadFlag8(loadSelectMethodDialog, true)

}

private fun onOpenPinDialog(showPinDialog: MutableState<Boolean>) {

    setLoadFlag2(showPinDialog, true)

}

private fun setAppText(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setPairingText1(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setPairingText2(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVendorText1(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVendorText2(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVendorText3(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVendorText4(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setBasketItems(state: MutableState<List<BasketItem>>, value: List<BasketItem>) {

    state.value = value

}

private fun setVendorText5(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVendorText6(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVendorText7(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setVendorResult(state: MutableState<PaymentResult>, value: PaymentResult) {

    state.value = value

}

private fun setVendorText8(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText1(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText2(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText3(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText4(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText5(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText6(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText7(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText8(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText9(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText10(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText11(state: MutableState<String?>, value: String?) {

    state.value = value

}

private fun setLoadText12(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText13(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadText14(state: MutableState<String>, value: String) {

    state.value = value

}

private fun setLoadResult(state: MutableState<PaymentResult>, value: PaymentResult) {

    state.value = value

}

private fun getLoadText1(state: MutableState<String>): String {

    return state.value

}

private fun getLoadText2(state: MutableState<String>): String {

    return state.value

}

private fun getLoadText3(state: MutableState<String>): String {

    return state.value

}

private fun getLoadText4(state: MutableState<String>): String {

    return state.value

}

private fun getLoadText5(state: MutableState<String>): String {

    return state.value

}

private fun getLoadFlag1(state: MutableState<Boolean>): Boolean {

    return state.value

}

private fun getLoadStep(state: MutableState<Int>): Int {

    return state.value

}

private fun setLoadStep(state: MutableState<Int>, value: Int) {

    state.value = value

}

private fun setLoadFlag1(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadFlag2(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadFlag3(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadFlag4(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadFlag5(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadFlag6(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadFlag7(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}

private fun setLoadFlag8(state: MutableState<Boolean>, value: Boolean) {

    state.value = value

}
