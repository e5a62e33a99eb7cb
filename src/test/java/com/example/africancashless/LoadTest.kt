/*
 * End-to-end tests of the top-up station, driven through the UI. Each test pairs with LOAD001,
 * then taps NFC tags and checks the screen text, the payload left on the card and the offline
 * records. A card payload reads AC1|event|balance|active flag|counter, and each change bumps the
 * counter by one. Records are split on "|" and checked by position: 5 is the type, 6 the amount, 7
 * and 8 the old and new balance, and 9 the sync status.
 */
package com.example.africancashless

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NfcCards

class LoadTest : AppTest() {
    private fun cardText(id: String) = activity.readNfcText(NfcCards.tag(id))

    private fun records() = prefs.getStringSet("offline_transactions", emptySet())!!.map { it.split("|") }

    private fun done() {
        click("DONE")
        // Waiting for DONE to vanish keeps the next step from acting on the closing dialog.
        waitUntil { !shows("DONE") }
    }

    private fun unlock(field: String, pin: String) {
        type(field, pin)
        click("UNLOCK")
    }

    private fun newCardTopUp(id: String) {
        unlock("PIN", "1111")
        type("Top up amount", "50")
        click("CASH")
        tap(NfcCards.put(id, null))
        waitFor("NEW CARD ACTIVATED")
    }

    private fun cardSale(id: String, amount: String) {
        click("CARD SALE")
        type("Amount", amount)
        click("CHARGE")
        tap(NfcCards.tag(id))
    }

