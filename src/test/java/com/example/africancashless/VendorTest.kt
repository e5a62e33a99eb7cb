/*
 * Pairs as the bar vendor and charges stub NFC cards through the menu and manual screens. It
 * checks the screen, the text written back to the card and the sales saved in preferences. The
 * card text's third field is the balance in thebe. A successful charge moves the last field from
 * 000004 to 000005, and a refused one leaves the text unchanged. Device totals and shift summaries
 * are read from the same saved sales, limited to this device and to the current shift.
 */
package com.example.africancashless

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NfcCards

class VendorTest : AppTest() {
    /**
     * Builds card text with the given event and a balance in thebe.
     */
    private fun card(id: String, balance: Int, event: String = "EVT2026", writable: Boolean = true) =
        NfcCards.put(id, "AC1|$event|$balance|1|000004", writable)

    private fun cardText(id: String) = activity.readNfcText(NfcCards.tag(id))

    /**
     * Gives an empty set when nothing is saved yet, so an empty list means no sale.
     */
    private fun sales() = prefs.getStringSet("offline_transactions", emptySet())!!.map(::JSONObject)

    @Test(timeout = UI_TIMEOUT)
    fun menuSaleChargesTheCard() {
        pair("BAR001", "Beer")
        assertTrue(shows("P 25.00") && shows("P 12.00"))
        // A category button replaces the item list, so Beer is gone until BACK.
        click("SPIRITS")
        waitFor("Gin")
        assertFalse(shows("Beer"))
        click("Gin")
        click("BACK")
        click("Beer")
        click("Beer")
        click("Water")
        // Gin, two Beer and one Water add up to P 88.00, and the cart lists each item with its
        // count.
        assertTrue(shows("TOTAL: P 88.00"))
        compose.onNodeWithText("1 × Water").assertIsDisplayed()
        click("CLEAR SALE")
        assertTrue(shows("TOTAL: P 0.00"))

        click("Beer")
        click("Beer")
        click("CHARGE")
        // The review groups the two taps into one line: 2 × P 25.00 = P 50.00.
        assertTrue(shows("REVIEW SALE") && shows("2 × Beer  P 50.00"))
        tap(card("04B0000000A001", 10000))
        waitFor("PAYMENT APPROVED")
        assertTrue(shows("Sale: P 50.00") && shows("Previous balance: P 100.00") && shows("Remaining balance: P 50.00"))
        // 10000 − 5000 thebe leaves 5000 on the card.
        assertEquals("AC1|EVT2026|5000|1|000005", cardText("04B0000000A001"))
        val sale = sales().single()
        assertTrue(shows("Transaction: ${sale.getString("transactionId")}"))
        assertEquals("MENU SALE", sale.getString("transactionType"))
        assertEquals("UNSYNCED", sale.getString("status"))
        assertEquals(5000, sale.getInt("amountThebe"))
        // Menu sales keep their items, and two Beer taps become one item with quantity 2.
        val item = sale.getJSONArray("items").getJSONObject(0)
        assertEquals("Beer", item.getString("name"))
        assertEquals(2, item.getInt("quantity"))
        click("DONE")
        // DONE returns to an empty sale.
        waitFor("TOTAL: P 0.00")
    }

    private fun manualSale(amount: String, card: String) {
        click("MANUAL")
        type("Amount (P)", amount)
        click("CHARGE")
        tap(card(card, 10000))
        waitFor("PAYMENT APPROVED")
        click("DONE")
    }

