/*
 * Renders single public composables directly with the Compose test rule and drives them by their
 * visible texts. The callbacks are captured in local variables, so each test can see whether, and
 * with what, they were called. Inputs the screens react to, such as the tapped tag or the selected
 * tab, are held in mutableStateOf. Changing them from the test therefore recomposes the screen.
 */
package com.example.africancashless

import android.nfc.Tag
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TabRow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NfcCards

/** The public screens offered to other callers, called as a caller would. */
class ScreensTest : UiTest() {
    @Test(timeout = UI_TIMEOUT)
    fun secureUnlockScreenChecksThePinAndCancels() {
        var unlocked = false
        compose.setContent { SecureUnlockScreen("2468") { unlocked = true } }
        type("PIN", "1357")
        click("Unlock")
        assertTrue(shows("Wrong PIN!"))
        // A wrong PIN also empties the PIN field.
        assertEquals("", compose.onNodeWithText("PIN").fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertFalse(unlocked)
        type("PIN", "2468")
        click("Unlock")
        assertTrue(unlocked)
        // After unlocking, Cancel is still offered and leads to a message asking to return the
        // phone.
        click("Cancel")
        assertTrue(shows("Cancelled") && shows("Return the phone to the cashier.") && shows("Thank you!"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun registerCardScreenChecksFobOrTicketThenRegistersTheTappedCard() {
        val tag = mutableStateOf<Tag?>(null)
        var cancelled = false
        var registered: Pair<String, String>? = null
        compose.setContent {
            // The expected fob is FOB7A and the expected ticket is 55120. The last lambda receives
            // the status and summary once a card is registered.
            RegisterCardScreen(tag.value, "FOB7A", "55120", { cancelled = true }) { status, summary ->
                registered = status to summary
            }
        }
        // YES picks the fob path and NO the ticket path, and each path refuses any number other
        // than the expected one.
        click("YES")
        type("Fob Number", "FOB7B")
        click("CONTINUE")
        assertTrue(shows("Invalid Fob"))
        click("BACK")
        click("NO")
        type("Ticket Number", "55121")
        click("CONTINUE")
        assertTrue(shows("Invalid Ticket"))
        type("Ticket Number", "55120")
        click("CONTINUE")
        assertTrue(shows("Tap Card to Register"))
        click("BACK")
        click("YES")
        // The fob match ignores surrounding spaces and letter case, so " fob7a " passes.
        type("Fob Number", " fob7a ")
        click("CONTINUE")
        assertTrue(shows("Waiting for card..."))
        assertNull(registered)

        // Setting the tag state stands for a tap. Registration follows on recomposition, with no
        // click.
        tag.value = NfcCards.put("04A1B2C3D4E5F6", null)
        compose.waitForIdle()
        // The summary is the card-ready line, then the card's id, then two newlines.
        assertEquals("REGISTERED" to "CARD READY\nUID: 04A1B2C3D4E5F6\n\n", registered)
        click("BACK")
        click("CANCEL")
        assertTrue(cancelled)
    }

    @Test(timeout = UI_TIMEOUT)
    fun terminalTabsSelectTheirIndexAndClearTheirState() {
        val tab = mutableStateOf(0)
        val amount = mutableStateOf("12")
        val message = mutableStateOf<String?>("APPROVED")
        val card = mutableStateOf<PaymentResult?>(PaymentResult(true, "TOP UP APPROVED"))
        val waiting = mutableStateOf<Boolean?>(true)
        val details = mutableStateOf<Boolean?>(true)
        // TerminalTabs sits inside a TabRow, and its states are passed in so the test can read
        // what each click changed.
        compose.setContent { TabRow(tab.value) { TerminalTabs(tab, amount, message, card, waiting, details) } }
        // Sale, Deposit and Refund select index 1, 0 and 2. Each one clears the amount but leaves
        // the message.
        for ((label, index) in listOf("Sale" to 1, "Deposit" to 0, "Refund" to 2)) {
            amount.value = "12"
            click(label)
            assertEquals(index, tab.value)
            assertEquals("", amount.value)
        }
        assertEquals("APPROVED", message.value)
        amount.value = "12"
        click("Reports")
        // Reports selects index 3. Unlike the other tabs, it also clears the message and the card
        // result and sets both flags to false.
        assertEquals(listOf(3, "", null, null, false, false), listOf(tab.value, amount.value, message.value, card.value, waiting.value, details.value))
    }

    @Test(timeout = UI_TIMEOUT)
    fun transactionCardContentShowsAmountsInPula() {
        val details = listOf("T1", "EVT2026", "MAIN BAR", "BAR-01", "Thabo", "SHIFT-1")
        compose.setContent {
            Column {
                // Amounts are in thebe: 1250 shows as P 12.50, and the balance 5000 → 3750 shows
                // as P 50.00 → P 37.50.
                transactionCardContent("MENU SALE", "MAIN BAR", 1250, 5000, 3750, true, details, "04A1", "T1", "SYNCED")
                // With the flag false, the details list is not shown, and a null card prints as
                // the text null.
                transactionCardContent("TOP UP", "DESK", 800, 0, 800, false, emptyList(), null, "T2", "UNSYNCED")
            }
        }
        assertTrue(shows("MENU SALE") && shows("Amount: P 12.50") && shows("Balance: P 50.00 → P 37.50"))
        assertTrue(shows("Operator: Thabo") && shows("Shift: SHIFT-1"))
        assertTrue(shows("Card: 04A1") && shows("Transaction: T1") && shows("Status: SYNCED"))
        assertTrue(shows("Amount: P 8.00") && shows("Card: null"))
        // Only the first card, whose flag is true, shows an operator line.
        assertEquals(1, compose.onAllNodes(hasText("Operator:", substring = true)).fetchSemanticsNodes().size)
    }
}