    @Test(timeout = UI_TIMEOUT)
    fun topUpNeedsACashierPinThenActivatesOrCreditsCards() {
        pair("LOAD001", "TOP UP LOCKED")
        unlock("PIN", "9999")
        assertTrue(shows("Wrong PIN"))
        unlock("PIN", "2222")
        waitFor("Operator: OP2 - Kagiso")
        // A 50 top-up on a blank card charges P 50.00, keeps 1000 as card fee and puts 4000 on the
        // card with counter 000001, recorded as a new card paid by CARD.
        type("Top up amount", "50")
        click("CARD")
        tap(NfcCards.put("04C0000000A001", null))
        waitFor("NEW CARD ACTIVATED")
        assertTrue(shows("Amount: P 50.00") && shows("P 40.00"))
        assertEquals("AC1|EVT2026|4000|1|000001", cardText("04C0000000A001"))
        val activation = records().single()
        assertEquals(listOf("TOP UP", "5000", "0", "4000", "UNSYNCED"), activation.subList(5, 10))
        assertEquals(listOf("OP2", "1000", "4000", "true", "", "CARD"), activation.let { it.subList(11, 12) + it.subList(13, 18) })
        done()

        // A second top-up of 20 on the same card gives 4000 + 2000 = 6000 and counter 000002, with
        // no card fee.
        type("Top up amount", "20")
        click("CASH")
        tap(NfcCards.tag("04C0000000A001"))
        waitFor("TOP UP APPROVED")
        assertTrue(shows("P 60.00"))
        assertEquals("AC1|EVT2026|6000|1|000002", cardText("04C0000000A001"))
        val topUp = records().single { it[6] == "2000" }
        assertEquals(listOf("0", "2000", "false", "", "CASH"), topUp.subList(13, 18))
        done()

        // A 10 top-up on a blank card is refused and the card stays unwritten; a 5 on an inactive
        // card leaves its payload untouched.
        type("Top up amount", "10")
        click("CASH")
        tap(NfcCards.put("04C0000000A002", null))
        waitFor("AMOUNT TOO LOW")
        assertEquals(null, cardText("04C0000000A002"))
        done()

        type("Top up amount", "5")
        tap(NfcCards.put("04C0000000A003", "AC1|EVT2026|0|0|000002"))
        waitFor("AMOUNT TOO LOW")
        assertEquals("AC1|EVT2026|0|0|000002", cardText("04C0000000A003"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun cardSaleDebitsActiveCardsOnly() {
        pair("LOAD001", "TOP UP LOCKED")
        // Charging 15 takes 5000 to 3500, and the counter goes from 000003 to 000004.
        NfcCards.put("04C0000000B001", "AC1|EVT2026|5000|1|000003")
        cardSale("04C0000000B001", "15")
        waitFor("CARD SALE APPROVED")
        assertEquals("AC1|EVT2026|3500|1|000004", cardText("04C0000000B001"))
        assertEquals("CARD SALE", records().single()[5])
        done()

        NfcCards.put("04C0000000B002", "AC1|EVT2026|5000|0|000003")
        cardSale("04C0000000B002", "15")
        waitFor("CARD NOT ACTIVE")
        done()

        // After DONE the sale is still armed, so the next tap charges 40; 4000 exceeds 3500, and
        // the card is left as it was.
        assertTrue(shows("WAITING FOR CARD"))
        type("Amount", "40")
        tap(NfcCards.tag("04C0000000B001"))
        waitFor("INSUFFICIENT BALANCE")
        assertEquals("AC1|EVT2026|3500|1|000004", cardText("04C0000000B001"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun cashOutNeedsTheCashOutPin() {
        pair("LOAD001", "TOP UP LOCKED")
        click("CASH OUT")
        // PIN 1111 unlocks top-ups but not cash out, which needs 8765.
        unlock("PIN", "1111")
        assertTrue(shows("CASH OUT LOCKED") && shows("Wrong PIN"))
        unlock("PIN", "8765")
        // With no amount entered the tap only shows the balance and stores no record.
        tap(NfcCards.put("04C0000000C001", "AC1|EVT2026|5000|1|000001"))
        waitFor("CARD BALANCE")
        assertTrue(records().isEmpty())
        done()
        // Cashing out 5 takes 5000 to 4500, with counter 000002.
        type("Amount", "5")
        tap(NfcCards.tag("04C0000000C001"))
        waitFor("CASH OUT APPROVED")
        assertEquals("AC1|EVT2026|4500|1|000002", cardText("04C0000000C001"))
        assertEquals("CASH OUT", records().single()[5])
    }

    @Test(timeout = UI_TIMEOUT)
    fun voidReversesTheLastCardSaleOnTheSameCard() {
        pair("LOAD001", "TOP UP LOCKED")
        NfcCards.put("04C0000000D001", "AC1|EVT2026|5000|1|000001")
        cardSale("04C0000000D001", "15")
        waitFor("CARD SALE APPROVED")
        val sale = records().single()
        done()

        click("VOID")
        unlock("Admin PIN", "4321")
        waitFor("The system will find the last CARD SALE on this card.")
        // A card with no earlier sale cannot be voided, and after CONFIRM VOID a different card is
        // rejected.
        tap(NfcCards.put("04C0000000D002", "AC1|EVT2026|900|1|000001"))
        waitFor("NO CARD SALE FOUND")
        tap(NfcCards.tag("04C0000000D001"))
        waitFor("LAST CARD SALE")
        assertTrue(shows("Transaction: ${sale[0]}") && shows("Amount: P15.00"))
        click("CONFIRM VOID")
        tap(NfcCards.tag("04C0000000D002"))
        waitFor("WRONG CARD - TAP ORIGINAL CARD")
        tap(NfcCards.tag("04C0000000D001"))
        waitFor("REVERSAL APPROVED")
        // The reversal credits 1500 back, taking 3500 to 5000 with counter 000003, and its field
        // 16 holds the voided sale's id.
        assertEquals("AC1|EVT2026|5000|1|000003", cardText("04C0000000D001"))
        val reversal = records().single { it[5] == "REVERSAL" }
        assertEquals(listOf("1500", "3500", "5000"), reversal.subList(6, 9))
        assertEquals(sale[0], reversal[16])
    }

    @Test(timeout = UI_TIMEOUT)
    fun tapWithNothingArmedOnlyReadsTheCard() {
        pair("LOAD001", "TOP UP LOCKED")
        tap(NfcCards.put("04C0000000E001", "AC1|EVT2026|4200|1|000001"))
        waitFor("CARD BALANCE")
        assertTrue(shows("Balance: P 42.00"))
        done()
        // A card for another event and a card with a non-numeric balance are both refused, and
        // read-only taps leave no records.
        tap(NfcCards.put("04C0000000E002", "AC1|OTHER|4200|1|000001"))
        waitFor("CARD NOT FOR THIS EVENT")
        done()
        tap(NfcCards.put("04C0000000E003", "AC1|EVT2026|lots|1|000001"))
        waitFor("INVALID CARD DATA")
        assertTrue(records().isEmpty())
    }

    @Test(timeout = UI_TIMEOUT)
    fun transactionsListNewestFirstWithFilters() {
        pair("LOAD001", "TOP UP LOCKED")
        val bar = JSONObject().put("transactionId", "T5").put("vendorName", "MAIN BAR")
            .put("transactionType", "MENU SALE").put("amountThebe", 700).put("status", "UNSYNCED")
            .put("timestamp", 1_700_000_005_000L)
        // Four pipe records and one JSON bar sale are stored; only T2 is SYNCED, so 4 are pending,
        // and T5 has the latest timestamp, so it lists first.
        prefs.edit().putStringSet("offline_transactions", setOf(
            "T1|EVT2026|D|LOAD-01|04C1|TOP UP|5000|0|4000|UNSYNCED|1700000001000|OP1|S1|1000|4000|true||CASH",
            "T2|EVT2026|D|LOAD-01|04C1|CARD SALE|1500|4000|2500|SYNCED|1700000002000|OP1|S1|0|0|false",
            "T3|EVT2026|D|LOAD-01|04C1|CASH OUT|500|2500|2000|UNSYNCED|1700000003000|OP1|S1|0|0|false",
            "T4|EVT2026|D|LOAD-01|04C1|REVERSAL|1500|2000|3500|UNSYNCED|1700000004000|OP1|S1|0|0|false|T2",
            bar.toString()
        )).commit()
        compose.mainClock.advanceTimeBy(120_000)
        click("CARD SALE")
        click("TRANSACTIONS")
        waitFor("Stored offline: 5")
        assertTrue(shows("OFFLINE • WAITING FOR CONNECTION") && shows("Pending sync: 4") && shows("4 transactions still need sync"))
        assertEquals(listOf("T5", "T4", "T3", "T2", "T1"), listedTransactions())
        assertTrue(shows("Status: SYNCED") && shows("Vendor: MAIN BAR"))
        // Each filter leaves exactly one record, and BAR SALES picks the JSON menu sale.
        for ((filter, id) in listOf("CARD SALE" to "T2", "TOP UP" to "T1", "CASH OUT" to "T3", "REVERSAL" to "T4", "BAR SALES" to "T5")) {
            click(filter)
            assertEquals(listOf(id), listedTransactions())
        }
        click("ALL")
        assertEquals(5, listedTransactions().size)
    }

    private fun listedTransactions() =
        compose.onAllNodes(hasText("Transaction: ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].single().text.removePrefix("Transaction: ") }

    @Test(timeout = UI_TIMEOUT)
    fun shiftCashUpTotalsTheShift() {
        pair("LOAD001", "TOP UP LOCKED")
        // A 50 top-up on a new card splits into a 10 card fee and 40 wallet credit, followed by a
        // 5 cash out.
        newCardTopUp("04C0000000F001")
        done()
        click("CASH OUT")
        unlock("PIN", "8765")
        type("Amount", "5")
        tap(NfcCards.tag("04C0000000F001"))
        waitFor("CASH OUT APPROVED")
        done()
        click("CARD SALE")
        click("SHIFT CASH UP")
        waitFor("Total Top Ups: P 50.00")
        assertTrue(shows("Operator: OP1 - Neo") && shows("Card Fees: P 10.00"))
        assertTrue(shows("Wallet Credit: P 40.00") && shows("Cash Outs: P 5.00"))
        // Field 12 is the shift id; after CLOSE SHIFT and a login by OP2, the totals restart at
        // zero and the old shift is gone.
        val firstShift = records().first()[12]
        click("CLOSE SHIFT")
        click("TOP UP")
        waitFor("TOP UP LOCKED")
        unlock("PIN", "2222")
        click("SHIFT CASH UP")
        waitFor("Total Top Ups: P 0.00")
        assertTrue(shows("Operator: OP2 - Kagiso") && shows("Cash Outs: P 0.00") && !shows("Shift: $firstShift"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun onlineLoopSendsPendingRecordsToTheServer() {
        pair("LOAD001", "TOP UP LOCKED")
        newCardTopUp("04C0000000AB01")
        done()
        // Going online and moving the clock on two minutes lets the sync loop start sending the
        // top-up.
        goOnline()
        compose.mainClock.advanceTimeBy(120_000)
        // A sale made while the server's reply waits on the main looper is kept.
        compose.waitUntil(15_000) { server.transactions.isNotEmpty() }
        cardSale("04C0000000AB01", "5")
        compose.waitUntil(15_000) { shows("CARD SALE APPROVED") }
        waitUntil { records().any { it[9] == "SYNCED" } }
        // The top-up becomes SYNCED while the sale made during the upload stays UNSYNCED.
        assertEquals("UNSYNCED", records().single { it[5] == "CARD SALE" }[9])
        done()
        // Only the top-up reached the server, carrying its fee, wallet credit, new-card flag and
        // payment method.
        val sent = server.transactions.single()
        assertEquals("TOP UP", sent.getString("transactionType"))
        assertEquals(1000, sent.getInt("cardFeeThebe"))
        assertEquals(4000, sent.getInt("walletCreditThebe"))
        assertEquals(true, sent.getBoolean("isNewCard"))
        assertEquals("CASH", sent.getString("paymentMethod"))
        click("TRANSACTIONS")
        waitFor("SYNC COMPLETE - 1 PENDING")
        assertTrue(shows("Pending sync: 1") && shows("Status: SYNCED"))
    }
}
