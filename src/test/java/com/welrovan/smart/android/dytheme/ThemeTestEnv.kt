/*
 * Gives each test a running themes server with its system properties set, a simulated network
 * state and the app's themes database, all under Robolectric's application context. Construction
 * starts the server and reports Wi-Fi online. close() must run after every test so the server
 * stops and the next test gets a new database singleton.
 */
package com.welrovan.smart.android.dytheme

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.stubserver.themes.ThemesServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The stand-in catalogue, a Wi-Fi connection (or none) and a fresh database for one test. */
class ThemeTestEnv {
    val context: Context = RuntimeEnvironment.getApplication()
    val server: ThemesServer = ThemesServer.start().setSystemProperties()

    init {
        online(true)
    }

    fun online(on: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Without the Wi-Fi transport the capabilities carry no transport at all, which is how
        // offline is presented.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    val db: DyThemesDatabase get() = DyThemesDatabase.getDatabase(context)

    /** Closes the cached database so the next test opens its own. */
    fun close() {
        server.stop()
        val field = DyThemesDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as DyThemesDatabase?)?.close()
        // Clearing the static field makes the next getDatabase call build a new instance instead
        // of returning the closed one.
        field.set(null, null)
    }
}
