/*
 * Starts the app already paired as a vendor, with an empty menu saved. It then checks the work
 * done after start: the menu fetched from the server, and the sync of saved sales.
 */
package com.example.africancashless

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NfcCards

/** A vendor device that was paired before, starting with a stale menu. */
class VendorStartTest : AppTest() {
    /**
     * These settings are stored before the activity starts. menu_json is an empty object, so any
     * item shown must come from the server.
     */
    override val savedSettings = mapOf(
        "pairing_code" to "BAR001", "device_role" to "VENDOR", "event_id" to "EVT2026",
        "vendor_name" to "MAIN BAR", "device_id" to "BAR-01", "menu_json" to "{}"
    )

    /**
     * Each entry of the set is one transaction as JSON text.
     */
    private fun saved() = prefs.getStringSet("offline_transactions", null)!!

    @Test(timeout = UI_TIMEOUT)
    fun menuIsRefreshedFromTheServerAtStart() {
        waitFor("Beer")
        assertTrue(prefs.getString("menu_json", "")!!.contains("Beer"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun onlineLoopSendsUnsyncedSales() {
        click("MANUAL")
        type("Amount (P)", "20")
        click("CHARGE")
        tap(NfcCards.put("04B0000000F001", "AC1|EVT2026|5000|1|000001"))
        waitFor("PAYMENT APPROVED")
        click("DONE")
        goOnline()
        // Moves the Compose clock on so that time-driven work, such as the online loop, gets to
        // run.
        compose.mainClock.advanceTimeBy(10_000)
        // A sale made while the server's reply waits on the main looper is kept.
        compose.waitUntil(15_000) { server.transactions.isNotEmpty() }
        type("Amount (P)", "5")
        click("CHARGE")
        tap(NfcCards.put("04B0000000F002", "AC1|EVT2026|5000|1|000001"))
        compose.waitUntil(15_000) { shows("PAYMENT APPROVED") }
        // Only the P 20 sale was sent. The P 5 sale made in the meantime stays UNSYNCED, so
        // marking the sent one as synced must not overwrite it.
        val sent = server.transactions.single()
        waitUntil { saved().any { JSONObject(it).getString("status") == "SYNCED" } }
        assertEquals("MANUAL SALE", sent.getString("transactionType"))
        assertEquals(2000, sent.getInt("amountThebe"))
        val sales = saved().map(::JSONObject).associateBy { it.getInt("amountThebe") }
        assertEquals(sent.getString("transactionId"), sales.getValue(2000).getString("transactionId"))
        assertEquals("UNSYNCED", sales.getValue(500).getString("status"))
    }
}
