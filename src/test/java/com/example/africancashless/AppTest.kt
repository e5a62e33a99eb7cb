/*
 * Test base that gives each test a fresh backend server, preferences seeded from savedSettings,
 * and NFC reported as available. It also launches a MainActivity whose content is set into the
 * Compose test rule. Subclasses drive the app through goOnline, tap and pair.
 */
package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.nfc.Tag
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.BackendServer

/** Runs MainActivity as the app joins it, against the server stand-in, with NFC on. */
abstract class AppTest : UiTest() {
    lateinit var server: BackendServer
    lateinit var activity: MainActivity
    val prefs: SharedPreferences
        get() = activity.getSharedPreferences("AfricanCashless", Context.MODE_PRIVATE)

    /** Settings saved before the app starts; none by default. */
    open val savedSettings: Map<String, String> = emptyMap()

    @Before
    fun startApp() {
        server = BackendServer.start()
        // Settings are written with commit, which is synchronous, before the activity is built so
        // the app reads them at startup; the NFC feature is also set first for the same reason.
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

    fun goOnline() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Adding the internet capability to the active network is what hasVendorInternetConnection
        // checks, so from here on the app sees itself as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun tap(tag: Tag) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)
        // Waiting for idle lets the UI finish handling the tag before the test reads the screen.
        compose.waitForIdle()
    }

    fun pair(code: String, expected: String) {
        type("PAIRING CODE", code)
        click("PAIR DEVICE")
        waitFor(expected)
    }
}
