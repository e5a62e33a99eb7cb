// Stand-in for NFC cards, which Robolectric cannot read or write: in-memory cards keyed by the
// tag's id, behind Robolectric shadows of android.nfc.tech.Ndef and NdefFormatable (listed in
// src/test/resources/robolectric.properties), so that MainActivity.readNfcText / writeNfcText
// run their own code on them. A card is tapped by handing tag(id) to the reader callback that
// MainActivity registers (ShadowNfcAdapter.dispatchTagDiscovered).
package stubs

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

object NfcCards {
    class Card(val writable: Boolean, val maxSize: Int, var formatted: Boolean) {
        var message: NdefMessage? = null
    }

    private val cards = ConcurrentHashMap<String, Card>()

    /**
     * Puts a card in the store and returns its tag. A null text is a blank card; an unformatted
     * card has no NDEF until it is formatted.
     */
    fun put(
        id: String,
        text: String?,
        writable: Boolean = true,
        maxSize: Int = 137,
        formatted: Boolean = true
    ): Tag {
        val card = Card(writable, maxSize, formatted)
        card.message = text?.let { NdefMessage(arrayOf(NdefRecord.createTextRecord("en", it))) }
        cards[id] = card
        return tag(id)
    }

    /** The tag a reader sees when the card is tapped now. */
    fun tag(id: String): Tag {
        val card = cards.getValue(id)
        val uid = id.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (!card.formatted) {
            return Tag.createMockTag(
                uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF_FORMATABLE),
                arrayOf(Bundle(), Bundle()), 0L
            )
        }
        val ndefExtras = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, card.message)
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, card.maxSize)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (card.writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        return Tag.createMockTag(
            uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF),
            arrayOf(Bundle(), ndefExtras), 0L
        )
    }

    internal fun card(tag: Tag): Card =
        cards.getValue(tag.id.joinToString("") { "%02X".format(it) })
}

@Implements(Ndef::class)
class ShadowNdefCard : ShadowBasicTagTechnology() {
    @field:RealObject
    private lateinit var ndef: Ndef

    private fun card(): NfcCards.Card {
        check(isConnected()) { "Call connect() first!" }
        return NfcCards.card(ndef.tag)
    }

    @Implementation
    protected fun getNdefMessage(): NdefMessage? = card().message

    @Implementation
    protected fun isWritable(): Boolean = card().writable

    @Implementation
    protected fun getMaxSize(): Int = card().maxSize

    @Implementation
    protected fun writeNdefMessage(message: NdefMessage) {
        val card = card()
        if (!card.writable) throw IOException("Tag is read-only")
        if (message.toByteArray().size > card.maxSize) throw IOException("Message too large for tag")
        card.message = message
    }
}

@Implements(NdefFormatable::class)
class ShadowNdefFormatableCard : ShadowBasicTagTechnology() {
    @field:RealObject
    private lateinit var formatable: NdefFormatable

    @Implementation
    protected fun format(firstMessage: NdefMessage?) {
        check(isConnected()) { "Call connect() first!" }
        val card = NfcCards.card(formatable.tag)
        if (card.formatted) throw IOException("Tag is already formatted")
        if (firstMessage != null && firstMessage.toByteArray().size > card.maxSize) {
            throw IOException("Message too large for tag")
        }
        card.message = firstMessage
        card.formatted = true
    }
}
