package com.example.africancashless

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A JUnit timeout for each UI test, in milliseconds. */
const val UI_TIMEOUT = 120_000L

/** Compose UI under Robolectric, with helpers that find, click and type by text. */
@RunWith(RobolectricTestRunner::class)
abstract class UiTest {
    @get:Rule
    val compose = createComposeRule()

    fun shows(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits, running the main looper, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    }

    fun waitFor(text: String, substring: Boolean = false) = waitUntil { shows(text, substring) }

    fun click(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        compose.onNodeWithText(label).performTextReplacement(value)
        compose.waitForIdle()
    }
}
