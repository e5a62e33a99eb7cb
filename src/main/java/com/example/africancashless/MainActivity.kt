/*
 * Runs the app's only screen and feeds NFC scans into it. While the activity is resumed it polls
 * for NFC-A and NFC-B tags in reader mode and turns each tag ID into an uppercase hex string. That
 * string and the Tag are passed to Compose state through callbacks that are set inside setContent.
 * The screen gets the tag along with readNfcText and writeNfcText, and calls onTagHandled to clear
 * it. On start, a background thread also requests the server status path and logs the reply code.
 */
package com.example.africancashless

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : ComponentActivity() {
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Both callbacks stay null until setContent runs, so a scan that arrives before then is
     * dropped.
     */
    private var onTagScanned: ((String) -> Unit)? = null
    private var onNfcTagScanned: ((String, Tag) -> Unit)? = null

    fun readNfcText(tag: Tag): String? {
        val ndef = Ndef.get(tag) ?: return null
        return try {
            ndef.connect()
            val records = ndef.ndefMessage?.records
            val record = records?.firstOrNull() ?: return null

            val payload = record.payload
            if (payload.isEmpty()) return null

            // In a text record payload, the low six bits of the first byte give the language code
            // length, and the text follows it; e.g. [0x02,'e','n','H','i'] gives offset 3, length
            // 2, "Hi".
            val status = payload[0].toInt()
            val languageCodeLength = status and 0x3F

            String(
                payload,
                languageCodeLength + 1,
                payload.size - languageCodeLength - 1
            )
        } catch (e: Exception) {
            // Any connect or I/O error, such as the tag leaving the field, returns null, the same
            // as a blank tag.
            null
        } finally {
            try {
                ndef.close()
            } catch (_: Exception) {

            }
        }
    }

    fun writeNfcText(tag: Tag, text: String): Boolean {
        val record = NdefRecord.createTextRecord("en", text)
        val message = NdefMessage(arrayOf(record))

        val ndef = Ndef.get(tag)
        if (ndef != null) {
            return try {
                ndef.connect()
                // When the tag reports Ndef, this branch always returns, so a read-only or
                // too-small tag is refused and never reformatted below.
                if (!ndef.isWritable) return false
                if (message.toByteArray().size > ndef.maxSize) return false
                ndef.writeNdefMessage(message)
                true
            } catch (e: Exception) {
                false
            } finally {
                try {
                    ndef.close()
                } catch (_: Exception) {

                }
            }
        }

        // Only tags without Ndef support that are formattable reach this point, and formatting
        // writes the message in the same step.
        val format = NdefFormatable.get(tag) ?: return false
        return try {
            format.connect()
            format.format(message)
            true
        } catch (e: Exception) {
            println("NFC FORMAT ERROR: ${e::class.java.simpleName}: ${e.message}")
            e.printStackTrace()
            false
        } finally {
            try {
                format.close()
            } catch (_: Exception) {

            }
        }
    }

    /**
     * Each ID byte becomes two hex digits, so bytes 0x04, 0xA2 give "04A2"; the callback runs off
     * the main thread, so state is updated on the UI thread.
     */
    private val nfcCallback = NfcAdapter.ReaderCallback { tag ->
        val uidHex = tag.id.joinToString("") { "%02X".format(it) }
        runOnUiThread {
            onTagScanned?.invoke(uidHex)
            onNfcTagScanned?.invoke(uidHex, tag)
        }
    }

    private fun testServerConnection() {
        // Network work runs on its own thread because Android rejects it on the main thread, and
        // the outcome is only logged.
        Thread {
            try {
                val url = URL((System.getProperty("africancashless.server") ?: "https://cashless-server.example") + "/api/status")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val code = connection.responseCode
                Log.d("AfricanCashless", "Server response: $code")

                connection.disconnect()
            } catch (e: Exception) {
                Log.e("AfricanCashless", "Server connection failed", e)
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        testServerConnection()

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val prefs = getSharedPreferences("AfricanCashless", MODE_PRIVATE)

        setContent {
            val currentTag = remember { mutableStateOf<String?>(null) }
            val currentNfcTag = remember { mutableStateOf<Tag?>(null) }

            // This is reassigned on every recomposition but always writes into the same remembered
            // state objects.
            onTagScanned = {
                currentTag.value = it
            }

            onNfcTagScanned = { uid, tag ->
                currentTag.value = uid
                currentNfcTag.value = tag
            }

            MaterialTheme {
                // onTagHandled clears both values, because writing an equal value to
                // mutableStateOf does not recompose; clearing lets a repeat scan of the same tag
                // register again.
                AfricanCashlessApp(
                    prefs = prefs,
                    scannedTag = currentTag.value,
                    scannedNfcTag = currentNfcTag.value,
                    readNfcText = ::readNfcText,
                    writeNfcText = ::writeNfcText,
                    onTagHandled = {
                        currentTag.value = null
                        currentNfcTag.value = null
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is enabled here and disabled in onPause, and a null adapter on devices
        // without NFC skips both calls.
        nfcAdapter?.enableReaderMode(
            this,
            nfcCallback,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B,
            null
        )
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableReaderMode(this)
    }
}
