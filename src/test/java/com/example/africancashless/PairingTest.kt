/*
 * Drives the app from its first screen through pairing, repair and unpairing, and checks what is
 * shown and what lands in the shared preferences. It also checks the NFC text read and write
 * helpers against stub cards. A device with no saved pairing opens on the setup screen. Each
 * pairing test hands pair a code and the text expected once that code is handled. The settings a
 * pairing saves are what the later screens and the unpair steps act on.
 */
package com.example.africancashless

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.NfcCards

class PairingTest : AppTest() {
    @Test(timeout = UI_TIMEOUT)
    fun startsOnThePairingScreen() {
        assertTrue(shows("AFRICAN CASHLESS") && shows("DEVICE SETUP") && shows("PAIR DEVICE"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun vendorCodePairsAndSavesTheSettings() {
        // The code is typed in lower case but stored in upper case, so the stored value does not
        // depend on how it was typed.
        pair("bar001", "MAIN BAR")
        assertTrue(shows("Device: BAR-01"))
        assertEquals("BAR001", prefs.getString("pairing_code", null))
        assertEquals("EVT2026", prefs.getString("event_id", null))
        assertEquals("VENDOR", prefs.getString("device_role", null))
        // The void PIN saved here is the one the unpair test must enter.
        assertEquals("4321", prefs.getString("void_pin", null))
        assertTrue(prefs.getString("menu_json", "")!!.contains("SPIRITS"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun loadCodeShowsTheLoadTerminal() {
        pair("LOAD001", "SUMMER FEST • TOP UP DESK")
        assertTrue(shows("Device: LOAD-01"))
        // The card fee is kept in thebe: 1000 thebe shows as P 10.00.
        assertEquals(1000, prefs.getInt("card_fee_thebe", 0))
        assertTrue(prefs.getString("operators_json", "")!!.contains("Neo"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun unknownCodeIsRefused() {
        // A code the server does not know leaves the setup screen up and saves no pairing code.
        pair("NOPE42", "INVALID PAIRING CODE")
        assertTrue(shows("DEVICE SETUP"))
        assertNull(prefs.getString("pairing_code", null))
    }

    @Test(timeout = UI_TIMEOUT)
    fun otherRoleShowsTheConfigurationErrorUntilRepaired() {
        // A known code whose role is neither vendor nor load stays on an error screen until REPAIR
        // DEVICE, after which no pairing code remains.
        pair("GATE001", "DEVICE CONFIGURATION ERROR")
        click("REPAIR DEVICE")
        waitFor("DEVICE SETUP")
        assertNull(prefs.getString("pairing_code", null))
    }

    @Test(timeout = UI_TIMEOUT)
    fun unpairNeedsTheVoidPin() {
        pair("BAR001", "MAIN BAR")
        click("UNPAIR DEVICE")
        // A wrong PIN shows a toast and leaves the device paired.
        enterPin("9999")
        assertEquals("INCORRECT PIN", ShadowToast.getTextOfLatestToast())
        assertTrue(shows("MAIN BAR"))

        click("UNPAIR DEVICE")
        enterPin("4321")
        // The right PIN opens a second dialog, and its positive button confirms the unpair.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("DEVICE SETUP")
        assertNull(prefs.getString("pairing_code", null))
        assertNull(prefs.getString("void_pin", null))
        // Unpairing removes the role key itself, not just its value.
        assertFalse(prefs.contains("device_role"))
    }

    @Test(timeout = UI_TIMEOUT)
    fun cardTextWrittenReadsBackAfterATap() {
        // A card with no text reads back as null rather than as an empty string.
        val blank = NfcCards.put("04AA0000000001", null)
        assertNull(activity.readNfcText(blank))
        assertTrue(activity.writeNfcText(blank, "AC1|EVT2026|500|1|000001"))
        // Reading through NfcCards.tag for the same id shows that the text was kept on the card,
        // not in the Tag passed to the write.
        assertEquals("AC1|EVT2026|500|1|000001", activity.readNfcText(NfcCards.tag("04AA0000000001")))

        val unformatted = NfcCards.put("04AA0000000002", null, formatted = false)
        // Writing also succeeds on a card that is not yet formatted.
        assertTrue(activity.writeNfcText(unformatted, "AC1|EVT2026|700|1|000001"))
        assertEquals("AC1|EVT2026|700|1|000001", activity.readNfcText(NfcCards.tag("04AA0000000002")))

        // A read-only card, and one whose capacity of 8 is below the message's size, both make the
        // write return false.
        assertFalse(activity.writeNfcText(NfcCards.put("04AA0000000003", null, writable = false), "AC1"))
        assertFalse(activity.writeNfcText(NfcCards.put("04AA0000000004", null, maxSize = 8), "AC1|EVT2026|1|1|000001"))
    }

    /**
     * Types the PIN into the latest dialog's EditText and confirms. Idling the main looper runs
     * what the click posted before Compose is left to settle.
     */
    private fun enterPin(pin: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(dialog).view.let { it as EditText }.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }
}
