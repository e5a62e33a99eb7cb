/*
 * Chooses the screen this device shows from values stored in SharedPreferences. With no stored
 * pairing code it shows the pairing screen, whose callback saves the new code and updates local
 * state so the composable recomposes into the paired branch. Once paired, the stored device role
 * selects the vendor POS or the load terminal, and each gets the NFC inputs plus a PIN-guarded
 * unpair action. Any other role shows a reset screen. Every way out of the paired state removes
 * keys from prefs and sets the local pairing code to null, which brings back the pairing screen.
 */
package com.example.africancashless

import android.app.AlertDialog
import android.content.SharedPreferences
import android.nfc.Tag
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
fun AfricanCashlessApp(
    prefs: SharedPreferences,
    scannedTag: String?,
    scannedNfcTag: Tag?,
    readNfcText: (Tag) -> String?,
    writeNfcText: (Tag, String) -> Boolean,
    onTagHandled: () -> Unit
) {
    // Prefs are read only on first composition. Later changes must also be written to pairingCode
    // itself, as the pairing callback and both reset paths do, or the screen will not switch.
    var pairingCode by remember { mutableStateOf(prefs.getString("pairing_code", null)) }

    if (pairingCode == null) {
        PairingScreen(prefs, remember(prefs) {
            { newCode: String ->
                prefs.edit().putString("pairing_code", newCode).apply()
                pairingCode = newCode
            }
        })
    } else {
        // The role is read again from prefs on each recomposition rather than held in state. A
        // missing role becomes an empty string and falls to the else branch.
        val role = prefs.getString("device_role", "") ?: ""
        val context = LocalContext.current

        // Keyed on context and prefs, so the same lambda instance is passed down across
        // recompositions unless either changes.
        val attemptUnpair = remember(context, prefs) {
            {
                val pinInput = EditText(context)
                pinInput.hint = "VOID PIN"
                // Gives a numeric keypad and masks the digits as they are typed.
                pinInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

                AlertDialog.Builder(context)
                    .setTitle("ADMIN PIN REQUIRED")
                    .setMessage("Enter the event VOID PIN to unpair this device.")
                    .setView(pinInput)
                    .setNegativeButton("CANCEL", null)
                    .setPositiveButton("CONTINUE") { _, _ ->
                        val savedPin = prefs.getString("void_pin", "") ?: ""
                        val enteredPin = pinInput.text.toString()

                        // A blank stored PIN never unlocks unpairing
                        if (savedPin.isNotBlank() && enteredPin == savedPin) {
                            // This second confirmation appears only after the PIN matches.
                            // Cancelling it leaves all stored keys in place.
                            AlertDialog.Builder(context)
                                .setTitle("UNPAIR DEVICE?")
                                .setMessage("WARNING:\n\nThis device will need internet access before it can be paired again.\n\nAre you sure you want to unpair?")
                                .setNegativeButton("CANCEL", null)
                                .setPositiveButton("UNPAIR") { _, _ ->
                                    prefs.edit()
                                        .remove("pairing_code")
                                        .remove("event_id")
                                        .remove("event_name")
                                        .remove("vendor_name")
                                        .remove("device_id")
                                        .remove("device_role")
                                        .remove("menu_json")
                                        .remove("card_fee_thebe")
                                        .remove("void_pin")
                                        .remove("cash_out_pin")
                                        .remove("operators_json")
                                        .apply()
                                    // Returning to null recomposes into PairingScreen.
                                    pairingCode = null
                                }
                                .show()
                        } else {
                            Toast.makeText(context, "INCORRECT PIN", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .show()
                // Ending with Unit makes the lambda's type () -> Unit, which matches the onUnpair
                // parameters.
                Unit
            }
        }

        when (role) {
            "VENDOR" -> VendorPOS(
                prefs = prefs,
                scannedTag = scannedTag,
                scannedNfcTag = scannedNfcTag,
                readNfcText = readNfcText,
                writeNfcText = writeNfcText,
                onTagHandled = onTagHandled,
                onUnpair = attemptUnpair
            )
            "LOAD" -> LoadTerminal(
                prefs = prefs,
                scannedTag = scannedTag,
                scannedNfcTag = scannedNfcTag,
                readNfcText = readNfcText,
                writeNfcText = writeNfcText,
                onTagHandled = onTagHandled,
                onUnpair = attemptUnpair
            )
            else -> {
                // No PIN is asked for here. It removes the pairing and event keys but leaves
                // card_fee_thebe, both PINs and operators_json in prefs.
                val hardResetInvalidConfig = remember(prefs) {
                    {
                        prefs.edit()
                            .remove("pairing_code")
                            .remove("event_id")
                            .remove("event_name")
                            .remove("vendor_name")
                            .remove("device_id")
                            .remove("device_role")
                            .remove("menu_json")
                            .apply()
                        pairingCode = null
                    }
                }

                // Nothing calls the reset until the user acts on this screen.
                InvalidConfigurationScreen(onReset = hardResetInvalidConfig)
            }
        }
    }
}
