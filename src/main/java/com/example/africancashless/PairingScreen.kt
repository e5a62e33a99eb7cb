/*
 * Two full-screen Compose views handle device setup: a pairing form and a configuration-error
 * screen. The form keeps the typed code and an error message in remembered state and hands the
 * normalized code to pairDeviceWithServer. From its callback it either saves the returned settings
 * to the supplied SharedPreferences and then calls onPaired with the code, or sets the error
 * message. The error screen only forwards its button click to onReset.
 */
package com.example.africancashless

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Shows the pairing screen. The user types a pairing code, which is sent to the
 * server; on success the returned settings are saved and [onPaired] is called.
 */
@Composable
fun PairingScreen(
    prefs: SharedPreferences,
    onPaired: (String) -> Unit
) {
    // Always holds uppercase text, because onValueChange uppercases every edit before storing it.
    var pairingInput by remember { mutableStateOf("") }
    // Starts empty, so the Text under the button shows nothing until a pairing attempt fails.
    var error by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("AFRICAN CASHLESS", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(15.dp))
        Text("DEVICE SETUP", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(30.dp))

        OutlinedTextField(
            value = pairingInput,
            onValueChange = { pairingInput = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("PAIRING CODE") }
        )

        Spacer(Modifier.height(20.dp))

        Button(
            onClick = {
                val code = pairingInput.trim().uppercase()
                pairDeviceWithServer(code) { success, body ->
                    if (success && body != null) {
                        // The body is parsed only when the callback reports success and the body
                        // is non-null.
                        val data = JSONObject(body)

                        // The opt getters return defaults for missing keys: optString gives "" and
                        // optInt gives 0. A reply without vendorId therefore stores vendor_id as
                        // "0", and a missing menu or operators falls back to "{}" or "[]". apply
                        // writes the batch in the background.
                        prefs.edit()
                            .putString("event_id", data.optString("eventId"))
                            .putString("event_name", data.optString("eventName"))
                            .putString("vendor_name", data.optString("vendorName"))
                            .putString("vendor_id", data.optInt("vendorId").toString())
                            .putString("device_id", data.optString("deviceId"))
                            .putString("device_role", data.optString("role"))
                            .putString(
                                "menu_json",
                                data.optJSONObject("menu")?.toString() ?: "{}"
                            )
                            .putString("pairing_code", code)
                            .putInt("event_db_id", data.optInt("eventDbId"))
                            .putInt("card_fee_thebe", data.optInt("cardFeeThebe"))
                            .putString("void_pin", data.optString("voidPin", ""))
                            .putString("cash_out_pin", data.optString("cashOutPin", ""))
                            .putString(
                                "operators_json",
                                data.optJSONArray("operators")?.toString() ?: "[]"
                            )
                            .apply()

                        // Runs after the preferences are queued and receives the same normalized
                        // code that was stored.
                        onPaired(code)
                    } else {
                        // A failed result and a null body both end up here.
                        error = "INVALID PAIRING CODE"
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
        ) {
            Text("PAIR DEVICE")
        }

        Spacer(Modifier.height(15.dp))
        // Shows the last failure message, or nothing while error is still empty.
        Text(error)
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Shows the configuration error screen with a button that calls [onReset].
 */
@Composable
fun InvalidConfigurationScreen(onReset: () -> Unit) {

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "DEVICE CONFIGURATION ERROR",
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(Modifier.height(30.dp))

        // The click goes straight to the caller's onReset with no handling of its own.
        Button(onClick = onReset) {
            Text("REPAIR DEVICE")
        }
    }
}
