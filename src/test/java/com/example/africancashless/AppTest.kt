package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.BackendServer

/** A JUnit timeout for each UI test, in milliseconds. */
const val UI_TIMEOUT = 120_000L

/** Runs MainActivity as the app joins it, against the server stand-in, with NFC on. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createComposeRule()

    lateinit var server: BackendServer
    lateinit var activity: MainActivity
    val prefs: SharedPreferences
        get() = activity.getSharedPreferences("AfricanCashless", Context.MODE_PRIVATE)

    /** Settings saved before the app starts; none by default. */
    open val savedSettings: Map<String, String> = emptyMap()

    @Before
    fun startApp() {
        server = BackendServer.start()
        RuntimeEnvironment.getApplication().getSharedPreferences("AfricanCashless", Context.MODE_PRIVATE)
            .edit().apply { savedSettings.forEach { (key, value) -> putString(key, value) } }.commit()
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC, true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent { activity.content!!() }
    }

    @After
    fun stopServer() {
        server.stop()
    }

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

    fun goOnline() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun tap(tag: Tag) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
        compose.waitForIdle()
    }

    fun pair(code: String, expected: String) {
        type("PAIRING CODE", code)
        click("PAIR DEVICE")
        waitFor(expected)
    }
}