    @Test(timeout = UI_TIMEOUT)
    fun manualSaleChargesTheAmountInPula() {
        pair("BAR001", "Beer")
        click("MANUAL")
        // 12.5 pula is taken as 1250 thebe, and 2000 − 1250 leaves 750 on the card.
        type("Amount (P)", "12.5")
        assertTrue(shows("TOTAL: P 12.50"))
        click("CHARGE")
        assertTrue(shows("MANUAL SALE"))
        tap(card("04B0000000B001", 2000))
        waitFor("PAYMENT APPROVED")
        assertTrue(shows("Remaining balance: P 7.50"))
        assertEquals("AC1|EVT2026|750|1|000005", cardText("04B0000000B001"))
        val sale = sales().single()
        assertEquals("MANUAL SALE", sale.getString("transactionType"))
        assertEquals(1250, sale.getInt("amountThebe"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun cardChecksRefuseOrOnlyShowTheBalance() {
        pair("BAR001", "Beer")
        // A tap with no sale pending only shows the balance.
        tap(card("04B0000000C001", 4200))
        waitFor("CARD BALANCE")
        assertTrue(shows("Balance: P 42.00"))
        click("DONE")

        click("MANUAL")
        type("Amount (P)", "50")
        click("CHARGE")
        tap(card("04B0000000C001", 4200))
        waitFor("INSUFFICIENT BALANCE")
        // A refused charge leaves the card as it was.
        assertEquals("AC1|EVT2026|4200|1|000004", cardText("04B0000000C001"))
        click("DONE")

        click("CHARGE")
        // A card of another event, unreadable text and a read-only card are each refused with
        // their own message.
        tap(card("04B0000000C002", 9000, event = "OTHER"))
        waitFor("CARD NOT FOR THIS EVENT")
        click("DONE")

        click("CHARGE")
        tap(NfcCards.put("04B0000000C003", "hello"))
        waitFor("INVALID CARD DATA")
        click("DONE")

        click("CHARGE")
        tap(card("04B0000000C004", 9000, writable = false))
        waitFor("CARD WRITE FAILED")
        assertEquals("AC1|EVT2026|9000|1|000004", cardText("04B0000000C004"))
        // A failed write saves no sale, so the card and the saved records stay in step.
        assertTrue(sales().isEmpty())
    }

    @Test(timeout = UI_TIMEOUT)
    fun deviceTotalsCountThisEventAndDevicesSales() {
        pair("BAR001", "Beer")
        manualSale("10", "04B0000000D001")
        click("MENU")
        click("Soda")
        click("CHARGE")
        tap(card("04B0000000D002", 5000))
        waitFor("PAYMENT APPROVED")
        click("DONE")
        // A sale from another device of the same event is added straight to the saved set, and the
        // totals must leave it out.
        val other = JSONObject().put("eventId", "EVT2026").put("deviceId", "BAR-02")
            .put("transactionType", "MENU SALE").put("amountThebe", 999).toString()
        prefs.edit().putStringSet("offline_transactions", prefs.getStringSet("offline_transactions", null)!! + other).commit()
        click("DEVICE TOTALS")
        waitFor("DEVICE EVENT TOTALS")
        // The P 10 manual sale plus the P 12.00 Soda gives P 22.00 over two sales.
        assertTrue(shows("Transactions: 2") && shows("Total Sales: P 22.00"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun shiftSummaryEndsTheShiftAndANewOneCountsItsOwnSales() {
        pair("BAR001", "Beer")
        manualSale("5", "04B0000000E001")
        click("END SHIFT / CASH UP")
        waitFor("SHIFT SUMMARY")
        assertTrue(shows("Transactions: 1") && shows("Sales Total: P 5.00"))
        click("END SHIFT")
        waitFor("Operator Name")
        // The ended shift's summary is stored as JSON with its transaction count.
        assertEquals(1, JSONObject(prefs.getString("last_shift_summary", null)!!).getInt("transactions"))

        click("START SHIFT")
        // An empty operator name does not start a shift.
        assertTrue(shows("Enter operator name to start shift."))
        type("Operator Name", "Thabo")
        click("START SHIFT")
        waitFor("END SHIFT / CASH UP")
        manualSale("15", "04B0000000E002")
        click("END SHIFT / CASH UP")
        waitFor("SHIFT SUMMARY")
        // The earlier P 5 sale is still saved, but the new shift's summary counts only the P 15
        // sale made under the new operator.
        val sale = sales().single { it.getInt("amountThebe") == 1500 }
        assertEquals("Thabo", sale.getString("operatorName"))
        assertTrue(shows("Operator: Thabo") && shows("Shift ID: ${sale.getString("shiftId")}"))
        assertTrue(shows("Transactions: 1") && shows("Sales Total: P 15.00"))
    }
}
