/*
 * Sends transaction records and device pairing codes to a backend by HTTP POST, each call on its
 * own new thread. Each call hands its outcome to a callback posted to the main looper. The base
 * URL comes from the system property "africancashless.server", with a fixed default host when it
 * is unset. transactionToJson turns a record into the request body. It passes a JSON object string
 * through unchanged, or maps a pipe-delimited string to named fields, with a column layout chosen
 * by the text in column 7.
 */
package com.example.africancashless

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

// Helpers that post transactions and pairing requests to the server on a background
// thread, and the conversion of a transaction record into JSON.

fun sendTransactionToServer(
    transaction: String,
    onResult: (Boolean) -> Unit
) {
    // The handler is bound to the main looper, so onResult runs on the main thread rather than on
    // the worker thread below.
    val mainHandler = Handler(Looper.getMainLooper())

    Thread {
        try {
            val url = URL((System.getProperty("africancashless.server") ?: "https://cashless-backend.example") + "/api/transactions")

            // A connect or read taking longer than 5 seconds throws, and the outer catch then
            // reports false.
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }

            // The conversion runs inside the try, so a record that starts with "{" but is not
            // valid JSON throws here and gives onResult(false) before any body is written.
            val jsonPayload = transactionToJson(transaction).toString()

            Log.d("AfricanCashless", "SYNC JSON: $jsonPayload")

            connection.outputStream.use { outputStream ->
                outputStream.write(jsonPayload.toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode

            // The body is read only for logging. A null error stream or a read failure gives an
            // empty string and never changes the result.
            val responseText = try {
                val stream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                stream?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (_: Exception) {
                ""
            }

            println("SYNC RESPONSE: code=$responseCode body=$responseText")

            // Only 2xx codes count as success, so redirects and error codes report false.
            val success = responseCode in 200..299

            connection.disconnect()

            mainHandler.post {
                onResult(success)
            }

        } catch (e: Exception) {
            Log.e("AfricanCashless", "Transaction upload failed", e)

            mainHandler.post {
                onResult(false)
            }
        }
    }.start()
}
/**
 * Empty or missing columns get defaults rather than failing. Text becomes "", numbers become 0,
 * the status becomes "UNSYNCED" and the timestamp becomes the current time. A non-numeric amount
 * also becomes 0.
 */
private fun transactionToJson(transaction: String): JSONObject {
    if (transaction.trimStart().startsWith("{")) {
        return JSONObject(transaction)
    }

    val parts = transaction.split("|")

    val json = JSONObject()

    // For example, "T1|E1|V|D1|OP|S1|TAG|MENU SALE|500" takes the first layout, giving amountThebe
    // 500 and oldBalance 0. "T1|E1|V|D1|TAG|LOAD|500" takes the second layout and reads the amount
    // from column 6.
    val isMenuSale = parts.getOrNull(7) == "MENU SALE" || parts.getOrNull(7) == "MANUAL SALE"

    if (isMenuSale) {
        // Menu/manual sale record format:
        // 0 transactionId
        // 1 eventId
        // 2 vendorName
        // 3 deviceId
        // 4 operatorName
        // 5 shiftId
        // 6 tagUid
        // 7 transactionType
        // 8 amountThebe
        // 9 oldBalance
        // 10 newBalance
        // 11 status
        // 12 timestamp

        json.put("transactionId", parts.getOrNull(0) ?: "")
        json.put("eventId", parts.getOrNull(1) ?: "")
        json.put("vendorName", parts.getOrNull(2) ?: "")
        json.put("deviceId", parts.getOrNull(3) ?: "")
        json.put("operatorName", parts.getOrNull(4) ?: "")
        json.put("shiftId", parts.getOrNull(5) ?: "")
        json.put("tagUid", parts.getOrNull(6) ?: "")
        json.put("transactionType", parts.getOrNull(7) ?: "")
        json.put("amountThebe", parts.getOrNull(8)?.toIntOrNull() ?: 0)
        json.put("oldBalance", parts.getOrNull(9)?.toIntOrNull() ?: 0)
        json.put("newBalance", parts.getOrNull(10)?.toIntOrNull() ?: 0)
        json.put("status", parts.getOrNull(11) ?: "UNSYNCED")
        json.put("timestamp", parts.getOrNull(12)?.toLongOrNull() ?: System.currentTimeMillis())
    } else {
        // Other record format:
        // 0 transactionId
        // 1 eventId
        // 2 vendorName
        // 3 deviceId
        // 4 tagUid
        // 5 transactionType
        // 6 amountThebe
        // 7 oldBalance
        // 8 newBalance
        // 9 status
        // 10 timestamp
        // 11 operatorName
        // 12 shiftId
        // 13 cardFeeThebe
        // 14 walletCreditThebe
        // 15 isNewCard
        // 16 originalTransactionId
        // 17 paymentMethod

        json.put("transactionId", parts.getOrNull(0) ?: "")
        json.put("eventId", parts.getOrNull(1) ?: "")
        // "LOAD" is used only when the record has fewer than three columns, and only in this
        // layout.
        json.put("vendorName", parts.getOrNull(2) ?: "LOAD")
        json.put("deviceId", parts.getOrNull(3) ?: "")
        json.put("tagUid", parts.getOrNull(4) ?: "")
        json.put("transactionType", parts.getOrNull(5) ?: "")
        json.put("amountThebe", parts.getOrNull(6)?.toIntOrNull() ?: 0)
        json.put("oldBalance", parts.getOrNull(7)?.toIntOrNull() ?: 0)
        json.put("newBalance", parts.getOrNull(8)?.toIntOrNull() ?: 0)
        json.put("status", parts.getOrNull(9) ?: "UNSYNCED")
        json.put("timestamp", parts.getOrNull(10)?.toLongOrNull() ?: System.currentTimeMillis())
        json.put("operatorName", parts.getOrNull(11) ?: "")
        json.put("shiftId", parts.getOrNull(12) ?: "")
        json.put("cardFeeThebe", parts.getOrNull(13)?.toIntOrNull() ?: 0)
        json.put("walletCreditThebe", parts.getOrNull(14)?.toIntOrNull() ?: 0)
        // The value is true only when column 15 equals "true" in any letter case. An absent column
        // or any other text gives false.
        json.put("isNewCard", parts.getOrNull(15)?.equals("true", ignoreCase = true) == true)
        json.put("originalTransactionId", parts.getOrNull(16) ?: "")
        json.put("paymentMethod", parts.getOrNull(17) ?: "")
    }

    return json
}

/**
 * Posts the pairing code and reports the server's "success" flag together with
 * the raw response body.
 */
fun pairDeviceWithServer(pairingCode: String, onResult: (Boolean, String?) -> Unit) {
    val mainHandler = Handler(Looper.getMainLooper())

    Thread {
        try {
            val url = URL((System.getProperty("africancashless.server") ?: "https://cashless-backend.example") + "/api/pair")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }

            val body = JSONObject().apply {
                // Locale.ROOT keeps the upper-casing independent of the device locale, so letters
                // like "i" are not mapped by Turkish rules.
                put("pairingCode", pairingCode.uppercase(Locale.ROOT))
            }.toString()

            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val status = connection.responseCode
            // A non-2xx status reports (false, null) without reading the body, and return@Thread
            // leaves only the thread lambda.
            if (status !in 200..299) {
                mainHandler.post { onResult(false, null) }
                connection.disconnect()
                return@Thread
            }

            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A body that is not a JSON object throws here and is reported as (false, null). A
            // missing "success" key counts as false, but the raw text is still passed on.
            val json = JSONObject(text)

            val success = json.optBoolean("success", false)

            mainHandler.post { onResult(success, text) }

            connection.disconnect()
        } catch (e: Exception) {
            Log.e("AfricanCashless", "Pairing failed", e)
            mainHandler.post { onResult(false, null) }
        }
    }.start()
}
