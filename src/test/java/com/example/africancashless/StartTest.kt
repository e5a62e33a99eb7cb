package com.example.africancashless

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createComposeRule()

    @Test(timeout = 60_000)
    fun startsOnPairingScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("package=" + activity.packageName + " target=" + activity.applicationInfo.targetSdkVersion)
        compose.setContent { activity.content!!() }
        compose.onNodeWithText("AFRICAN CASHLESS").assertExists()
        compose.onNodeWithText("DEVICE SETUP").assertExists()
        compose.onNodeWithText("PAIR DEVICE").assertExists()
    }
}
