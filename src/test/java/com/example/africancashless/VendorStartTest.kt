package com.example.africancashless

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NfcCards

/** A vendor device that was paired before, starting with a stale menu. */
class VendorStartTest : AppTest() {
    override val savedSettings = mapOf(
        "pairing_code" to "BAR001", "device_role" to "VENDOR", "event_id" to "EVT2026",
        "vendor_name" to "MAIN BAR", "device_id" to "BAR-01", "menu_json" to "{}"
    )

    private fun saved() = prefs.getStringSet("offline_transactions", null)!!.single()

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
        goOnline()
        compose.mainClock.advanceTimeBy(10_000)
        waitUntil { JSONObject(saved()).getString("status") == "SYNCED" }
        val sent = server.transactions.single()
        assertEquals("MANUAL SALE", sent.getString("transactionType"))
        assertEquals(2000, sent.getInt("amountThebe"))
        assertEquals(sent.getString("transactionId"), JSONObject(saved()).getString("transactionId"))
    }
}
